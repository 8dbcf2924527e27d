/*
 * Gives XChart a fixed dark look for the lab plots, and no method here keeps state, so calls can
 * come in any order. Each getter returns a fixed value, a font derived from getBaseFont(),
 * BASE_STROKE, or XChart's own default series sets. Because the title, legend, axis, pie and sum
 * fonts all come from getBaseFont() through deriveFont, changing the base font changes all of them
 * together, while the cursor font stays fixed. Colors are built anew on each call. The Theme
 * interface asks for line, bar and pie settings alike, so all of them are here.
 */
package org.dornenor.simphy.lab;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;

import org.knowm.xchart.style.PieStyler;
import org.knowm.xchart.style.Styler;
import org.knowm.xchart.style.colors.BaseSeriesColors;
import org.knowm.xchart.style.colors.ChartColor;
import org.knowm.xchart.style.lines.BaseSeriesLines;
import org.knowm.xchart.style.markers.BaseSeriesMarkers;
import org.knowm.xchart.style.markers.Marker;
import org.knowm.xchart.style.theme.Theme;

/**
 * Chart theme used by the lab plots.
 */
public class ChartTheme implements Theme {

	@Override
	public Font getBaseFont() {
		return BASE_FONT;
	}
	
	@Override
	public Color getChartBackgroundColor() {
		// An alpha of 204 out of 255 leaves the background about 80% opaque, so whatever lies
		// behind the chart shows through slightly.
		return new Color(62, 63, 65, 204); // Dark Grey
	}
	
	@Override
	public Color getChartFontColor() {
		return new Color(187, 190, 192, 255);
	}
	
	@Override
	public int getChartPadding() {
		return 10;
	}

	@Override
	public Color[] getSeriesColors() {
		// The series colors come from XChart's default palette on a fresh BaseSeriesColors each
		// call, not from a palette tuned for the dark background.
		return new BaseSeriesColors().getSeriesColors();
	}

	@Override
	public Marker[] getSeriesMarkers() {
		return new BaseSeriesMarkers().getSeriesMarkers();
	}
	
	@Override
	public BasicStroke[] getSeriesLines() {
		return new BaseSeriesLines().getSeriesLines();
	}

	@Override
	public Font getChartTitleFont() {
		// The style is applied before the size, giving a bold 14-point copy of getBaseFont().
		return getBaseFont().deriveFont(Font.BOLD).deriveFont(14f);
	}

	@Override
	public boolean isChartTitleVisible() {
		return true;
	}

	@Override
	public boolean isChartTitleBoxVisible() {
		return true;
	}

	@Override
	public Color getChartTitleBoxBackgroundColor() {
		// The title box background and border are both white, so the border does not stand out
		// from the box's own fill.
		return ChartColor.WHITE.getColor();
	}

	@Override
	public Color getChartTitleBoxBorderColor() {
		return ChartColor.WHITE.getColor();
	}

	@Override
	public int getChartTitlePadding() {
		return 5;
	}

	@Override
	public Font getLegendFont() {
		// This is an 11-point copy of getBaseFont() that keeps its style.
		return getBaseFont().deriveFont(11f);
	}

	@Override
	public boolean isLegendVisible() {
		return true;
	}

	@Override
	public Color getLegendBackgroundColor() {
		// Alpha 170 keeps the legend box see-through.
		return new Color(80, 80, 80, 170);
	}

	@Override
	public Color getLegendBorderColor() {
		return ChartColor.DARK_GREY.getColor();
	}

	@Override
	public int getLegendPadding() {
		return 10;
	}

	@Override
	public int getLegendSeriesLineLength() {
		return 24;
	}

	@Override
	public Styler.LegendPosition getLegendPosition() {
		// OutsideE places the legend outside the plot area on its right side, so it does not cover
		// plotted data.
		return Styler.LegendPosition.OutsideE;
	}

	@Override
	public boolean isXAxisTitleVisible() {
		return true;
	}

	@Override
	public boolean isYAxisTitleVisible() {
		return true;
	}

	@Override
	public Font getAxisTitleFont() {
		// This is a bold 12-point copy of getBaseFont(). getAxisTickLabelsFont() returns this same
		// font, so changing it changes both.
		return getBaseFont().deriveFont(Font.BOLD).deriveFont(12f);
	}

	@Override
	public boolean isXAxisTicksVisible() {
		return true;
	}

	@Override
	public boolean isYAxisTicksVisible() {
		return true;
	}

	@Override
	public Font getAxisTickLabelsFont() {
		// This reuses getAxisTitleFont() rather than deriving its own font, so the two always match.
		return getAxisTitleFont();
	}

	@Override
	public int getAxisTickMarkLength() {
		return 4;
	}

	@Override
	public int getAxisTickPadding() {
		return 4;
	}

	@Override
	public Color getAxisTickMarksColor() {
		// Tick marks and tick labels share one RGB value and differ only in alpha, 140 against
		// 215, so the labels read stronger than the marks.
		return new Color(187, 182, 192, 140);
	}

	@Override
	public BasicStroke getAxisTickMarksStroke() {
		return BASE_STROKE;
	}

	@Override
	public Color getAxisTickLabelsColor() {
		return new Color(187, 182, 192, 215);
	}

	@Override
	public boolean isAxisTicksLineVisible() {
		return true;
	}	

	@Override
	public boolean isAxisTicksMarksVisible() {
		return true;
	}

	@Override
	public int getAxisTitlePadding() {
		return 12;
	}

	@Override
	public int getXAxisTickMarkSpacingHint() {
		// This is a hint in pixels between x ticks. SeriesPlot replaces it with 150 on its own
		// styler when it draws.
		return 90;
	}

	@Override
	public int getYAxisTickMarkSpacingHint() {
		return 48;
	}

	@Override
	public boolean isPlotGridLinesVisible() {
		return true;
	}

	@Override
	public boolean isPlotGridVerticalLinesVisible() {
		return true;
	}

	@Override
	public boolean isPlotGridHorizontalLinesVisible() {
		return true;
	}

	@Override
	public Color getPlotBackgroundColor() {
		// The plot area is filled with an opaque dark blue-green, since no alpha is given.
		return new Color(0, 64, 84);
	}

	@Override
	public Color getPlotBorderColor() {
		return ChartColor.DARK_GREY.getColor();
	}

	@Override
	public boolean isPlotBorderVisible() {
		return true;
	}

	@Override
	public boolean isPlotTicksMarksVisible() {
		return true;
	}

	@Override
	public Color getPlotGridLinesColor() {
		// Light grey at alpha 110 is fainter than the tick marks, so the grid stays in the
		// background.
		return new Color(180, 180, 180, 110);
	}

	@Override
	public BasicStroke getPlotGridLinesStroke() {
		// This gives a 1-pixel dashed line: the dash array {3, 5} draws 3 units, skips 5, and
		// starts at phase 0.
		return new BasicStroke(1.0f,
				BasicStroke.CAP_BUTT,
				BasicStroke.JOIN_BEVEL,
				10.0f,
				new float[] { 3.0f, 5.0f },
				0.0f);
	}

	@Override
	public int getPlotMargin() {
		return 0;
	}

	@Override
	public boolean isCursorEnabled() {
		// While the cursor is off, the cursor color, size, font and background below have no
		// visible effect.
		return false;
	}

	@Override
	public Color getCursorColor() {
		return Color.LIGHT_GRAY;
	}

	@Override
	public float getCursorSize() {
		return 1.0f;
	}

	@Override
	public Font getCursorFont() {
		// A fixed 16-point font that ignores changes to getBaseFont().
		return new Font("SansSerif", Font.PLAIN, 16);
	}

	@Override
	public Color getCursorFontColor() {
		return Color.WHITE;
	}

	@Override
	public Color getCursorBackgroundColor() {
		return Color.GRAY;
	}

	@Override
	public double getAvailableSpaceFill() {
		// A bar takes 90% of the space available to it.
		return 0.9;
	}

	@Override
	public boolean isOverlapped() {
		return false;
	}

	@Override
	public boolean isCircular() {
		return true;
	}

	@Override
	public double getStartAngleInDegrees() {
		return 0.0;
	}

	@Override
	public Font getPieFont() {
		// This is a 15-point copy of getBaseFont(). getSumFont() builds the same font separately.
		return getBaseFont().deriveFont(15f);
	}

	@Override
	public double getLabelsDistance() {
		// Pie labels sit at 0.67 of the radius from the centre and show each slice's percentage.
		return 0.67;
	}

	@Override
	public PieStyler.LabelType getLabelType() {
		return PieStyler.LabelType.Percentage;
	}

	@Override
	public boolean setForceAllLabelsVisible() {
		return false;
	}

	@Override
	public double getDonutThickness() {
		// This is the ring width as a fraction of the radius when a pie is drawn as a donut.
		return 0.33;
	}

	@Override
	public boolean isSumVisible() {
		return false;
	}

	@Override
	public Font getSumFont() {
		return getBaseFont().deriveFont(15f);
	}

	@Override
	public int getMarkerSize() {
		// This is the marker size in pixels for every series that draws markers.
		return 8;
	}

	@Override
	public Color getErrorBarsColor() {
		// Error bars stay black because isErrorBarsColorSeriesColor returns false, so they do not
		// take the series color.
		return ChartColor.BLACK.getColor();
	}

	@Override
	public boolean isErrorBarsColorSeriesColor() {
		return false;
	}
}

/*
 * Tests SeriesPlot, which draws columns of an ExperimentTableModel on an XChart chart. Each test
 * builds a fresh model with five rows and three formula columns. It then changes the selection,
 * the fit type or the style, and checks the chart's series, axis titles and legend.
 */
package org.dornenor.simphy.lab;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import org.dornenor.simphy.RunningProgram;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.knowm.xchart.XYChart;
import org.knowm.xchart.XYChartBuilder;
import org.knowm.xchart.XYSeries;
import org.knowm.xchart.style.lines.SeriesLines;
import org.knowm.xchart.style.markers.SeriesMarkers;

class SeriesPlotTest {

	@BeforeAll
	static void startProgram() throws Exception {
		RunningProgram.start();
	}

	/** Column A = N, B = 2N+1, C = N^2, 5 rows. */
	static SeriesPlot plot() {
		// The second name array supplies what the chart shows: "v" becomes the series name of
		// column B and "t" the x-axis title, as the assertions below expect.
		ExperimentTableModel model = new ExperimentTableModel(5, 3);
		model.defineColumns(new String[] {"A", "B", "C"}, new String[] {"t", "v", "s"},
				new String[] {"N", "2*N+1", "N^2"}, new String[] {null, null, null});
		XYChart chart = new XYChartBuilder().width(300).height(200).build();
		chart.getStyler().setTheme(new ChartTheme());
		return new SeriesPlot(chart, model);
	}

	@Test
	void plotsASeriesWithItsFitCurveNamedByTheEquation() {
		SeriesPlot plot = plot();
		plot.setDegreeIndex(0);

		XYChart chart = plot.getChart();
		// Without a selection call the plot draws column B against column A. B holds 2N+1, so the
		// straight-line fit gives a = 1 and b = 2, and the curve series takes its formatted
		// equation as its name.
		assertEquals(new ArrayList<>(java.util.List.of("v", "y = 1.000+2.000x")), new ArrayList<>(chart.getSeriesMap().keySet()));
		XYSeries fit = chart.getSeriesMap().get("y = 1.000+2.000x");
		// The fit curve has 51 points, and its last y is 11. Since y = 1 + 2x, that puts the
		// curve's last x at 5.
		assertEquals(51, fit.getXData().length);
		assertEquals(11.0, fit.getYData()[50], 1e-9);
		assertEquals("t", chart.getXAxisTitle());
		// the data and its curve count as two series: the legend tells them apart
		assertTrue(chart.getStyler().isLegendVisible());
	}

	@Test
	void eachFitTypeOfTheCombinationListDrawsACurve() {
		SeriesPlot plot = plot();
		// Column C holds N^2, so every fit type is tried on a curved series.
		plot.setSelectedSeries(2);
		for (int i = 0; i < plot.degrees.length; i++) {
			plot.setDegreeIndex(i);
			// Each entry of degrees must add exactly one curve next to the data series, so a fit
			// type that draws nothing leaves the map at size 1.
			assertEquals(2, plot.getChart().getSeriesMap().size(), "degree index " + i);
		}
	}

	@Test
	void selectionDropsColumnsThatDoNotExist() {
		SeriesPlot plot = plot();
		// Indices 3 and -1 lie outside the three columns and are dropped. The remaining indices
		// keep their given order.
		plot.setSelectedSeries(2, 3, -1, 1);
		assertArrayEquals(new int[] {2, 1}, plot.selectedSeries);
		// A null selection becomes an empty array rather than null, so its length can still be
		// read.
		plot.setSelectedSeries((int[]) null);
		assertEquals(0, plot.selectedSeries.length);

		plot.updateChart();
		assertTrue(plot.getChart().getSeriesMap().isEmpty());
		plot.setSelectedSeries(1);
		// Row 7 does not exist in the five-row model, so the index falls back to -1. The chart,
		// emptied by the update above, stays empty.
		plot.setSelectedIndex(7);
		assertEquals(-1, plot.selectedIndex);
		assertTrue(plot.getChart().getSeriesMap().isEmpty());
	}

	@Test
	void aSingleSeriesWithoutFitTakesTheYAxisTitleAndStyle() {
		SeriesPlot plot = plot();
		// Degree index -1 draws no fit, leaving only the data series. Style 1 must then give a
		// solid line without markers.
		plot.setDegreeIndex(-1);
		plot.setStyle(1);

		XYChart chart = plot.getChart();
		XYSeries data = chart.getSeriesMap().get("v");
		assertEquals(1, chart.getSeriesMap().size());
		assertEquals(SeriesLines.SOLID, data.getLineStyle());
		assertEquals(SeriesMarkers.NONE, data.getMarker());
		assertEquals("v", chart.getYAxisTitle());
		assertFalse(chart.getStyler().isLegendVisible());
	}
}

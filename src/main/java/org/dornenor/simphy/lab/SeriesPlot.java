/*
 * Draws chosen columns of an ExperimentTableModel as XY series against one x column. The setters
 * record the x column, the y columns, a line and marker style and a regression choice. setStyle
 * and setDegreeIndex then call updateChart, which clears the chart and rebuilds every series from
 * the model's current columns. setSelectedIndex and setSelectedSeries do not redraw, so their
 * effect shows on the next updateChart. For each y column a data series is added, plus a dotted
 * RegressionTypes curve when the fit succeeds, and the count of series drawn decides between a
 * y-axis title and a legend.
 */
package org.dornenor.simphy.lab;

import java.awt.BasicStroke;

import ij.measure.CurveFitter;

import org.knowm.xchart.XChartPanel;
import org.knowm.xchart.XYChart;
import org.knowm.xchart.XYSeries;
import org.knowm.xchart.style.XYStyler;
import org.knowm.xchart.style.lines.SeriesLines;
import org.knowm.xchart.style.markers.Marker;
import org.knowm.xchart.style.markers.SeriesMarkers;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.lab.regression.RegressionTypes;
import org.dornenor.simphy.utilities.ds.IndexList;

/**
 * Chart panel that plots the selected columns of the experiment table against a chosen
 * x column, optionally with a regression curve for each plotted column.
 */
public class SeriesPlot extends XChartPanel<XYChart> {

	/**
	 * This is the x column; -1 means none, and updateChart then draws nothing.
	 */
	protected int selectedIndex = 0;
	protected int[] selectedSeries = {1}; // x is at 0
	protected ExperimentTableModel dataModel;
	
	private BasicStroke stroke = SeriesLines.SOLID;
	private Marker marker = SeriesMarkers.CIRCLE;
	/**
	 * Style 4 matches the initial solid stroke with circle markers set above.
	 */
	protected int style = 4;
	
	// Regression type for each selectable degree index
	private int degreeIndex = 0;
	/**
	 * degreeIndex picks one entry of this array, and a negative degreeIndex turns regression off
	 * in updateChart.
	 */
	public int[] degrees = {CurveFitter.STRAIGHT_LINE, CurveFitter.POLY2, CurveFitter.POWER, CurveFitter.LOG, CurveFitter.LOG2,
			CurveFitter.EXPONENTIAL, CurveFitter.EXP_RECOVERY_NOOFFSET, CurveFitter.EXP_WITH_OFFSET, CurveFitter.EXP_RECOVERY, CurveFitter.ERF};

	public SeriesPlot(XYChart chart, ExperimentTableModel dataModel) {
		super(chart);
		this.dataModel = dataModel;
	}
	
	/**
	 * Set the selected column, which is used as the x-axis value
	 */
	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
		
		// Any index outside 0..columns.size()-1 becomes -1 instead of being clamped.
		if (this.selectedIndex < 0 || this.selectedIndex > dataModel.columns.size() - 1) {
			this.selectedIndex = -1;
		}
	}
	
	public void setSelectedSeries(int... selected) {
		if (selected == null) selected = new int[] {};
		
		// Out-of-range indexes are dropped, but order and duplicates are kept: with 3 columns, {2,
		// 5, -1, 2} becomes {2, 2}.
		IndexList selectedIndexes = new IndexList(selected.length);
		for (int i : selected) {
			if (i >= 0 && i < dataModel.columns.size()) {
				selectedIndexes.add(i);
			}
		}
		selectedIndexes.trimmedArray();
		this.selectedSeries = selectedIndexes.toArrayCopy();
	}
	
	public int getStyle() {
		return style;
	}
	
	public void setStyle(int style) {
		this.style = style;
		
		// Values other than 0 to 4 still store style but leave the previous stroke and marker in
		// place.
		switch (style) {
		case 0:
			stroke = SeriesLines.NONE;
			marker = SeriesMarkers.CIRCLE;
			break;
			
		case 1:
			stroke = SeriesLines.SOLID;
			marker = SeriesMarkers.NONE;
			break;
			
		case 2:
			stroke = SeriesLines.DOT_DOT;
			marker = SeriesMarkers.NONE;
			break;
			
		case 3:
			stroke = SeriesLines.DOT_DOT;
			marker = SeriesMarkers.CIRCLE;
			break;
			
		case 4:
			stroke = SeriesLines.SOLID;
			marker = SeriesMarkers.CIRCLE;
			break;
		}
	
		updateChart();
	}
	
	public int getDegreeIndex() {
		return degreeIndex;
	}
	
	public void setDegreeIndex(int degreeIndex) {
		this.degreeIndex = degreeIndex;
		updateChart();
	}

	protected void updateChart() { 		
		XYChart chart = getChart();
		int seriesPlotted = 0;
		chart.getSeriesMap().clear();
		// Clearing comes first, so an invalid x column leaves an empty chart instead of stale
		// series.
		if (selectedIndex < 0 || selectedIndex > dataModel.columns.size() - 1) return;
		
		chart.getStyler().setXAxisDecimalPattern(dataModel.columns.get(selectedIndex).getFormat()); 
		chart.getStyler().setXAxisTickMarkSpacingHint(150);
			 
 		// The selection is filtered again against the current column count, so indexes the model
 		// no longer has are dropped before use.
 		setSelectedSeries(selectedSeries);
 
		if (selectedSeries.length == 0) return;
		chart.setXAxisTitle(dataModel.columns.get(selectedIndex).getHeader()); 
	
		double[] xData = dataModel.columns.get(selectedIndex).getValues();
		dataModel.columns.get(selectedIndex).getHeader();
		for (int seriesIndex : selectedSeries) {
			double[] yData =  dataModel.columns.get(seriesIndex).getValues();

			// Empty y columns are skipped and do not count toward seriesPlotted.
			if (yData.length == 0) continue;
			XYSeries series =
					chart
						.addSeries(dataModel.columns.get(seriesIndex).getHeader(),
								xData, yData);
			
			// Scattered Data
			seriesPlotted++;
			series.setLineStyle(stroke);

			// Only the no-marker case is set on the series; otherwise the marker XChart assigns
			// from the theme stays.
			if (marker == SeriesMarkers.NONE)
				series.setMarker(SeriesMarkers.NONE);
			
			// Regression
			if (xData.length > 1 && degreeIndex >= 0) {
				try {
					RegressionTypes regressionPlot = 
							new RegressionTypes(xData, yData);
					regressionPlot.fit(degrees[degreeIndex]);
					double[] coefficients = regressionPlot.getCoefficients();
					
					// For small data sets, evaluate the fit on 51 evenly spaced x values for a smoother curve
					double[] curveX = xData;
					// For example, with x from 0 to 10, dx is 0.2 and the curve is drawn at 0,
					// 0.2, ..., 10. With 50 or more points, the fit is evaluated at the data's own
					// x values.
					if (xData.length < 50) {
						double min = Double.POSITIVE_INFINITY;
						double max = Double.NEGATIVE_INFINITY;
						for (double value : xData) {
							if (value < min) min = value;
							if (value > max) max = value;
						}
						
						double[] evenX = new double[51];
						double dx = (max - min) / 50;
						for (int i = 0; i <= 50; i++) evenX[i] = min + i * dx;
						curveX = evenX;
					}	
					
					double[][] pointWise = {curveX,
							RegressionTypes.evaluate(regressionPlot.getModel(), coefficients, curveX)};
					
					XYSeries regSeries = 
							chart
								.addSeries(regressionPlot.getLabel(), 
										pointWise[0], pointWise[1]);
					regSeries.setLineStyle(SeriesLines.DOT_DOT);
					regSeries.setMarker(SeriesMarkers.NONE);
					seriesPlotted++;
				} catch (Exception e) {
					if (SimphyFrame.debugMode)
						e.printStackTrace();
				}
			}
		}	
		XYStyler styler = chart.getStyler();
		// seriesPlotted counts regression curves too, so one column with a successful fit makes
		// two series and shows the legend instead of a y title.
		if (seriesPlotted == 1) {
			chart.setYAxisTitle(dataModel.columns.get(selectedSeries[0]).getHeader());
			styler.setYAxisTitleVisible(true);		
			styler.setLegendVisible(false);     			
		} else {
			chart.setYAxisGroupTitle(0, null);
			chart.setYAxisTitle(null);
			styler.setYAxisTitleVisible(false);       
			styler.setLegendVisible(true);     
		} 
 		revalidate();			
		repaint();
	} 
	
}

/*
 * Plots math expressions and live data series inside an OpenGL widget, with pan, zoom, legends and
 * a coordinate readout. Expression text is split on ';' and each part becomes a series; each
 * series is sampled once per pixel column across the visible x-range whenever the view changes.
 * Data series (line, bar, scatter or bubble) are filled point by point through addDataPoint. View
 * state is a base pixels-per-unit factor times zoom, plus a pixel offset. updateTransform derives
 * the scale, the visible world bounds and the slider position from these, and raises revalidate.
 * Each paint then handles any pending rebuild, draws axes and grids in pixel space, draws the
 * series under a world transform, and draws legends, the readout and the zoom slider on top.
 */
package org.dornenor.simphy.gui;

import com.jogamp.opengl.GL2;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

import net.objecthunter.exp4j.Expression;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.AppSettings;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.input.GestureEvent;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.utilities.ColorUtilities;
import org.dornenor.simphy.utilities.MathUtils;

public class PlotterBean extends Gui.Widget {
	/**
	 * Last accepted expression text, possibly several expressions joined by ';'. setExpression
	 * compares against it to skip reparsing identical text, and paint reparses it when reCreate is
	 * set.
	 */
	String expr;
	String parseErrorMessage = null;
	boolean isValidExpr = true;
	/**
	 * evaluateValue returns NaN while this is null or isValidExpr is false.
	 */
	protected Expression parser = null;
	/**
	 * Raised by updateTransform and by animated updates; the next paint or render consumes it by
	 * resampling every expression series.
	 */
	boolean revalidate = false;
	/**
	 * Raised by deferred setExpression; the next paint clears all series and reparses expr before
	 * drawing, so parsing happens in the painting call rather than the caller's.
	 */
	boolean reCreate = false;
	/**
	 * Copy-on-write list, so paint can iterate while series are added or removed elsewhere. The
	 * ids returned by the add methods are positions in this list, so removePlot shifts the ids of
	 * every later series down by one.
	 */
	private CopyOnWriteArrayList<PlotSeries> series;
	public String yUnit = "";
	public String xUnit = "";
	/**
	 * Minimum pixel spacing between vertical-axis labels; drawAxes grows the tick step until this
	 * gap is reached. The horizontal value below plays the same role for x labels.
	 */
	private int verticalTicksGap = (int) (25 * RenderUtilities.PIXEL_SCALE_FACTOR);
	private int horizontalTicksGap = (int) (50 * RenderUtilities.PIXEL_SCALE_FACTOR);
	private float[] axisColor = new float[] { 0.58f, 0.68f,
			0.62f, 1 };
	private float[] backColor = new float[] { 0.06f, 0.11f,
			0.12f, 0.7f };
	protected float[] hoverColor = ColorUtilities.blendComponents(backColor,
			new float[] { 1, 1, 1, 1 }, 0.7f);
	/**
	 * drawAxes overwrites the alpha of this array in place: 0.6 for major grid lines and 0.2 for
	 * the half-step minor lines.
	 */
	protected float[] lightShadow = ColorUtilities.blendComponents(hoverColor,
			new float[] { 0.2f, 0.2f, 0.2f, 0.3f }, 0.6f);
	private boolean showInfo = true;
	private boolean showGrids = true;
	private boolean showAxis = true;
	private boolean showLegends = true;
	/**
	 * Visible world bounds. updateTransform and setOffset set them from the widget size, offset
	 * and scale; calculateMinMaxValue overwrites them with the bounds of the data.
	 */
	public double maxY, minY, maxX, minX;
	/**
	 * Sampling step in world units. updateTransform sets it to 1/scale, one sample per pixel; for
	 * example, scale 100 gives dx 0.01.
	 */
	double dx = 0.1;
	/**
	 * Pointer position in widget pixels (y grows downward), or null after the pointer leaves; the
	 * readout is drawn only while it is non-null.
	 */
	private Vector2 mousePt = null;
	/**
	 * Legend row height in pixels. updateTransform resets it, and drawMouseInfo replaces it with
	 * font height + 3, which processCheck and the hover test then use.
	 */
	private int block = (int) (16 * RenderUtilities.PIXEL_SCALE_FACTOR);
	private int checkSize = (int) (10 * RenderUtilities.PIXEL_SCALE_FACTOR);
	/**
	 * Significant-figure counts computed by drawAxes from the tick values; the mouse readout
	 * rounds to one more figure than these.
	 */
	int nSFY = 2;
	int nSFX = 2;

	private final double slider_width = 5 * RenderUtilities.PIXEL_SCALE_FACTOR, slider_height = 70 * RenderUtilities.PIXEL_SCALE_FACTOR,
			sliderDotSize = 4 * RenderUtilities.PIXEL_SCALE_FACTOR;

	private boolean sliderDragging = false;
	/**
	 * Slider position clamped to [-100, 100]; zoom = 2^(-sliderValue/10), so -100 means zoom 1024,
	 * 0 means 1, and +100 means 1/1024.
	 */
	private int sliderValue = 0;
	private double slider_x = 5 * RenderUtilities.PIXEL_SCALE_FACTOR, slider_y = 16 * RenderUtilities.PIXEL_SCALE_FACTOR;
	/**
	 * True while the pointer is over the legend column; legends are then drawn opaque instead of
	 * at alpha 0.4.
	 */
	private boolean hoverMode = false;


	public Calculator grapher;


	/**
	 * With deferred set, only stores the text and flags reCreate. Otherwise, null or blank text is
	 * ignored; the error state and parser are reset before the equality check. Each ';'-separated
	 * part becomes an expression series, and createGraph samples them all. For example,
	 * "sin(x);x^2" yields two series.
	 */
	public void setExpression(String expr, boolean deferred) {
		if (deferred) {
			this.expr = expr;
			reCreate = true;
			return;
		}
		if (expr == null) return;
		parseErrorMessage = null;
		isValidExpr = true;
		parser = null;
		expr = expr.trim();
		if (expr.isEmpty()) return;
		// Identical text is skipped unless reCreate forces a rebuild.
		if (!expr.equals(this.expr) || reCreate){
			this.expr = expr;
		}
		else return;
		String[] exprs = this.expr.split(";");
		for (String ex : exprs) {
			if (ex != null) {
				Color c = Gui.getColor(component, "background");
				// A background whose HSV value component is 40 or more counts as light and gets
				// shaded colours; a missing background counts as dark.
				boolean light = c != null ? !(c.toHsv()[2] < 40f) : false;
				addGraphPlot(ex, 1.5,
						light ? AppSettings.randomShadedColor() : AppSettings.randomPaletteColor());
			}
		}
		createGraph();
	}

	public String getExpr() {
		return expr;
	}
	/**
	 * Binds x and every global variable from GuiManager before evaluating; any evaluation
	 * exception yields NaN instead of propagating.
	 */
	protected double evaluateValue(double x){
		if (parser == null || !isValidExpr) return Double.NaN;
		parser.setVariable("x", x);
		for (String key : GuiManager.globalVariables.keySet()){
			parser.setVariable(key, GuiManager.globalVariables.get(key).doubleValue());
		}
		try{
			return parser.evaluate();
		}catch(Exception e){
			return Double.NaN;
		}
	}
	/**
	 * Declares x as the only implicit variable. On failure, it records the exception message in
	 * parseErrorMessage and returns null, which addGraphPlot treats as a rejected expression.
	 */
	protected  Expression createParser(String expression){
		Expression parser = null;
		try{
			parser = MathUtils.createParser(expression, true, "x");
		}catch (Exception e){
			parseErrorMessage = e.getMessage();
			if (SimphyFrame.debugMode) System.out.println("parsing error in expr: " + expression + " " + e.getMessage());
			return null;
		}
		return parser;
	}
	/**
	 * updateTransform runs here with whatever size the widget has at construction, so bounds are
	 * recomputed later in setBounds once real bounds arrive.
	 */
	public PlotterBean() {
		this.series = new CopyOnWriteArrayList<PlotSeries>();
		updateTransform();
		setColors();
	}
	/**
	 * axis and back are null here, so the default arrays are chosen, and the hover and shadow
	 * colours are re-derived from the chosen background.
	 */
	private void setColors(){
		Color axis = null;
		Color back = null;
		axisColor = axis == null ? new float[] { 0.88f, 0.88f, 0.92f, 0.7f }
				: axis.toFloatArray();
		backColor = back == null ? new float[] { 0.06f, 0.11f,
				0.12f, 0.7f } : back.toFloatArray();
		hoverColor = ColorUtilities.blendComponents(backColor, new float[] { 1,
				1, 1, 1 }, 0.7f);
		lightShadow = ColorUtilities.blendComponents(hoverColor, new float[] {
				0.2f, 0.2f, 0.2f, 0.3f }, 0.6f);
	}

	/**
	 * Colour resolution: a Color instance is used directly, anything else is parsed as CSS from
	 * its string form, and a failed parse falls back to the axis colour. It returns -1 for null
	 * inputs or an expression that fails parsing or validation. Otherwise, it returns the new
	 * series' index (the list size before adding), clamps the line width to at least 1, and
	 * samples every series at once.
	 */
	public int addGraphPlot(String e, double size, Object strokePaint) {
		if (strokePaint == null || e == null) {
			return -1;
		}
		Color color = null;
		if (strokePaint instanceof Color)
			color = (Color) strokePaint;
		else {
			color = Color.parseCSSColor(strokePaint + "");
		}
		if (color == null)
			color = Color.fromFloatArray(axisColor);
		boolean valid = true;
		Expression parser = createParser(e);
		if (parser == null){
			valid = false;
		}else if (!parser.validate(false).isValid()){
			valid = false;
		}
		if (!valid) return -1;
		int n = series.size();
		PlotSeries ps = new PlotSeries(color, e, parser);
		series.add(ps);
		ps.size = Math.max(size, 1);
		createGraph();
		return n;
	}

	/**
	 * Data line series, filled through addDataPoint and never sampled. Raising the capacity to 500
	 * keeps the points, because setCapacity clears only when shrinking.
	 */
	public int addLinePlot(String name, double thickness, Object color) {
		if (color == null)
			return -1;
		Color c = null;
		if (color instanceof Color)
			c = (Color) color;
		else {
			c = Color.parseCSSColor(color + "");
		}
		if (c == null)
			c = Color.fromFloatArray(axisColor);
		int n = series.size();
		PlotSeries ps = new PlotSeries(name, 100, PlotSeries.TYPE_LINE,
				c);
		ps.size = Math.max(thickness, 1);
		ps.setCapacity(500);
		series.add(ps);
		return n;
	}

	/**
	 * w is the bar width as a fraction of the x gap between neighbouring points. drawGraph uses
	 * half-width = w × gap / 2, so with w = 0.8 and points at x = 1 and 2, the bar at x = 1 spans
	 * 0.6 to 1.4.
	 */
	public int addBarPlot(String name, double w, Object color) {
		if (color == null)
			return -1;
		Color c = null;
		if (color instanceof Color)
			c = (Color) color;
		else{
			c = Color.parseCSSColor(color + "");
		}
		if (c == null)
			c = Color.fromFloatArray(axisColor);
		int n = series.size();
		PlotSeries ps = new PlotSeries(name, 100, PlotSeries.TYPE_BAR,
				c);
		ps.size = w;
		series.add(ps);
		return n;
	}
	/**
	 * The capacity argument becomes ps.size. drawGraph divides it by scale for the marker radius
	 * in world units, so it acts as a radius in pixels; drawLines selects the line-with-bubbles
	 * type over plain scatter.
	 */
	public int addBubblePlot(String name, int capacity, boolean drawLines, Object color) {
		if (color == null)
			return -1;
		Color c = null;
		if (color instanceof Color)
			c = (Color) color;
		else{
			c = Color.parseCSSColor(color + "");
		}
		if (c == null)
			c = Color.fromFloatArray(axisColor);
		int n = series.size();
		PlotSeries ps = new PlotSeries(name, 100, drawLines ? PlotSeries.TYPE_LINE_BUBBLE : PlotSeries.TYPE_SCATTER,
				c);
		ps.size = capacity;
		series.add(ps);
		return n;
	}

	/**
	 * NaN coordinates are dropped. seriesId must be a valid index into series, otherwise the
	 * list's get throws.
	 */
	public void addDataPoint(double x, double y, int seriesId) {
		if (Double.isNaN(x) || Double.isNaN(y))
			return;
		series.get(seriesId).addPoint(x, y);
	}

	/**
	 * clear all series
	 */
	public void clearAll() {
		// Resets zoom and offset before emptying the series, and nulls expr so the next
		// non-deferred setExpression parses even identical text.
		zoom = 1;
		offset.set(0, 0);
		updateTransform();
		for (int i = 0; i < this.series.size(); i++) {
			series.get(i).clear();
		}
		series.clear();
		this.expr = null;
	}

	/**
	 * clear the data of all series
	 */
	public void reset() {
		// Keeps the series and view but empties their points. updateTransform raises revalidate,
		// so expression series are resampled on the next paint, while data series stay empty.
		int n = series.size();
		for (int i = 0; i < n; i++) {
			series.get(i).clear();
		}
		updateTransform();
	}

	/**
	 * clear a specific series
	 */
	public void resetPlot(int n) {
		int m = series.size();
		if (n < 0 || n >= m)
			return;
		series.get(n).clear();
	}

	/**
	 * set a given series visibility
	 */
	public void setPlotVisible(int plot, boolean visible) {
		int m = series.size();
		if (plot < 0 || plot >= m)
			return;
		this.series.get(plot).setVisible(visible);
	}

	/**
	 * remove a series
	 */
	public void removePlot(int plot) {
		int m = series.size();
		if (plot < 0 || plot >= m)
			return;
		// Later series shift down one index, so ids returned earlier by the add methods no longer
		// match.
		series.remove(plot);
	}

	/**
	 * set units to be used while rendering axis labels
	 */
	public void setUnits(String xUnit, String yUnit) {
		this.xUnit = xUnit;
		this.yUnit = yUnit;
	}

	// / Display mode
	/**
	 * is axis labelled?
	 */
	public boolean isAxisLabled() {
		return showInfo;
	}

	/**
	 * set axis labelled
	 */
	public void setAxisLabled(boolean labelled) {
		this.showInfo = labelled;
	}

	/**
	 * is axis drawn
	 */
	public boolean isAxisShown() {
		return showAxis;
	}

	/**
	 * set axis drawn
	 */
	public void setAxisShown(boolean drawn) {
		this.showAxis = drawn;
	}

	/**
	 * is grid drawn
	 */
	public boolean isGridsShown() {
		return showGrids;
	}

	/**
	 * set grid as drawn
	 */
	public void setGridsShown(boolean drawn) {
		this.showGrids = drawn;
	}

	/**
	 * are legends drawn
	 */
	public boolean isLegendsShown() {
		return this.showLegends;
	}

	/**
	 * set legends drawn / not drawn
	 */
	public void setLegendsShown(boolean shown) {
		this.showLegends = shown;
	}

	// /// transforms
	boolean allowZoomAndPanning = true;

	public void setZoomAndPanningAllowed(boolean allowed) {
		this.allowZoomAndPanning = allowed;
	}

	public boolean isZoomAndPanningAllowed() {
		return this.allowZoomAndPanning;
	}

	/**
	 * Base pixels per world unit at zoom 1; the effective scale is zoom times this.
	 */
	double METER_TO_PIXEL = 100;
	/**
	 * Pan offset in pixels: the world point at the widget centre multiplied by scale. getOffset
	 * and setOffset convert to and from world units.
	 */
	Vector2 offset = new Vector2();
	double zoom = 1;
	double scale;

	public double getScaleFactor() {
		return scale;
	}

	/**
	 * Makes scaleFactor both the base and the effective scale with zoom 1, so the slider lands at
	 * 0 (log of 1 is 0). It then recomputes the visible bounds the same way as updateTransform.
	 */
	public void setScaleFactor(double scaleFactor) {
		scale = scaleFactor;
		METER_TO_PIXEL = scaleFactor;
		zoom = 1;
		double width = getWidth(), height = getHeight();
		minX = (-width / 2 + offset.x) / scale;
		maxX = (width / 2 + offset.x) / scale;
		minY = (-height / 2 + offset.y) / scale;
		maxY = (height / 2 + offset.y) / scale;
		sliderValue = (int) (-10 * Math.log(zoom) / Math.log(2));
		revalidate = true;
	}

	/**
	 * Fits the data bounds into 95% of the widget on the tighter axis. For example, width 200 with
	 * x from 0 to 10 gives 19 px/unit, and height 100 with y from 0 to 2 gives 47.5. 19 is chosen,
	 * and the offset becomes the data centre (5, 1) × 19 = (95, 19) pixels.
	 */
	public void scaleToFit() {
		calculateMinMaxValue();
		zoom = 1;
		METER_TO_PIXEL = Math.min(0.95 * width / (maxX - minX), 0.95 * height
				/ (maxY - minY));
		offset.set((maxX + minX) / 2, (maxY + minY) / 2);
		scale = zoom * METER_TO_PIXEL;
		offset.multiply(scale);
		updateTransform();
	}

	/**
	 * x and y are the world coordinates to put at the widget centre; they are stored in pixels
	 * using the current scale.
	 */
	public void setOffset(double x, double y) {
		offset.x = x * scale;
		offset.y = y * scale;
		double width = getWidth(), height = getHeight();
		minX = (-width / 2 + offset.x) / scale;
		maxX = (width / 2 + offset.x) / scale;
		minY = (-height / 2 + offset.y) / scale;
		maxY = (height / 2 + offset.y) / scale;
		sliderValue = (int) (-10 * Math.log(zoom) / Math.log(2));
		revalidate = true;
	}

	public Vector2 getOffset() {
		return offset.product(1 / scale);
	}

	/**
	 * One step zooms in by 5%; zoomOut shrinks by 4%.
	 */
	protected void zoomIn() {
		zoom *= 1.05;
		updateTransform();
	}

	protected void zoomOut() {
		zoom *= 0.96;
		updateTransform();
	}

	protected void setZoom(double zoom) {
		this.zoom = zoom;
		updateTransform();
	}

	protected double getZoom() {
		return zoom;
	}

	/**
	 * computes the bounds enclosing all series
	 */
	private void calculateMinMaxValue() {
		// Seeds with opposite extremes so the first series replaces them. adjustBounds runs on
		// each series first, so empty series contribute 0 ± epsilon rather than infinities.
		maxX = -Double.MAX_VALUE;
		minX = Double.MAX_VALUE;
		maxY = -Double.MAX_VALUE;
		minY = Double.MAX_VALUE;
		for (int i = 0; i < series.size(); i++) {
			series.get(i).adjustBounds();
			if (series.get(i).minY < minY)
				minY = series.get(i).minY;
			if (series.get(i).minX < minX)
				minX = series.get(i).minX;
			if (series.get(i).maxY > maxY)
				maxY = series.get(i).maxY;
			if (series.get(i).maxX > maxX)
				maxX = series.get(i).maxX;
		}
	}

	/**
	 * series class
	 * 
	 */
	class PlotSeries {
		/**
		 * FIFO buffer: addPoint drops the oldest point once the size reaches capacity.
		 */
		public Queue<DataPoint> points;
		/**
		 * shadowColor is set only by the name/capacity/type constructor.
		 */
		public Color color, shadowColor;
		/**
		 * Running statistics. clear seeds min above max, which drawGraph and drawMouseInfo treat
		 * as "no data" and skip.
		 */
		public double maxY, minY, maxX, minX, meanY, meanYSquared;
		/**
		 * Stays 0 unless estimatePeriod finds a steady period. The legend appends it only when it
		 * is positive and xUnit is "s".
		 */
		public double period = 0;
		private boolean visible = true;
		private String label;
		private int capacity = 100;
		/**
		 * drawGraph draws circles for scatter, a line strip for line, a strip plus translucent
		 * circles for line-bubble, and bars for any other value.
		 */
		private static final int TYPE_SCATTER = 0, TYPE_LINE = 1, TYPE_LINE_BUBBLE = 2, TYPE_BAR = 3; 
		private int plotType = TYPE_LINE;
		private String expressionText = null;
		private Expression parser;
		private double size = 1;
		
		public PlotSeries(String name){
			this(name, 100, TYPE_SCATTER, Color.fromAWTColor(ColorUtilities.randomPaletteColor()));
		}
		
		/**
		 * Expression series: the label is the expression text, the plot type stays at the
		 * TYPE_LINE default, and addGraphPlot overrides size afterwards.
		 */
		public PlotSeries(Color color, String expr, Expression parser){
			this.color = color;
			expressionText = expr;
			label = expr;
			size = 2;
			this.parser = parser;
			points = new LinkedList<DataPoint>();
		}

		public PlotSeries(String name, int capacity, int type, Color color) {
			super();
			this.label = name;
			this.plotType = type;
			this.color = color;
			this.shadowColor = this.color.darker();
			points = new LinkedList<DataPoint>();
		}
		/**
		 * Shrinking the capacity clears all points, so the queue never holds more than capacity.
		 */
		public void setCapacity(int capacity){
			if (capacity < this.capacity) clear();
			this.capacity = capacity;
		}
		public int getCapacity(){
			return capacity;
		}
		public void setPlotType(int plotType){
			this.plotType = plotType;
		}
		public int getPlotType(){
			return plotType;
		}

		/**
		 * Full pass over the points. On an empty queue, the means divide by zero, but adjustBounds
		 * then collapses both ranges to 0 ± epsilon and resets meanY and meanYSquared to 0.
		 */
		private void recomputeStats() {
			minY = Double.MAX_VALUE;
			maxY = -Double.MAX_VALUE;
			minX = Double.MAX_VALUE;
			maxX = -Double.MAX_VALUE;
			meanY = 0;
			meanYSquared = 0;
			// save statistics
			for (DataPoint dp : this.points) {
				double y = dp.y;
				double x = dp.x;
				if (y > maxY)
					maxY = y;
				if (y < minY)
					minY = y;
				if (x > maxX)
					maxX = x;
				if (x < minX)
					minX = x;
				meanY += y;
				meanYSquared += y * y;
			}
			meanY /= points.size();
			meanYSquared /= points.size();
			adjustBounds();
		}
		/**
		 * Ranges never seen (max below min) collapse to 0. Any range narrower than epsilon is
		 * widened by epsilon on each side, so later divisions by (max - min) have a nonzero
		 * divisor. The y branch also resets the means to the range midpoint.
		 */
		private void adjustBounds(){
			if (maxX < minX) {
				maxX = 0;
				minX = 0;
			}
			if ((maxX - minX) < AppSettings.getEpsilon()) {
				maxX += AppSettings.getEpsilon();
				minX -= AppSettings.getEpsilon();
			}
			if (maxY < minY) {
				maxY = 0;
				minY = 0;
			}
			if ((maxY - minY) < AppSettings.getEpsilon()) {
				maxY += AppSettings.getEpsilon();
				minY -= AppSettings.getEpsilon();
				meanY = (maxY + minY) / 2;
				meanYSquared = meanY * meanY;
				return;
			}
			
		}
		
		/**
		 * Thresholds sit at the mean plus and minus 5% of (max - mean). A sample below upper sets
		 * state 1, otherwise state 2, so each 1→2 transition is an upward crossing. Intervals
		 * under 10 samples move the marker but are not counted, and the first counted interval is
		 * discarded. A period is reported only for at least one interval with a standard deviation
		 * of 2 samples or less. Example: 1000 samples over x 0..10 with a mean interval of 200
		 * give period 200 × 10 / 1000 = 2.
		 */
		private void estimatePeriod(){
			int n = points.size();
			
			int state = 0;
			// find freq
			double upper = meanY + (maxY - meanY) / 20;
			double lower = meanY - (maxY - meanY) / 20;
			int lastvalley = 0;
			double meanValley = 0, varValley = 0;
			double meanPeak = 0, varPeak = 0;

			int i = 0;
			int valleyCount = -1;
			double freq = 0;
			for (DataPoint p : points) {
				double y = p.y;
				int prev = state;
				if (y < upper)
					state = 1;
				else if (y > lower)
					state = 2;
				// valley
				if (state == 2 && prev == 1) {
					int interval = i - lastvalley;
					lastvalley = i;
					if (interval >= 10) {
						if (valleyCount >= 0) {
							meanValley += interval;
							varValley += interval * interval;
						}
						valleyCount++;
					} else {
						i++;
						continue;
					}
				}
				i++;
			}
			meanValley /= valleyCount;
			double diffValley = varValley / valleyCount - meanValley
					* meanValley;
			diffValley = Math.sqrt(diffValley);
			if (valleyCount < 1 || diffValley > 2)
				freq = 0;
			else {
				freq = 1 / (meanValley * (maxX - minX) / n);
			}
			period = 0;
			if (freq > 0)
				period = 1 / freq;
		}

		/**
		 * Expression series only: data series have no parser and return before clear, so their
		 * points survive createGraph. It samples from `from` in steps of the widget's dx while x <
		 * to. For example, 200 px at scale 100 gives x from -1 to 1 in steps of 0.01, which is 200
		 * samples. An evaluation exception stops sampling and keeps the points gathered so far.
		 */
		public void sampleFunction(double from, double to) {
			if (parser == null)
				return;
			clear();
			double x = from;
			while (x < to) {
				parser.setVariable("x", x);
				for (String key : GuiManager.globalVariables.keySet()){
					parser.setVariable(key, GuiManager.globalVariables.get(key).doubleValue());
				}
				double y = Double.NaN;
				try{
					y = parser.evaluate();
				}catch(Exception e){
					break;
				}
				
				if (y == Double.NaN)
					break;
				points.add(new DataPoint(y, x));

				if (y > maxY)
					maxY = y;
				if (y < minY)
					minY = y;
				if (x > maxX)
					maxX = x;
				if (x < minX)
					minX = x;
				// Incremental mean: new = (old × (n - 1) + y) / n. For example, mean 2 over 3
				// points plus y = 6 gives (6 + 6) / 4 = 3.
				meanY = (meanY * (points.size() - 1) + y) / points.size();
				meanYSquared = (meanYSquared * (points.size() - 1) + y * y)
						/ points.size();
				x += dx;
			}
		}
		/**
		 * Min and max only widen here. Evicting the oldest point does not shrink them; only clear
		 * or recomputeStats resets them.
		 */
		public void addPoint(double x, double y){
			if (Double.isNaN(y) || Double.isNaN(x)) return;
			if (points.size() == capacity){
				points.poll();
			}
			points.add(new DataPoint(y, x));
			if (y > maxY)
				maxY = y;
			if (y < minY)
				minY = y;
			if (x > maxX)
				maxX = x;
			if (x < minX)
				minX = x;
			meanY = (meanY * (points.size() - 1) + y) / points.size();
			meanYSquared = (meanYSquared * (points.size() - 1) + y * y)
					/ points.size();
		}
		public void clear(){
			points.clear();
			minY = Double.MAX_VALUE;
			maxY = -Double.MAX_VALUE;
			minX = Double.MAX_VALUE;
			maxX = -Double.MAX_VALUE;
			meanY = 0;
			meanYSquared = 0;
		}
		
		public boolean isVisible() {
			return visible;
		}

		public void setVisible(boolean visible) {
			this.visible = visible;
		}

	}

	// points
	/**
	 * class for a point
	 */
	private class DataPoint {
		public double y;
		public double x;

		/**
		 * Arguments are in (y, x) order; every caller in this class passes y first.
		 */
		public DataPoint(double y, double x) {
			this.y = y;
			this.x = x;
		}
	}

	/**
	 * draw all visible series in world coordinates
	 */
	protected void drawGraph(GL2 gl) {
		// Runs inside the world transform set up by paint, so vertices are in world units.
		// Pixel-sized quantities such as marker radii are divided by scale.
		double width = getWidth(), height = getHeight();
		if (series.isEmpty()) return;
		if (width < 2 || height < 2)
			return;
		// draw each series
		int n = series.size();
		for (int i = 0; i < n; i++) {
			PlotSeries ps = series.get(i);
			if (!ps.isVisible())
				continue;
			if (ps.minY > ps.maxY || ps.minX > ps.maxX)
				continue;
			float[] color = ps.color.toFloatArray();
			gl.glColor4fv(color, 0);
			// setLineWidth returns the previous width, which is restored after each series so
			// widths don't leak between series.
			float origLineWidth = RenderUtilities.setLineWidth(gl, 1.5f);
			if (ps.plotType == PlotSeries.TYPE_SCATTER) {
				// draw scatter
				float radius = (float) (ps.size / scale);
				gl.glColor4f(color[0], color[1], color[2], color[3]);
				for (DataPoint p : ps.points) {
					RenderUtilities.fillCircleFromCenter(gl, radius, p.x, p.y);
				}
				gl.glColor4f(color[0], color[1], color[2], 1);
				for (DataPoint p : ps.points) {
					RenderUtilities.drawCircleFromCenter(gl, radius, p.x, p.y, false, false);
				}
			}else if (ps.plotType == PlotSeries.TYPE_LINE){
				RenderUtilities.setLineWidth(gl, (float) ps.size);
				gl.glBegin(GL2.GL_LINE_STRIP);
				// draw line
				for (DataPoint p : ps.points) {
					gl.glVertex2d(p.x, p.y);
				}
				gl.glEnd();
				
			}else if (ps.plotType == PlotSeries.TYPE_LINE_BUBBLE){
				RenderUtilities.setLineWidth(gl, (float) ps.size / RenderUtilities.PIXEL_SCALE_FACTOR);
				gl.glColor4fv(color, 0);
				gl.glBegin(GL2.GL_LINE_STRIP);
				// draw line
				for (DataPoint p : ps.points) {
					gl.glVertex2d(p.x, p.y);
				}
				gl.glEnd();
				// draw points
				float radius = (float) (ps.size / scale);

				gl.glColor4f(color[0], color[1], color[2], 0.5f);
				for (DataPoint p : ps.points) {
					RenderUtilities.fillCircleFromCenter(gl, radius, p.x, p.y);
				}
				gl.glColor4f(color[0], color[1], color[2], 0.5f);
				for (DataPoint p : ps.points) {
				}
			}else{
				// Each bar is drawn for the previous point once the next one arrives, because its
				// width comes from the x gap between them. With a single point, the initial width
				// of 10 / METER_TO_PIXEL is used; for example, 0.1 world units at the default 100.
				float width2 = (float) (10 / METER_TO_PIXEL);
				double lastX = Double.NaN;
				double lastY = Double.NaN;
				for (DataPoint p : ps.points) {
					if (Double.isNaN(lastX)){
						lastX = p.x;
						lastY = p.y;
						continue;
					}
					width2 = (float) (ps.size * (p.x - lastX) / 2);
					gl.glColor4f(color[0], color[1], color[2], 0.4f);
					RenderUtilities.fillRectangleFromTopLeft(gl, lastX - width2, 0, width2 * 2, -lastY);
					gl.glColor4fv(color, 0);
					RenderUtilities.drawRectangleFromTopLeft(gl, lastX - width2, 0, width2 * 2, -lastY, false);
					lastX = p.x;
					lastY = p.y;
				}
				// The final point has no following gap, so it reuses the last computed width and
				// is filled at alpha 0.3.
				gl.glColor4f(color[0], color[1], color[2], 0.3f);
				RenderUtilities.fillRectangleFromTopLeft(gl, lastX - width2, 0, width2 * 2, -lastY);
				gl.glColor4fv(color, 0);
				RenderUtilities.drawRectangleFromTopLeft(gl, lastX - width2, 0, width2 * 2, -lastY, false);
			}
			RenderUtilities.setLineWidth(gl, origLineWidth);

		}
	}

	/**
	 * Centres a checkSize square in the legend row whose baseline is rowY; when checked, the fill
	 * is inset by 3 scaled pixels on each side.
	 */
	private void drawCheckBox(GL2 gl, int x, int rowY, boolean checked) {
		int y = rowY - (block / 2) - checkSize / 2;
		RenderUtilities.drawRectangle(gl, x, y, checkSize, checkSize);
		if (checked) {
			RenderUtilities.fillRectangleFromTopLeft(gl, x + 3 * RenderUtilities.PIXEL_SCALE_FACTOR, y + checkSize - 3 * RenderUtilities.PIXEL_SCALE_FACTOR,
					checkSize - 6 * RenderUtilities.PIXEL_SCALE_FACTOR, checkSize - 6 * RenderUtilities.PIXEL_SCALE_FACTOR);
		}
	}

	/**
	 * Hit test for the legend checkboxes in the right-hand column. After the shift, row i accepts
	 * y in [i × block, i × block + checkSize] and toggles that series' visibility. For example,
	 * with block 16 and checkSize 10, a press at y = 20 becomes 17 and hits row 1. Returning true
	 * stops the press from also moving the readout or slider.
	 */
	private boolean processCheck(int x, int y) {
		y -= (block / 2) - checkSize / 2;
		int width = getWidth();
		if (x > width - block && x < width - block + checkSize) {
			int n = series.size();
			for (int i = n - 1; i >= 0; i--) {
				if (y >= i * block && y <= i * block + checkSize) {
					PlotSeries ps = series.get(i);
					ps.setVisible(!ps.visible);
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * draws the legends and the coordinates under the mouse pointer
	 */
	private void drawMouseInfo(GL2 gl) {
		int width = getWidth(), height = getHeight();
		int n = series.size();
		for (int i = n - 1; i >= 0; i--) {
			PlotSeries ps = series.get(i);
			// Series with no data, or with a collapsed range, get neither a legend row nor a
			// checkbox.
			if (ps.minY >= ps.maxY || ps.minX >= ps.maxX)
				continue;
			if (showLegends) {
				Color c = hoverMode ? ps.color : new Color(ps.color.r,
						ps.color.g, ps.color.b, 0.4f);
				gl.glColor4f(c.r, c.g, c.b, c.a);
				String name = ps.label;
				double period = ps.period;
				if (period > 0 && xUnit.equals("s")) 
					name += " [T="
							+ MathUtils.roundOffToPreferredSigFigures(period)
							+ " " + xUnit + "]";
				// Row height follows the current font, and the same value drives processCheck and
				// the hover band until updateTransform resets it.
				block = RenderUtilities.smallTextRenderer.getFontMetrics().getHeight() + 3;
				Rectangle2D r2d = RenderUtilities.smallTextRenderer.getTextRenderer()
						.getBounds(name);
				int textHeight = (int) r2d.getHeight();
				int xs = width - (int) (r2d.getWidth() + 5) - block;
				int ys = i * block + block;
				RenderUtilities.smallTextRenderer.getTextRenderer().setColor(c.r, c.g, c.b, c.a);
				RenderUtilities.drawSmallString(gl, name, xs, ys - textHeight / 2, 0, 0, null, null);
				drawCheckBox(gl, width - block, ys, ps.visible);
			}
		}

		if (mousePt == null || series.size() == 0)
			return;

		double x2 = 0;
		double y2 = 0;

		// Linear pixel-to-world map over the visible bounds, with y flipped because pointer y
		// grows downward. For example, width 200, x range -1..1 and pointer x 150 give -1 + 150 ×
		// 2 / 200 = 0.5.
		double rX = minX + (mousePt.x - x2) * (maxX - minX) / width;
		double rY = minY + ((height - mousePt.y) + y2) * (maxY - minY) / height;

		double nX = MathUtils.roundOffToSigFigures(rX,
				nSFX + 1);
		double nY = MathUtils.roundOffToSigFigures(rY,
				nSFY + 1);
		Vector2 pt = new Vector2(nX, nY);

		// draw point
		gl.glColor4fv(axisColor, 0);
		RenderUtilities.drawPoint(gl, mousePt.x, mousePt.y);

		String ptString;
		ptString = MathUtils.toPointNotation(pt, xUnit, yUnit, false);
		Rectangle2D r2d = RenderUtilities.smallTextRenderer.getTextRenderer().getBounds(ptString);
		gl.glColor4fv(backColor, 0);
		RenderUtilities.drawFilledRectangle(gl, mousePt.x, mousePt.y - r2d.getHeight(),
				r2d.getWidth(), r2d.getHeight() + 2);
		RenderUtilities.drawSmallString(gl, ptString, (int) mousePt.x, (int) mousePt.y
				- 2, 0, 0, axisColor, null);
	}

	/**
	 * draws axes, grids and tick labels
	 */
	private void drawAxes(GL2 gl) {
		// Works in widget pixels. axisX and axisY are the pixel positions of world zero from the
		// left and bottom edges, and stay 0 when zero is off-screen.
		if (minY >= maxY || minX >= maxX)
			return;
		double width = getWidth(), height = getHeight();
		double w = width;
		double h = height;
		double x2 = 0;
		double y2 = 0;
		double axisY = y2;
		double axisX = x2;
		if (minY < 0 && maxY > 0) {
			axisY = y2 + h * (0 - minY) / (maxY - minY);
		}
		if (minX < 0 && maxX > 0) {
			axisX = x2 + w * (0 - minX) / (maxX - minX);
		}
		// With neither labels nor grids, only the axis lines are drawn.
		if (showAxis && !showInfo && !showGrids) {
			gl.glColor3fv(axisColor, 0);
			if (minY < 0 && maxY > 0) {
				RenderUtilities.drawLine(gl, x2 + 1, y2 + height - axisY, x2 + width - 1, y2 + height - axisY);
			}
			if (minX < 0 && maxX > 0) {
				RenderUtilities.drawLine(gl, axisX, y2 + 1, axisX, y2 + height - 1);
			}
		}
		if (!showInfo && !showGrids)
			return;
		// Entering labels for vertical axis;

		// how much increment
		double step = (maxY - minY) / 10;

		// Both branches pick the power of ten at or below a tenth of the range. For example, range
		// 7 gives step 0.7, log10 of about -0.15, floored to -1, so size is 0.1.
		double size = step > 0.1 ? Math.pow(10, (int) Math.floor(Math.log10(step)))
						: Math.pow(10, (int) Math.floor(Math.log10(step)));
		
		// convert it back to pixels
		step = 0;
		// Grows the step by whole units of size until neighbouring labels are at least
		// verticalTicksGap pixels apart. For example, h = 200, range 7 and gap 25 need step ≥
		// 0.875, so step reaches about 0.9.
		while (step * h / (maxY - minY) < verticalTicksGap)
			step += size;
		
		// Labels start at the largest multiple of step not above maxY and walk down while they
		// stay above minY.
		double value = Math.floor(maxY / step);
		
		nSFY = MathUtils.findNumSigFigures(value) + 1;
		value *= step;

		int j = 1;
		int i = 0;
		int vgap = 0;
		float factor = RenderUtilities.PIXEL_SCALE_FACTOR;
		int tickSpan = (int) (10 * factor);
		// When the y axis is in the right half, the alignment code passed to drawSmallString
		// changes and the label offset drops to 0.
		if (axisX > width / 2) {
			tickSpan = 0;
			i = 2;
		}
		// Pixel distance between major grid lines; minor lines sit half of it away.
		double incr = step / (maxY - minY) * h;
		while (value > minY) {
			// shadow
			double y3 = (value - minY) / (maxY - minY) * h;
			if (showGrids) {
				lightShadow[3] = 0.6f;
				gl.glColor4fv(lightShadow, 0);
				RenderUtilities.drawLine(gl, x2 + 1, y2 + height - y3, x2 + width - 1, y2 + height - y3);
				
				lightShadow[3] = 0.2f;
				gl.glColor4fv(lightShadow, 0);
				if (y3 - incr / 2 > y2) {
					RenderUtilities.drawLine(gl, x2 + 1, y2 + height - (y3 - incr / 2), x2 + width - 1,
							y2 + height - (y3 - incr / 2));
				}
				if (y3 + incr > h & y3 + incr / 2 < h) {
					RenderUtilities.drawLine(gl, x2 + 1, y2 + height - (y3 + incr / 2), x2 + width - 1,
							y2 + height - (y3 + incr / 2));
				}
			}
			// The grid line is already drawn, but tick and label are skipped within half a gap of
			// the x axis so they don't collide with its labels.
			if (Math.abs(y3 - axisY) < verticalTicksGap / 2) {
				value -= step;
				continue;
			}
			if (showInfo && showAxis) {
				gl.glColor3fv(axisColor, 0);
				RenderUtilities.drawLine(gl, axisX - 3 * factor, y2 + height - y3, axisX + 3 * factor, y2
						+ height - y3);
				RenderUtilities.drawSmallString(gl, MathUtils.roundOffToSigFigures(value, nSFY) + " "
						+ yUnit, (int) (axisX + tickSpan), (int) (y2 + height - (y3 + vgap)), i, j, axisColor, null);
			}
			value -= step;
		}

		// how much increment
		step = (maxX - minX) / 10;
		size = step > 0.1 ? Math.pow(10, (int) Math.floor(Math.log10(step))) : Math
				.pow(10, (int) Math.floor(Math.log10(step)));
		// convert it back to pixels
		step = 0;
		while (step * w / (maxX - minX) < horizontalTicksGap)
			step += size;

		// The x labels mirror the y logic but start at the smallest multiple of step not below
		// minX and walk up.
		value = Math.ceil(minX / step);
		nSFX = MathUtils.findNumSigFigures(value) + 1;
		value *= step;
		i = 1;
		j = 2;
		tickSpan = (int) (6 * factor);
		// When the x axis is in the upper half of the widget, labels move to the other side of it.
		if (axisY > height / 2) {
			tickSpan = (int) (-6 * factor);
			j = 0;
		}
		incr = step / (maxX - minX) * w;
		while (value < maxX) {
			double x3 = (value - minX) / (maxX - minX) * w;
			if (showGrids) {
				lightShadow[3] = 0.6f;
				gl.glColor4fv(lightShadow, 0);
				RenderUtilities.drawLine(gl, x3, y2 + 1, x3, y2 + height - 1);
				
				lightShadow[3] = 0.2f;
				gl.glColor4fv(lightShadow, 0);
				if (x3 - incr / 2 > x2) {
					RenderUtilities.drawLine(gl, x3 - incr / 2, y2 + 1, x3 - incr / 2, y2 + height - 1);
				}
				if (x3 + incr > w && x3 + incr / 2 < w) {
					RenderUtilities.drawLine(gl, x3 + incr / 2, y2 + 1, x3 + incr / 2, y2 + height - 1);
				}
			}
			if (Math.abs(x3 - axisX) < horizontalTicksGap / 2) {
				value += step;
				continue;
			}
			if (showInfo && showAxis) {
				gl.glColor3fv(axisColor, 0);
				RenderUtilities.drawLine(gl, x3, y2 + height - (axisY - 3 * factor), x3, y2 + height - (axisY + 3 * factor));
				RenderUtilities.drawSmallString(gl, MathUtils.roundOffToSigFigures(value, nSFX) + " "
						+ xUnit, (int) (x3), (int) (y2 + height - (axisY + tickSpan + 12 * factor)), i, j, axisColor, null);
			}
			value += step;
		}
		// Axis lines are drawn last so they sit on top of the grid lines.
		if (showAxis) {
			gl.glColor3fv(axisColor, 0);
			if (minY < 0 && maxY > 0) {
				RenderUtilities.drawLine(gl, x2 + 1, y2 + height - axisY, x2 + width - 1, y2 + height - axisY);
			}
			if (minX < 0 && maxX > 0) {
				RenderUtilities.drawLine(gl, axisX, y2 + 1, axisX, y2 + height - 1);
			}
		}
	}

	/**
	 * draws zoom slider
	 */
	private void drawZoomSlider(GL2 gl) {
		// The slider is a triangle narrowing downward from slider_y, with the dot mapped linearly
		// from sliderValue -100..100 to the top..bottom; 0 sits halfway.
		double x = slider_x;
		double y = slider_y;

		if (sliderDragging)
			gl.glColor4fv(axisColor, 0);
		else
			gl.glColor4f(axisColor[0], axisColor[1], axisColor[2], 0.5f);
		// plus sign
		RenderUtilities.drawLine(gl, x + slider_width / 2 - 4, y - 6, x + slider_width / 2 + 4, y - 6);
		RenderUtilities.drawLine(gl, x + slider_width / 2, y - 2, x + slider_width / 2, y - 10);
		RenderUtilities.fillTriangle(gl, x, y, x + slider_width, y, x + slider_width / 2,
				y + slider_height);
		RenderUtilities.drawTriangle(gl, x, y, x + slider_width, y, x + slider_width / 2, y
				+ slider_height);
		RenderUtilities.fillCircleFromCenter(gl, sliderDotSize, x + slider_width / 2,
				y + slider_height * (sliderValue + 100) / 200);
		RenderUtilities.drawCircleFromCenter(gl, sliderDotSize, x + slider_width / 2, y
				+ slider_height * (sliderValue + 100) / 200, false, false);
		// minus sign
		RenderUtilities.drawLine(gl, x + slider_width / 2 - 4, y + slider_height + 4, x
				+ slider_width / 2 + 4, y + slider_height + 4);
	}

	/**
	 * Inverse of the slider mapping in updateTransform. For example, sliderValue 10 gives zoom
	 * 0.5, and -20 gives zoom 4.
	 */
	private void updateSlider() {
		zoom = Math.pow(2, -(double) sliderValue / 10);
		updateTransform();
	}

	@Override
	public  Dimension getPreferredSize() {
		return new Dimension(240, 200);
	}
	/**
	 * Recomputes the visible bounds for the new size and raises revalidate so expressions are
	 * resampled to the new width.
	 */
	@Override
	public void setBounds(Rectangle b) {
		super.setBounds(b);
		// resize
		updateTransform();
	}

	/**
	 * reCreate is handled before revalidate because it clears everything and reparses. The copy of
	 * expr is needed since clearAll nulls the field.
	 */
	public void render(GL2 gl) {
		gl.glEnable(GL2.GL_LINE_SMOOTH);
		if (reCreate){
			String expr = this.expr; 
			clearAll();
			setExpression(expr, false);
			reCreate = false;
		}else if (revalidate) {
			createGraph();
			revalidate = false;
		}
		
		if (showAxis || showGrids)
			drawAxes(gl);
		gl.glPushMatrix();
		// Puts world (0,0) at the widget centre shifted by the pixel offset; the negative y scale
		// makes world y grow upward.
		gl.glTranslated(-offset.x + getWidth() / 2, offset.y + getHeight() / 2, 0);
		gl.glScaled(scale, -scale, 1);
		// Catching here keeps glPopMatrix paired with the push even if drawing a series throws,
		// and the overlays are still drawn.
		try{
			drawGraph(gl);
		}catch(Exception exc){}
		gl.glPopMatrix();
		drawMouseInfo(gl);

		if (allowZoomAndPanning)
			drawZoomSlider(gl);

		gl.glDisable(GL2.GL_LINE_SMOOTH);
		
	}
	/**
	 * Same pipeline as render, after the base widget has painted itself.
	 */
	@Override
	public void paint(GLPainter painter) {
		GL2 gl = painter.gl;
		super.paint(painter);
		
		gl.glEnable(GL2.GL_LINE_SMOOTH);
		if (reCreate){
			String expr = this.expr; 
			clearAll();
			setExpression(expr, false);
			reCreate = false;
		}else if (revalidate) {
			createGraph();
			revalidate = false;
		}
		
		if (showAxis || showGrids)
			drawAxes(gl);
		gl.glPushMatrix();
		gl.glTranslated(-offset.x + getWidth() / 2, offset.y + getHeight() / 2, 0);
		gl.glScaled(scale, -scale, 1);
		try{
			drawGraph(gl);
		}catch(Exception exc){}
		gl.glPopMatrix();
		drawMouseInfo(gl);

		if (allowZoomAndPanning)
			drawZoomSlider(gl);

		gl.glDisable(GL2.GL_LINE_SMOOTH);
	}

	@Override
	public void update(float deltaTime, boolean animate){
		super.update(deltaTime, animate);
		// While animating, resamples every frame, so expressions that read global variables follow
		// their changes.
		if (animate) revalidate = true;
	}
	/**
	 * Pinch scale above 1 zooms in and below 1 zooms out, then the pan amount is added in pixels.
	 * It returns false even after handling the gesture.
	 */
	@Override
	public boolean handleGesture(GestureEvent e) {
		if (!allowZoomAndPanning)
			return false;
		switch (e.type) {
		case PINCH_AND_PAN:
			// pan
			if (e.scale > 1)
				zoomIn();
			else if (e.scale < 1)
				zoomOut();
			offset.add(e.dx, e.dy);
			updateTransform();
			break;
		default:
			break;
		}
		return false;
	}
	
	@Override
	public boolean handleMouseWheel(int mouseX, int mouseY, int scrollValue) {
		if (!allowZoomAndPanning)
			return false;
		if (scrollValue > 0)
			zoomIn();
		else if (scrollValue < 0)
			zoomOut();
		return true;
	}
	/**
	 * Example: width 200, height 100, zoom 1, base 100 and offset (50, 0) give scale 100, x from
	 * -0.5 to 1.5, y from -0.5 to 0.5, and dx 0.01.
	 */
	private void updateTransform() {
		scale = zoom * METER_TO_PIXEL;
		dx = 1 / scale;
		double width = getWidth(), height = getHeight();
		minX = (-width / 2 + offset.x) / scale;
		maxX = (width / 2 + offset.x) / scale;
		minY = (-height / 2 + offset.y) / scale;
		maxY = (height / 2 + offset.y) / scale;
		// The cast truncates toward zero. One zoomIn (1.05) gives -10 × log2(1.05) ≈ -0.7, which
		// becomes 0, so small zoom steps don't move the slider dot.
		sliderValue = (int) (-10 * Math.log(zoom) / Math.log(2));
		revalidate = true;
		// Resets the legend row height; drawMouseInfo raises it again from the font on the next
		// paint.
		block = (int) (16 * RenderUtilities.PIXEL_SCALE_FACTOR);
	}
	/**
	 * Arrow keys pan by 5 pixels, or 1 with shift. Right subtracts from offset.x, so content moves
	 * right on screen. Page Up and Page Down zoom. It returns true for every key.
	 */
	@Override
	public boolean handleKeyEvent(int keyChar, int keyCode, int keyAction, boolean shift, boolean ctrl, int mod) {
		if (keyAction == KeyEvent.KEY_PRESSED && (keyCode == KeyEvent.VK_RIGHT || keyCode == KeyEvent.VK_LEFT 
				|| keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_DOWN)){
			double x = 0, y = 0;
			double delta = shift ? 1 : 5;
			if (keyCode == KeyEvent.VK_RIGHT || keyCode == KeyEvent.VK_LEFT)
				x = keyCode == KeyEvent.VK_RIGHT ? delta
					: -delta;
			if (keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_DOWN)
				y = keyCode == KeyEvent.VK_UP ? delta : -delta;
			offset.add(-x, y);
			updateTransform();
		}else if (keyAction == KeyEvent.KEY_PRESSED && keyCode == KeyEvent.VK_PAGE_UP){
			zoomIn();
			
		}else if (keyAction == KeyEvent.KEY_PRESSED && keyCode == KeyEvent.VK_PAGE_DOWN){
			zoomOut();
			
		}
		return true;
	}
	@Override
	public boolean handleMouseEvent(int x, int y, int clickCount, int type, int button,
			boolean shift, boolean ctrl, boolean alt) {
		if (type ==  MouseEvent.MOUSE_EXITED) {
			mousePt = null;
			return true;
		}

		// A double click restores zoom 1, the base scale and a centred view; any click ends slider
		// dragging.
		if (type == MouseEvent.MOUSE_CLICKED && allowZoomAndPanning){
			sliderDragging = false;
			if (clickCount > 1) {
				this.zoom = 1;
				this.scale = METER_TO_PIXEL;
				offset.set(0, 0);
				updateTransform();
			}
		} else {
			if (type == MouseEvent.MOUSE_PRESSED){
				if (showLegends && processCheck(x, y))
					return true;
				
				mousePt = new Vector2(x, y);
				if (allowZoomAndPanning){
					// check if click took place within zoom slider
					if (x > slider_x - 5 && x < slider_x + slider_width + 8
							&& y > slider_y - 3
							&& y < slider_y + slider_height + 4) {
						// Maps the press position on the slider to a value. For example, with
						// slider_height 70 and slider_y 16, a press at y = 51 gives 35 × 200 / 70
						// - 100 = 0.
						int value = MathUtils
								.clamp(
										(int) ((y - slider_y) * 200 / slider_height) - 100,
										-100, 100);
						if (sliderValue != value) {
							sliderValue = value;
							updateSlider();
						}
						sliderDragging = true;
					}
				}
				return true;
			}
		
			if (type == MouseEvent.MOUSE_DRAGGED && allowZoomAndPanning){
				if (mousePt == null) mousePt = new Vector2(x, y);
				if (sliderDragging) {
					// mousePt is refreshed at the end of every event, so the delta is the movement
					// since the last event; each pixel moves the slider one unit.
					int y2 = (int) (y - mousePt.y);
					int value = MathUtils.clamp(sliderValue + y2,
							-100, 100);
					if (sliderValue != value) {
						sliderValue = value;
						updateSlider();
					}
				} else {
					// Pans by the pixel movement since the last event. y is added unnegated
					// because offset.y points up while pointer y points down.
					double x2 = x - mousePt.x;
					double y2 = y - mousePt.y;
					offset.add(-x2, y2);
					updateTransform();
				}
			} else if (type == MouseEvent.MOUSE_RELEASED){
				sliderDragging = false;
			}
		}
		// The hover band spans the rightmost 2 × block pixels and one row per series from the top.
		hoverMode = false;
		if (showLegends && x > getWidth() - 2 * block && x < getWidth()
			 && y > 0 && y < series.size() * block)
			hoverMode = true;
		mousePt = new Vector2(x, y);
		return true;
	}
	@Override
	public String getBeanClassName(){
		return "org.dornenor.simphy.gui.PlotterBean";
	}
	/**
	 * Deferred: parsing waits for the next paint through reCreate.
	 */
	@Override
	public void setText(String s) {
		setExpression(s, true);
	}
	/**
	 * updateTransform runs first so dx and the bounds match the current view. Its revalidate flag
	 * is cleared at the end because the resampling has just been done.
	 */
	private void createGraph() {
		if (series.size() == 0) return;
		updateTransform();
		for (int i = 0; i < series.size(); i++){
			PlotSeries ps = series.get(i);
			ps.sampleFunction(minX, maxX);
		}
		revalidate  = false;
	}
	
}

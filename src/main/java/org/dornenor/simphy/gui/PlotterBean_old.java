/*
 * Plots one or more exp4j formulas in x, given as one ';'-separated text, as line graphs inside an
 * OpenGL widget with pannable, zoomable axes, a legend with visibility check-boxes and a zoom
 * slider. Text set through setText is parsed lazily: the next paint() turns it into one Series per
 * valid piece, and createGraph samples each series at one point per pixel across the visible x
 * range. The visible range (minX..maxX, minY..maxY) is derived in updateTransform from the widget
 * size, pan offset and zoom, and each call there sets revalidate so the next paint resamples.
 * Axes, legend, mouse readout and slider are drawn in pixel coordinates, the curves in world
 * coordinates under a y-flipped transform.
 */
package org.dornenor.simphy.gui;

import com.jogamp.opengl.GL2;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;
import net.objecthunter.exp4j.function.Function;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.AppSettings;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gfx.Image;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.utilities.ColorUtilities;
import org.dornenor.simphy.utilities.MathUtils;

/**
 * Each series is stored in a list in insertion order, so a series id is simply its list index.
 */
public class PlotterBean_old extends Gui.Widget {
	/**
	 * Stores a valid expression to recreate the parser.
	 */
	String expr;
	/**
	 * Stored error message when the expr was not parsed as expected.
	 */
	String parseErrorMessage = null;
	/**
	 * Flag to check whether the expression is valid.
	 */
	boolean isValidExpr = true;
	
	/**
	 * Parser object to evaluate successfully parsed expression.
	 */
	protected Expression parser = null;
	
	/**
	 * Set by updateTransform and update(); the next paint() resamples every series through
	 * createGraph and clears it.
	 */
	boolean revalidate = false;
	/**
	 * Set by a lazy setExpression; the next paint() removes all series and rebuilds them from
	 * expr. While true it also bypasses setExpression's same-text early return.
	 */
	boolean reCreate = false;
	
	/**
	 * Cached reference to colors
	 */
	private float[] axisColor = new float[] { 0.58f, 0.68f, 0.62f, 1f };
	/**
	 * hoverColor and lightShadow are blends of backColor with white and then a dark grey;
	 * setColors recomputes all four from the widget's theme, and drawAxes overwrites lightShadow's
	 * alpha in place.
	 */
	private float[] backColor = new float[] { 0.06f, 0.11f, 0.12f, 0.7f };
	protected float[] hoverColor = ColorUtilities.blendComponents(backColor, new float[] { 1f, 1f, 1f, 1f }, 0.7f);
	protected float[] lightShadow = ColorUtilities.blendComponents(hoverColor, new float[] { 0.2f, 0.2f, 0.2f, 0.3f }, 0.6f);
	
	/**
	 * Container for the data series data.
	 */
	private List<Series> series;
	
	/**
	 * In the shown code its only effect is in setDataPointLimit, where lowering it clears every
	 * series' points.
	 */
	private int dataPointLimit;
	
	/**
	 * spacing for ticks in pixels
	 */
	private int verticalTicksGap = 25;
	/**
	 * Minimum pixel spacing between x ticks; labels within half of it of the y axis are
	 * suppressed.
	 */
	private int horizontalTicksGap = 50;
	private boolean showInfo = true;
	private boolean showGrids = true;
	
	/**
	 * Visible data range in world units, set by updateTransform from size, offset and scale and
	 * read by createGraph, drawAxes and the mouse readout.
	 */
	public double maxY;
	public double minY;
	public double maxX;
	public double minX;
	
	/**
	 * Sample spacing in x, equal to the width of one pixel in world units.
	 */
	double dx = 0.1;
	
	private boolean showLegends = true;
	/**
	 * This set to the current mouse position in the plotter area
	 */
	private Vector2 mousePt = null;
	/**
	 * Height of a legend row in pixels.
	 */
	private int rowHeight = 16;
	/**
	 * Size of the small selection check-box for each series in the legend 
	 */
	private int checkSize = 10;
	
	/**
	 * Significant figures worked out by drawAxes for tick labels; the mouse readout uses one more.
	 */
	int nSFY = 2;
	int nSFX = 2;
	
	/**
	 * Slider geometry in pixels; sliderX and sliderY are the top-left corner of its triangle.
	 */
	private final double sliderWidth = 5;
	private final double sliderHeight = 60;
	private final double sliderDotSize = 4;
	private boolean sliderDragging = false;
	/**
	 * Used for zoom control.
	 */
	private int sliderValue = 0;
	private double sliderX = sliderWidth;
	private double sliderY = 16;
	/**
	 * True while the pointer is over the legend column; legend entries are then drawn opaque
	 * instead of at alpha 0.4.
	 */
	private boolean hoverMode = false;
	
	/**
	 * The grapher instance for this Component.
	 */
	public Calculator grapher;
	
	/**
	 * Pan offset of the view from the centre of the drawing area, in pixels.
	 */
	Vector2 offset = new Vector2();
	/**
	 * Current zoom factor
	 */
	double zoom = 1;
	/**
	 * Current scale factor (pixels per meter)
	 */
	double scale;
	/**
	 * Pixels per world unit at zoom 1.
	 */
	final double METER_TO_PIXEL = 50.0;
	
	/**
	 * Evaluates the expression for given x and returns the value as double.
	 * @param x
	 * @return NaN if there is no valid parser or the evaluation fails.
	 */
	protected double evaluateValue(double x) {
		// Variables are pushed in on every call because the Expression keeps the last values set,
		// so a change in GuiManager.globalVariables shows up in the next evaluation; any exception
		// during evaluation yields NaN.
		if(parser != null && isValidExpr) {
			parser.setVariable("x", x);
			for(String varName: GuiManager.globalVariables.keySet()) {
				parser.setVariable(varName, GuiManager.globalVariables.get(varName));
			}
			try {
				return parser.evaluate();
			} catch(Exception e) {
				return Double.NaN;
			}
		}
		return Double.NaN;
	}
	
	public void setExpression(String expr, boolean lazy) {
		// The raw text is stored untrimmed; paint() later calls back here with lazy false while
		// reCreate is still true.
		if(lazy) { //stores the expr till next paint(), uses it to create parser.
			this.expr = expr;
			reCreate = true;
			return;
		}
		if(expr == null) return;
		
		//clear the previous parse state
		parseErrorMessage = null;
		isValidExpr = true;
		parser = null;
		String cleanExpr = expr.trim();
		if(cleanExpr.isEmpty()) return; 
		// Skips rework when the same text comes in again, unless reCreate is set, as when paint()
		// replays a lazily stored expression after removing all series.
		if(cleanExpr.equals(this.expr) && !reCreate) return;
		this.expr = cleanExpr;
		
		// Each piece becomes its own series labelled with its untrimmed text, e.g. "sin(x); x^2"
		// yields labels "sin(x)" and " x^2". Blank pieces and ones that fail to build or validate
		// add nothing; isValidExpr ends up reflecting the last piece and this.parser keeps the
		// last piece that validated.
		for(String smallExp: this.expr.split(";")) {
			if(smallExp != null) {
				this.isValidExpr = true;
				// validate(false) checks the structure without requiring the variables to have
				// values yet.
				Expression parser = smallExp.trim().isEmpty() ? null : this.createParser(smallExp);
				if(parser == null) { 
					this.isValidExpr = false;
				} else if(parser.validate(false).isValid()) {
					this.parser = parser;
				} else {
					this.isValidExpr = false;
				}
			}
			/*
			 * Trial evaluation at x = 0.
			 */
			if(this.isValidExpr) {
				this.evaluateValue(0);
			}
			if(this.isValidExpr && this.isValidExpr) {
				setColors();
				Color bg = Gui.getColor(this.component, "background");
				// A background whose HSV value component is 40 or more gets randomShadedColor; a
				// darker one, or no background color, gets randomPaletteColor.
				addSeries(bg != null && !(bg.toHsv()[2] < 40) ? AppSettings.randomShadedColor(): AppSettings.randomPaletteColor(),
						smallExp, this.parser);
				// createGraph resamples every series, so with n pieces the first series is sampled
				// n times.
				createGraph();
			}
		}
	}
	
	public String getExpr() {
		return this.expr;
	}
	
	protected Expression createParser(String expr) {
		// min and max are registered as two-argument functions usable inside formulas.
		Function min = new Function("min", 2) {
			@Override
			public double apply(double... args) {
				return Math.min(args[0], args[1]);
			}
		};
		Function max = new Function("max", 2) {
			@Override
			public double apply(double... args) {
				return Math.max(args[0], args[1]);
			}
		};
		ExpressionBuilder builder = new ExpressionBuilder(expr).functions(min, max);
		// exp4j needs variable names declared before build(), so x and every global name present
		// at this moment are declared.
		builder.variables("x");
		for(String globalName: GuiManager.globalVariables.keySet()) {
			builder.variable(globalName);
		}
		Expression expression = null;
		try {
			expression = builder.build();
		} catch(Exception e) {
			// On a build failure the message is kept and null is returned, which setExpression
			// treats as an invalid piece.
			this.parseErrorMessage = e.getMessage();
			if(SimphyFrame.debugMode)
				System.out.println("parsing error in expr: "+expr+" "+e.getMessage());
		}
		return expression;
	}
	
	public PlotterBean_old() {
		this.series = new ArrayList<Series>();
		// dataPointLimit starts at 0, so this first call never triggers reset().
		this.setDataPointLimit(3000);
		// Uses the current size; setBounds recomputes the range once the widget is laid out.
		this.updateTransform();
	}

	private void setColors() {
		Color bgC = Gui.getColor(component, "background");
		Color fgC = Gui.getColor(component, "foreground");
		axisColor = fgC == null ? new float[]{0.58f, 0.68f, 0.62f, 1f} : fgC.toFloatArray();
		backColor = bgC == null ? new float[] {0.06f, 0.11f, 0.12f, 0.7f} : bgC.toFloatArray();
		hoverColor = ColorUtilities.blendComponents(backColor, new float[] { 1f, 1f, 1f, 1f }, 0.7f);
		lightShadow = ColorUtilities.blendComponents(hoverColor, new float[] { 0.2f, 0.2f, 0.2f, 0.3f }, 0.6f);
	}
	
	public void setDataPointLimit(int dataPointLimit) {
		// Only a lower limit clears points; raising it keeps them.
		if(dataPointLimit < this.dataPointLimit) { //to simplify adjustment, reset data
			this.reset();
		}
		this.dataPointLimit = dataPointLimit;
	}
	
	public int addSeries(Color color, String label, Expression expression) {
		// The id stays valid until removeAllSeries empties the list; getSeries returns null past
		// the end, but addDataPoint and setUnits do no range check.
		int id = series.size();
		Series nseries = new Series(color, label, expression);
		series.add(nseries);
		return id;
	}
	
	public Series getSeries(int id) {
		if(id >= series.size()) return null;
		return series.get(id);
	}
	
	public void addDataPoint(double x, int seriesId) {
		// NaN x values are dropped here; NaN y values are dropped inside Series.addPoint.
		if(Double.isNaN(x)) return;
		series.get(seriesId).addPoint(x);
	}
	
	public void reset() {
		int size = series.size();
		for(int i = 0; i < size; i++) {
			series.get(i).clear();
		}
		// Also sets revalidate, so the cleared series are resampled on the next paint.
		this.updateTransform();
	}
	
	public void resetSeries(int seriesId) {
		int size = series.size();
		if(seriesId < 0 || seriesId >= size) return;
		series.get(seriesId).clear();
	}
	
	public void setSeriesVisible(int seriesId, boolean visible) {
		int size = series.size();
		if(seriesId < 0 || seriesId >= size) return;
		series.get(seriesId).setVisible(visible);
	}
	
	public void removeAllSeries() {
		series.clear();
	}

	public void setUnits(String xUnit, String yUnit, int seriesId) {
		series.get(seriesId).setUnits3(xUnit, yUnit);
	}
	
	private void calculateMinMaxValue() {
		maxX = -Double.MAX_VALUE;
		minX = Double.MAX_VALUE;
		maxY = -Double.MAX_VALUE;
		minY = Double.MAX_VALUE;
		
		// Takes the union of every series' padded range, overwriting the view range from
		// updateTransform; with no series the values stay at ±MAX_VALUE, which drawAxes treats as
		// nothing to draw.
		int i = 0;
		for(; i < series.size(); i++) {
			series.get(i).padRange();
			if(series.get(i).minY < minY) minY = series.get(i).minY;
			if(series.get(i).minX < minX) minX = series.get(i).minX;
			if(series.get(i).maxY > maxY) maxY = series.get(i).maxY;
			if(series.get(i).maxX > maxX) maxX = series.get(i).maxX;
		}
	}
	
	protected void drawGraph(GL2 gl) {
		double w = getWidth(), h = getHeight();
		// Theme colors are refreshed here each frame; drawAxes, which paint runs earlier, uses the
		// arrays from the previous refresh.
		setColors();
		if(series.isEmpty()) return;
		if(w < 2 || h < 2) return;
		
		int i = 0, size = series.size();
		// Drawn in reverse so series 0 ends up on top; vertices are in world units under the
		// transform paint() has set.
		for(i = size-1; i >= 0; i--) {
			Series s = series.get(i);
			// min > max means the series has no points since its last clear(); a series with fewer
			// than two points is skipped.
			if(!s.isVisible() || s.points.size() < 2 || s.minY > s.maxY || s.minX > s.maxX) continue;
			gl.glColor4fv(s.color.toFloatArray(), 0);
			// setLineWidth returns the previous width, which is restored after the strip.
			float f = RenderUtilities.setLineWidth(gl, 2f);
			gl.glBegin(GL2.GL_LINE_STRIP);
			for(Series.DataPoint dp: s.points) {
				gl.glVertex2d(dp.x, dp.y);
			}
			gl.glEnd();
			RenderUtilities.setLineWidth(gl, f);
		}
	}
	
	private void drawCheckBox(GL2 gl, int x, int y, boolean checked) {
		// y arrives as the row's bottom line, (i+1)*rowHeight; with rowHeight 16 and checkSize 10,
		// row 0's box spans y 3 to 13.
		y = y-rowHeight/2-checkSize/2;	//translate to top-left
		RenderUtilities.drawRectangle(gl, x, y, checkSize, checkSize);
		if(!checked) return;
		// The filled mark is inset by 3 px on each side of the box.
		RenderUtilities.fillRectangleFromTopLeft(gl, x+3, y+checkSize-3, checkSize-6, checkSize-6);
	}
	
	/**
	 * Hit-tests a press against the legend check-boxes and toggles the hit series; true lets
	 * handleMouseEvent consume it. With rowHeight 16 and checkSize 10, row i accepts y from 16i+3
	 * to 16i+13, the span drawCheckBox uses, and x between w-16 and w-6.
	 */
	private boolean processCheck(int x, int y) {
		y = y-(rowHeight/2-checkSize/2);	//make it comparable with top-left
		int w = getWidth();
		if(x > w-rowHeight && x < w-rowHeight+checkSize) {
			for(int i = series.size()-1; i >= 0; i--) {
				if(y >= i*rowHeight && y <= i*rowHeight+checkSize) {
					series.get(i).setVisible(!series.get(i).visible);
					return true;
				}
			}
			return false;
		}
		return false;
	}
	
	private void drawMouseInfo(GL2 gl) {
		int w = getWidth(), h = getHeight();
		int i = 0, size = series.size();
		// Hidden series still get a legend row and check-box, so they can be switched back on.
		for(i = size-1; i >= 0; i--) {
			Series s = series.get(i);
			// Only series with points and a label get a legend row; rows keep their
			// index, so skipped series leave gaps.
			if(!(s.minY > s.maxY) && !(s.minX > s.maxX) && showLegends && s.label != null && !s.label.isEmpty()) {
				Color c = hoverMode ? s.color : new Color(s.color.r, s.color.g, s.color.b, 0.4f);
				gl.glColor4f(c.r, c.g, c.b, c.a);
				
				double period = s.period;
				String label = s.label;
				// A positive period is appended only for series whose x unit is "s".
				if(period > 0 && s.xUnit.equals("s")) {
					label += " [T="+MathUtils.roundOffToPreferredSigFigures(period)+" "+s.xUnit+"]";
				}
				// rowHeight follows the font each frame; processCheck and the hover test reuse
				// this value.
				rowHeight = RenderUtilities.smallTextRenderer.getFontMetrics().getHeight()+3;
				Rectangle2D bounds = RenderUtilities.smallTextRenderer.getTextRenderer().getBounds(label);
				int yOff = (int)(bounds.getHeight()+5);
				// The label sits left of the check-box column, its width plus 3 px plus one row
				// height from the right edge; a short line in the series color runs from 10 to 2
				// px left of it.
				int xOff = w-(int)(bounds.getWidth()+3)-rowHeight;
				int y = i*rowHeight+rowHeight;
				RenderUtilities.drawLine(gl, xOff-10, y-yOff/2, xOff-2, y-yOff/2);
				RenderUtilities.smallTextRenderer.getTextRenderer().setColor(c.r, c.g, c.b, c.a);
				RenderUtilities.drawSmallString(gl, label, xOff, y, 0, 1, null, null);
				drawCheckBox(gl, w-rowHeight, y, s.visible);
			}
		}
		if(mousePt == null || series.size() == 0) return;
		
		double xShift = 0;
		double yShift = 0;
		// Maps the mouse pixel back to data units with y flipped; e.g. width 240, minX -2.4, maxX
		// 2.4 and mouse x 180 give -2.4 + 180·4.8/240 = 1.2.
		double x = this.minX + (mousePt.x-xShift)*(this.maxX-this.minX)/w;
		double y = this.minY + (h-mousePt.y+yShift)*(this.maxY-this.minY)/h;
		x = MathUtils.roundOffToSigFigures(x, nSFX+1);
		y = MathUtils.roundOffToSigFigures(y, nSFY+1);
		Vector2 pt = new Vector2(x, y);
		
		gl.glColor4fv(axisColor, 0);
		RenderUtilities.drawPoint(gl, mousePt.x, mousePt.y);
		// Units for the readout come from the first series only.
		String point = MathUtils.toPointNotation(pt, series.get(0).xUnit, series.get(0).yUnit, false);
		Rectangle2D bounds = RenderUtilities.smallTextRenderer.getTextRenderer().getBounds(point);
		// A box in the background color sits behind the text so it stays readable over curves and
		// grid.
		gl.glColor4fv(backColor, 0);
		RenderUtilities.drawFilledRectangle(gl, mousePt.x, mousePt.y-bounds.getHeight(), 
				bounds.getWidth(), bounds.getHeight()+2);
		RenderUtilities.drawSmallString(gl, point, (int)mousePt.x, (int)mousePt.y-2, 0, 2, axisColor, null);
	}
	
	private void drawAxes(GL2 gl) {
		// An empty or inverted range draws nothing.
		if(minY >= maxY || minX >= maxX) return;
		double w = getWidth();
		double h = getHeight();
		
		double cwd = w;
		double cht = h;
		double left = 0;
		double bottom = 0;
		//pixel positions of x = 0 and y = 0, left at the edge when not in view
		double midX = left; 
		double midY = bottom;
			if(minY < 0 && maxY > 0) {
				midY = bottom + cht * (0-minY) / (maxY-minY);
			} 
			if(minX < 0 && maxX > 0) {
				midX = left + cwd * (0-minX) / (maxX-minX);
			}
			if(!showInfo && !showGrids) return;
			// unit is the power of ten at or below a tenth of the range, and step grows from 0 in
			// multiples of unit until neighbouring ticks are at least verticalTicksGap pixels
			// apart. Example: height 240 and range -2.4..2.4 give unit 0.1 and step 0.5, since
			// 0.5·240/4.8 reaches 25.
			double unit = (maxY-minY)/10.0;
			if (unit > 0.1)
				unit = Math.floor(Math.log10(unit));
			else
            unit = Math.floor(Math.log10(unit));

			unit = Math.pow(1e1, (int) unit);
			//grow the tick step in multiples of unit until ticks are far enough apart
			double step;
			for(step = 0; step * cht/(maxY-minY) < verticalTicksGap; step += unit) {}
			
			// Ticks start at the largest multiple of step not above maxY and walk down; in the
			// example floor(2.4/0.5) = 4 gives a first tick at 2.0 and ticks down to -2.0.
			double firstTick = Math.floor(maxY/step);
			nSFY = MathUtils.findNumSigFigures(firstTick)+1;
			firstTick *= step;
			int justifX = 0, justifY = 1, rXOffset = 10;
			// When the y axis lies in the right half, labels change justification and drop their
			// 10 px offset so they stay inside the widget.
			if(midX > cwd/2) {
				rXOffset = 0;
				justifX = 2;
			}
			double yUnit = step/(maxY-minY)*cht;
			for(double tickY = firstTick; tickY > minY; tickY -= step) {
				double py = (tickY-minY)/(maxY-minY)*cht;
				if(showGrids) {
					// Alpha 0.6 for lines at ticks, 0.2 for the half-step lines between them.
					lightShadow[3] = 0.6f;
					gl.glColor4fv(lightShadow, 0);
					RenderUtilities.drawLine(gl, 1, h-py, w-1, h-py);
					
					lightShadow[3] = 0.2f;
					gl.glColor4fv(lightShadow, 0);
					if(py-yUnit/2 > bottom) {
						RenderUtilities.drawLine(gl, 1, h-(py-yUnit/2), w-1, h-(py-yUnit/2));
					}
					// The half-step line above a tick is drawn only for the topmost tick, when the
					// next full tick is off the top edge but its half-step still fits.
					if(py+yUnit > cht && py+yUnit/2 < cht) {
						RenderUtilities.drawLine(gl, 1, h-(py+yUnit/2), w-1, h-(py+yUnit/2));
					}
				}
				// Tick marks and labels within half a gap (integer 12 px) of the x axis are
				// skipped; their grid lines above are still drawn.
				if(Math.abs(py-midY) < verticalTicksGap/2) continue;
				if(showInfo) {
					gl.glColor3fv(axisColor, 0);
					RenderUtilities.drawLine(gl, midX-3, h-py, midX+3, h-py);
					RenderUtilities.drawSmallString(gl, MathUtils.roundOffToSigFigures(tickY, nSFY)+" ", 
							(int)(midX+rXOffset), (int)(h-py), justifX, justifY, axisColor, null);
				}
			}
			unit = (maxX-minX)/10.0;
			if (unit > 0.1)
                unit = Math.floor(Math.log10(unit));
			else
					unit = Math.floor(Math.log10(unit));

            unit = Math.pow(1e1, (int) unit);
			//grow the tick step in multiples of unit until ticks are far enough apart
			for(step = 0; step * cwd/(maxX-minX) < horizontalTicksGap; step += unit) {}
			// Same scheme for x with horizontalTicksGap, except ticks start at the smallest
			// multiple of step not below minX and walk up.
			firstTick = Math.ceil(minX/step);
			nSFX = MathUtils.findNumSigFigures(firstTick)+1;
			firstTick *= step;
			justifX = 1; justifY = 2;
			int rYOffset = 6;
			// When the x axis lies in the upper half, labels switch to the other vertical
			// justification and offset.
			if(midY > cht/2) {
				rYOffset = -6;
				justifY = 0;
			}
			double xUnit = step/(maxX-minX)*cwd;
			for(double tickX = firstTick; tickX < maxX; tickX += step) {
				double px = (tickX-minX)/(maxX-minX)*cwd;
				if(showGrids) {
					lightShadow[3] = 0.6f;
					gl.glColor4fv(lightShadow, 0);
					RenderUtilities.drawLine(gl, px, 1, px, h-1);
					
					lightShadow[3] = 0.2f;
					gl.glColor4fv(lightShadow, 0);
					if(px-xUnit/2 > left) {
						RenderUtilities.drawLine(gl, px-xUnit/2, 1, px-xUnit/2, h-1);
					}
					if(px+xUnit > cwd && px+xUnit/2 < cwd) {
						RenderUtilities.drawLine(gl, px+xUnit/2, 1, px+xUnit/2, h-1);
					}
				}
				if(Math.abs(px-midX) < horizontalTicksGap/2) continue;
				if(showInfo) {
					gl.glColor3fv(axisColor, 0);
					RenderUtilities.drawLine(gl, px, h-(midY-3), px, h-(midY+3));
					RenderUtilities.drawSmallString(gl, MathUtils.roundOffToSigFigures(tickX, nSFX)+" ", 
							(int)px, (int)(h-(midY+rYOffset+6)), justifX, justifY, axisColor, null);
				}
			}
			// Zero lines are drawn last so they sit over the grid.
			if(showInfo) {
				gl.glColor3fv(axisColor, 0);
				if(minY< 0 && maxY > 0) RenderUtilities.drawLine(gl, 1, h-(midY), w-1, h-(midY));
				if(minX < 0 && maxX > 0) RenderUtilities.drawLine(gl, (midX), 1, (midX), h-1);
			}
		return;
	}

	/**
	 * Draws, in pixel space, a plus mark above a 5×60 px triangle, a minus mark below it and a dot
	 * whose height maps sliderValue -50..50 onto the triangle's top..bottom, e.g. 0 puts it 30 px
	 * down; fully opaque only while dragged.
	 */
	private void drawZoomSlider(GL2 gl) {
		double x = sliderX, y = sliderY;
		if(sliderDragging) {
			gl.glColor4fv(axisColor, 0);
		} else {
			gl.glColor4f(axisColor[0], axisColor[1], axisColor[2], 0.5f);
		}
		RenderUtilities.drawLine(gl, x+sliderWidth/2-4, y-6, x+sliderWidth/2+4, y-6);
		RenderUtilities.drawLine(gl, x+sliderWidth/2, y-2, x+sliderWidth/2, y-10);
		RenderUtilities.fillTriangle(gl, x, y, x+sliderWidth, y, x+sliderWidth/2, y+sliderHeight);
		RenderUtilities.drawTriangle(gl, x, y, x+sliderWidth, y, x+sliderWidth/2, y+sliderHeight);
		RenderUtilities.fillCircleFromCenter(gl, sliderDotSize, x+sliderWidth/2, y+60*(sliderValue+50)/100.);
		RenderUtilities.drawCircleFromCenter(gl, sliderDotSize, x+sliderWidth/2, y+60*(sliderValue+50)/100., false, false);
		RenderUtilities.drawLine(gl, x+sliderWidth/2-4, y+sliderHeight+4, x+sliderWidth/2+4, y+sliderHeight+4);
	}
	
	private void updateSlider() {
		// zoom = 2^(-value/10), so -50 (top) gives 32×, +50 gives 1/32, and every 10 steps doubles
		// or halves it.
		this.zoom = Math.pow(2, -this.sliderValue/10.); 
		this.updateTransform();
	}

	public boolean isShowInfo() {
		return this.showInfo;
	}

	public void setShowInfo(boolean showInfo) {
		this.showInfo = showInfo;
	}

	public boolean isShowGrids() {
		return this.showGrids;
	}
	
	public void setShowGrids(boolean show) {
		this.showGrids = show;
	}

	public boolean isShowLegends() {
		return showLegends;
	}

	public void setShowLegends(boolean showLegends) {
		this.showLegends = showLegends;
	}
	
	@Override
	public Dimension getPreferredSize() {
		return new Dimension(240, 200);
	}
	
	@Override
	public void setBounds(Rectangle bounds) {
		super.setBounds(bounds);
		this.updateTransform();
	}
	
	@Override
	public void paint(GLPainter painter) {
		// A pending lazy expression takes priority: all series are removed and rebuilt, which also
		// samples them, so the revalidate branch is skipped this frame.
		if(this.reCreate) {
			this.removeAllSeries();
			this.setExpression(this.expr, false);
			this.reCreate = false;
		} else if(this.revalidate) {	//rebuild the entire system
			this.createGraph();
			this.revalidate = false;
		}
		GL2 gl = painter.gl;
		Image image = gui.getIcon(component, "bgimage");
        if(image != null) {
        	painter.drawTintedImage(image, 0, 0, Color.WHITE);
        }
		// Axes and grid go first so the curves are drawn over them.
		drawAxes(gl);
		
		gl.glEnable(GL2.GL_LINE_SMOOTH);
		gl.glEnable(GL2.GL_POLYGON_SMOOTH);
		gl.glPushMatrix();
		// Maps world (x, y) to pixel (x·scale − offset.x + w/2, h/2 + offset.y − y·scale), so minX
		// lands on the left edge and maxY on the top edge, matching updateTransform.
		gl.glTranslated(-this.offset.x+this.getWidth()/2, this.offset.y+this.getHeight()/2, 0);
		gl.glScaled(this.scale, -this.scale, 1);
		drawGraph(gl);
		gl.glPopMatrix();
// Legend, readout and slider are drawn after the pop, in pixel coordinates on top of the curves.
drawMouseInfo(gl);
		drawZoomSlider(gl);
		gl.glDisable(GL2.GL_LINE_SMOOTH);
		gl.glDisable(GL2.GL_POLYGON_SMOOTH);
	}
	
	@Override
	public void update(float timeStep, boolean parentChanged) {
		// A parent change only marks the graph for resampling on the next paint.
		if(parentChanged) this.revalidate = true;
	}
	
	@Override
	public boolean handleMouseWheel(int x, int y, int dWheel) {
		// Positive wheel steps zoom in, negative zoom out; zero is consumed without change.
		if(dWheel > 0) {
			this.zoomIn();
		} else if(dWheel < 0) {
			this.zoomOut();
		} else return true;
		return true;
	}
	
	public void zoomIn() {
		// 1.05 × 0.96 = 1.008, so one step in then one out leaves zoom slightly larger.
		this.zoom *= 1.05;
		this.updateTransform();
	}
	
	public void zoomOut() {
		this.zoom *= 0.96;
		this.updateTransform();
	}
	
	/**
	 * Recomputes the scale, the visible range and the slider position from zoom and offset.
	 */
	private void updateTransform() {
		// Example: zoom 1, a 240×200 widget and no pan give scale 50, x range -2.4..2.4, y range
		// -2..2 and dx 0.02, so createGraph takes about 240 samples per series.
		this.scale = this.zoom*METER_TO_PIXEL;
		this.dx = 1/this.scale;
		double w = this.getWidth(), h = this.getHeight();
		minX = (-w/2+this.offset.x) / this.scale;
		maxX = (w/2+this.offset.x) / this.scale;
		minY = (-h/2+this.offset.y) / this.scale;
		maxY = (h/2+this.offset.y) / this.scale;
		// Inverse of updateSlider's mapping, truncated to int and not clamped, so wheel zoom past
		// 32× puts it below -50.
		this.sliderValue = (int)(-10*Math.log(this.zoom)/Math.log(2));
		this.revalidate = true;
	}
	
	public void clearAll() {
		this.zoom = 1;
		this.expr = null;
		this.parser = null;
		this.offset.set(0, 0);
		this.updateTransform();
		// Cleared because all series are removed next and there is nothing left to sample.
		this.revalidate = false;
		this.removeAllSeries();
	}
	
	@Override
	public boolean handleMouseEvent(int x, int y, int clickCount, int ev, 
			int button, boolean down, boolean shift, boolean ctrl) {
		// Leaving the widget hides the coordinate readout.
		if(ev == MouseEvent.MOUSE_EXITED) {
			mousePt = null;
			return true;
		}
		if(ev == MouseEvent.MOUSE_CLICKED) {
			this.sliderDragging = false;
			// A double click restores zoom 1 and no pan.
			if(clickCount > 1) {
				this.zoom = 1; this.scale = METER_TO_PIXEL;
				this.offset.set(0, 0);
				this.updateTransform();
			} 
		} else if(ev == MouseEvent.MOUSE_PRESSED) {
			// Check-box presses are consumed first, without updating mousePt.
			if(processCheck(x, y)) return true;
			mousePt = new Vector2(x, y);
			// The hit area is padded a few pixels around the triangle and dot.
			if(x > sliderX-5 && x < sliderX+sliderWidth+sliderDotSize+4 && 
					y > sliderY-3 && y < sliderY+sliderHeight+4) {
				// The press sets the value directly: y 16 (top) gives -50, y 46 gives 0, y 76
				// gives +50.
				int tY = (int)((y-sliderY)*100/sliderHeight)-50;
				//between -50 and 50
				tY = MathUtils.clamp(tY, -50, 50);
				if(sliderValue != tY) {
					sliderValue = tY;
					updateSlider();
				}
				this.sliderDragging = true;
			}
			return true;
		} else if(ev == MouseEvent.MOUSE_DRAGGED) {
			if(mousePt == null) mousePt = new Vector2(x, y);
			if(sliderDragging) {
				// Each pixel of vertical movement since the last event changes the value by 1, so
				// the dot moves 0.6 px per pixel.
				int tY = (int)(y-mousePt.y);
				tY = sliderValue+tY;
				tY = MathUtils.clamp(tY, -50, 50);
				if(sliderValue != tY) {
					sliderValue = tY;
					updateSlider();
				}
			} else {
				// Otherwise the drag pans: offset moves against x and with y so the content
				// follows the cursor, and the next paint resamples the new range.
				double dx = x-mousePt.x;
				double dy = y-mousePt.y;
				offset.add(-dx, dy);
				this.updateTransform();
			}
		} else if(ev == MouseEvent.MOUSE_RELEASED) {
			sliderDragging = false;
		}
		
		//check hover mode
		hoverMode = false;
		// Hover covers two row heights from the right edge and the height of all legend rows.
		if(x > getWidth()-2*rowHeight && x < getWidth()) {
			if(y > 0 && y < series.size()*rowHeight)
				hoverMode = true;
		}
		// mousePt is updated after every event, so drag deltas are measured per event.
		mousePt = new Vector2(x, y);
		return true;
	}


	@Override
	public String getBeanClassName() {
		return "org.dornenor.simphy.gui.PlotterBean";
	}

	@Override
	public void setText(String text) {
		// Parsing is deferred to the next paint().
		this.setExpression(text, true);
	}
	
	private void createGraph() {
		if(series.size() == 0) {
			return;
		}
		// Brings the range up to date first; updateTransform also sets revalidate, which is
		// cleared at the end.
		this.updateTransform();
		double x = 0.0, dt = dx;
		for(int i = 0; i < series.size(); i++) {
			resetSeries(i);
			// Each series is cleared and sampled from minX up to, not including, maxX every dx;
			// failed or NaN samples are simply missing, so the line strip joins across the gap.
			for(x = minX; x < maxX; x += dt) {
				addDataPoint(x, i);
			}
		}
		this.revalidate = false;
	}
	
/**
 * One plotted formula: its points in sampling order plus running ranges; sumY and sumYSquared hold
 * the mean of y and of y² rather than sums once points are added.
 */
class Series
{
	private class DataPoint
	{
		/**
		 * Argument order is (y, x): the value first, the x variable second.
		 */
		public DataPoint(double y, double t) {
			this.y = y;
			this.x = t;
		}
		/**
		 * Value of the expression at x.
		 */
		public double y;
		/**
		 * Value of the x variable.
		 */
		public double x;
	}
	
	public Queue<DataPoint> points;
	public Color color;
	public double maxY, minY, maxX, minX, sumY, sumYSquared;
	/**
	 * Set only by estimatePeriod; 0 means no period was found.
	 */
	public double period = 0.0;
	public String yUnit = "", xUnit = "";
	private boolean visible = true;
	private String label = null;

	private Expression expression;
	
	public Series(Color color, String label, Expression expression)
	{
		this.color = color;
		this.label = label;
		this.expression = expression;
		this.points = new LinkedList<DataPoint>();
	}

	/**
	 * Recomputes ranges and both means from all points, then pads; with no points the divisions
	 * give NaN and padRange collapses the empty range to 0.
	 */
	private void calculateStats() {
		minY = Double.MAX_VALUE;
		maxY = -Double.MAX_VALUE;
		minX = Double.MAX_VALUE;
		maxX = -Double.MAX_VALUE;
		sumY = 0.0;
		sumYSquared = 0.0;
		
		for (DataPoint dp: points) {
			double py = dp.y;
			double px = dp.x;
			
			if(py > maxY) maxY = py;
			if(py < minY) minY = py;
			if(px > maxX) maxX = px;
			if(px < minX) minX = px;
			sumY += py;
			sumYSquared += py*py;
		}
		sumY /= points.size();
		sumYSquared /= points.size();
		
		padRange();
	}
	
	/**
	 * An empty range (max < min, as after clear) collapses to 0, and one narrower than epsilon is
	 * widened by epsilon each side; for y the means then move to the midpoint, e.g. constant y = 3
	 * gives 3 ± epsilon with mean 3.
	 */
	private void padRange() {
		if(this.maxX < this.minX) {
			maxX = 0;
			minX = 0;
		}
		if(this.maxX-this.minX < AppSettings.getEpsilon()) {
			maxX += AppSettings.getEpsilon();
			minX -= AppSettings.getEpsilon();
		}
		
		if(this.maxY < this.minY) {
			maxY = 0;
			minY = 0;
		}
		if(this.maxY-this.minY < AppSettings.getEpsilon()) {
			maxY += AppSettings.getEpsilon();
			minY -= AppSettings.getEpsilon();
			sumY = (maxY+minY)/2;
			sumYSquared = sumY*sumY;
		}
	}
	
	/**
	 * Counts upward crossings of a threshold a twentieth of the way from mean to maximum: samples
	 * below it are state 1, samples above it state 2, and a 1→2 change is a crossing. Intervals
	 * are in samples, those under 10 are ignored, and the first crossing only starts timing. Mean
	 * interval times average x spacing gives T, e.g. 500 points over an x range of 10 with
	 * crossings every 50 samples give T = 50·10/500 = 1; T stays 0 with no counted interval or a
	 * spread above 2 samples.
	 */
	private void estimatePeriod() {
		int state = 0, oldState = state, t = 0;
		double thresh = this.sumY+(this.maxY-this.sumY)/20;
		double threshInv = this.sumY-(this.maxY-this.sumY)/20;
		int lastT = 0, n = -1;
		double m = 0;
		double msSqr = 0, stdev = 0;
		double f = 0, T = 0;
		for(DataPoint dp: points) {
			double py = dp.y;
			oldState = state;
			if(py < thresh) {
				state = 1;
			} else if(py > threshInv) {
				state = 2;
			}
			if(state == 2 && oldState == 1) {
				int interval = t-lastT;
				lastT = t;
				// lastT moves on even for a skipped short interval, so a brief bounce restarts the
				// timing.
				if(interval < 10) { t++; continue; }
				if(n >= 0) {
					m += interval;
					msSqr += interval*interval;
				}
				n++;
			}
			t++;
		}
		m /= n;
		stdev = java.lang.Math.sqrt(msSqr/n - m*m);
		f = 1/(m * (maxX-minX)/points.size());
		if(n < 1 || stdev > 2) f = 0;
		if(f > 0) T = 1/f;
		this.period = T;
	}
	
	public void addPoint(double x) {
		// A series without an expression never gets points.
		if(expression == null) return;
		expression.setVariable("x", x);
		for(String varName: GuiManager.globalVariables.keySet()) {
			expression.setVariable(varName, GuiManager.globalVariables.get(varName));
		}
		double y = 0;
		// A failed or NaN evaluation adds no point; infinite values are kept.
		try {
			y = expression.evaluate();
		} catch(Exception e) {
			return;
		}
		if(Double.isNaN(y)) return;
		this.points.add(new DataPoint(y, x));
		if(y > maxY) maxY = y;
		if(y < minY) minY = y;
		if(x > maxX) maxX = x;
		if(x < minX) minX = x;
		// Running means: a mean of 2 over 3 points plus y = 6 gives (2·3 + 6)/4 = 3.
		sumY = (sumY*(points.size()-1)+y)/points.size();
		sumYSquared = (sumYSquared*(points.size()-1)+y*y)/points.size();
	}
	
	public void clear() {
		this.points.clear();
		// Ranges return to the empty state min > max, which drawGraph and drawMouseInfo read as a
		// series with no points.
		minY = Double.MAX_VALUE;
		maxY = -Double.MAX_VALUE;
		minX = Double.MAX_VALUE;
		maxX = -Double.MAX_VALUE;
		sumY = 0;
		sumYSquared = 0;
	}

	public void setUnits3(String xUnit, String yUnit) {
		this.xUnit = xUnit;
		this.yUnit = yUnit;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}

}

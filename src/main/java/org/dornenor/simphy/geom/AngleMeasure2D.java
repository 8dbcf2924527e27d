/*
 * Computes and draws the angle where two parent lines cross, as a named measure. update()
 * intersects the lines and picks a direction vector for each side, reversing a segment's direction
 * when the vertex lies near its far end. From those it derives the start, end and mid angles and
 * the signed or reflex angle value, builds the label from the info pattern, and stores the value
 * in the global variable table under the measure's name. params holds three strings
 * (negative-angle flag, arc offset, info pattern); setEditValue changes them and then calls update
 * again. render draws a shaded slice, or a small square for a right angle, and places the label
 * along the mid-angle ray.
 */
package org.dornenor.simphy.geom;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.awt.TextRenderer;

import java.awt.geom.Rectangle2D;
import java.util.regex.Matcher;

import org.dyn4j.geometry.Segment;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.AppSettings;
import org.dornenor.simphy.circuit.EditInfo;
import org.dornenor.simphy.gui.GuiManager;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.utilities.MathUtils;

public class AngleMeasure2D extends Measure2D{
	public static final double M_PI = 3.1415926535897931, M_2PI = 2 * M_PI, M_PI_2 = M_PI / 2, M_3PI_2 = M_PI + M_PI_2,
			M_PI_4 = M_PI / 4;
	/**
	 * Radians from the positive x axis; endAngle is startAngle plus the angle value, so it can
	 * pass 2π or lie below startAngle when the value is negative.
	 */
	private double startAngle = 0, endAngle = 0, midAngle = 0;
	private boolean allowNegativeAngle = false;
	/**
	 * Last computed value in radians, NaN until update first succeeds; getValue returns it only
	 * while the measure is defined.
	 */
	double angleValue = Double.NaN;

	public AngleMeasure2D(Line2D side1, Line2D side2) {
		this(side1, side2, "false");
	}

	public AngleMeasure2D(Line2D side1, Line2D side2, String allowNegativeAngle) {
		// The default arc radius is three snap distances scaled by the pixel factor, kept as a
		// string because every entry in params is text.
		this(side1, side2, allowNegativeAngle,
				String.valueOf(MathUtils.format(3.0 * SNAP_DISTANCE *
						RenderUtilities.PIXEL_SCALE_FACTOR)));
	}

	public AngleMeasure2D(Line2D side1, Line2D side2, String allowNegativeAngle, String arcOffset) {
		// Both words "name" and "value" in the pattern are replaced in update.
		this(side1, side2, allowNegativeAngle, arcOffset, "name=value°");
	}

	public AngleMeasure2D(Line2D side1, Line2D side2, String allowNegativeAngle, String arcOffset,
			String infoPattern) {
		super(0, 0, "");
		this.parents = new Shape2D[] {side1,side2};
		this.params = new String[] {allowNegativeAngle,arcOffset, infoPattern};
		try{
			// The field initializer has already set offset to 0, so unparsable text leaves it at
			// 0.
			this.offset = Double.parseDouble(arcOffset);
		}catch(Exception e){}
		// Must run after params is filled, because update reads all three entries.
		update();
	}


	
	

	@Override
	public EditInfo getEditInfo(int propertyNumber) {
		// Property numbers 0 to 2 match the indices in params; any other number yields null.
		if (propertyNumber == 0) {
			return editInfo.set("Allow -ve angle", allowNegativeAngle);
		} else if (propertyNumber == 1) {
			editInfo.set("Offset", offset, -Double.MAX_VALUE, Double.MAX_VALUE);
			return editInfo;
		} else if (propertyNumber == 2) {
			editInfo.set("Info", params[2]);
			return editInfo;
		}else
			return null;
	}
	
	
	
	

	@Override
	public void setEditValue(int propertyNumber, Object obj) {
		if (propertyNumber == 0) {
			this.params[0] = obj + "";
			update();
		} else if (propertyNumber == 1) {
			this.params[1] = obj + "";
			try {
				// If parsing fails, the previous offset stays, while params[1] keeps the text that
				// was entered.
				this.offset = Double.parseDouble(params[1]);
			} catch (Exception e) {}
			update();
		} else if (propertyNumber == 2) {
			this.params[2] = obj + "";
			update();
		}
	}

	/**
	 * Arc radius in world units, which also places the label and the end of the bisector segment.
	 */
	private double offset = 0;
	
	@Override
	public void update() {
		// Cleared first so that every early return leaves the measure undefined.
		isDefined = false;
		// Computed only when both parents are defined. Otherwise, a named measure publishes NaN
		// under the name.
		if (parents[0].isDefined && parents[1].isDefined) {
			this.allowNegativeAngle = Boolean.parseBoolean(params[0]);
			Line2D sideP1 = (Line2D) parents[0];
			Line2D sideP2 = (Line2D) parents[1];
			// Cross product of the two directions; near zero the lines are parallel and have no
			// vertex, and the global variable keeps its previous value.
			double d = sideP1.dx * sideP2.dy - sideP1.dy * sideP2.dx;
			if (Math.abs(d) < 1e-9)
				return;

			// Solves side1 start + t·d1 = side2 start + s·d2 by cross products; e.g. side1 from
			// (0,0) along (1,0) and side2 from (2,-1) along (0,1) give d = 1 and t = 2, so the
			// vertex is (2,0).
			double t = ((sideP1.y0 - sideP2.y0) * sideP2.dx - (sideP1.x0 - sideP2.x0)
					* sideP2.dy)
					/ d;
			Vector2 intersection = new Vector2(sideP1.x0 + t * sideP1.dx, sideP1.y0
					+ t * sideP1.dy);
			this.x = intersection.x;
			this.y = intersection.y;
			Vector2 p1 = new Vector2(sideP1.dx,sideP1.dy), p2 = new Vector2(sideP2.dx,sideP2.dy);
			if (sideP1 instanceof Segment2D && sideP2 instanceof Segment2D) {
				// Each direction is reversed when its side's parameter at the vertex exceeds 0.9:
				// p1 for side1, p2 for side2.
				double t1 = sideP1.t(intersection);
				double t2 = sideP2.t(intersection);
				if (t1 > 0.9) p1.negate();
				if (t2 > 0.9) p2.negate();
			}
			
			if (sideP1 instanceof Segment2D && sideP2 instanceof Segment2D) {
				if ((Math.abs(sideP1.x0 - sideP2.x0) < AppSettings
						.getEpsilon())) {
					if (Math.abs(sideP1.y0 - sideP2.y0) < AppSettings.getEpsilon()) {
					}
				}
			}
			AngleUtils.angle(p1,p2);
			this.startAngle = AngleUtils.horizontalAngle(p1);
			double angleValue = Math.acos(p1.dot((p2)));
			// A clockwise turn (negative cross) either makes the value negative, so the arc sweeps
			// backwards from startAngle, or, when negatives are off, takes the reflex angle: acos
			// giving π/2 becomes 3π/2.
			if (allowNegativeAngle) {
				if (p1.cross((p2)) < 0) {
					endAngle = AngleUtils.horizontalAngle(p2);
					angleValue = -angleValue;
				}
				
			}else if (p1.cross((p2)) < 0) {
				angleValue = M_2PI - angleValue;
			}
			this.endAngle = startAngle + angleValue;
			midAngle = (startAngle + endAngle) / 2;
			// The bisector of the arc; the label and the segment below follow it.
			midAngle = startAngle + angleValue / 2.0d;
			// Runs from the vertex out to the arc radius along the bisector.
			this.segment = new Segment(new Vector2(x, y), new Vector2(x
					+ offset * Math.cos(midAngle), y + offset
					* Math.sin(midAngle)));
			if (params[2] != null) {
				this.text = params[2];
				// "value" is substituted before "name", so a name containing the text value keeps
				// it. Both replacements are quoted, so a "$" or a backslash in the name is kept as is.
				this.text = text.replaceAll("value",
						Matcher.quoteReplacement(MathUtils.format(Math.toDegrees(angleValue))));
				this.text = text.replaceAll("name", Matcher.quoteReplacement(name));
			}
			isDefined = true;
			this.angleValue = angleValue;
			// Stored in radians, while the label shows degrees.
			if (name != null && !name.isEmpty())
				GuiManager.globalVariables.put(name, angleValue);
		}else if (name != null && !name.isEmpty())
			GuiManager.globalVariables.put(name, Double.NaN);

	}

	@Override
	public void setName(String name) {
		if (name != null && !name.isEmpty()) {
			// Drops the entry under the old name before renaming; update then stores the value
			// under the new name.
			if (ShapesManager.containsShape(this))
				GuiManager.globalVariables.remove(getName());
		}
		this.name = name;
		update();
	}
	
	public static double horizontalAngle(double a, double b) {
		// atan2 returns values in (-π, π]; adding 2π and taking the remainder maps them into [0,
		// 2π), e.g. -π/2 becomes 3π/2.
		return (Math.atan2(b, a) + M_2PI) % M_2PI;
	}

	/**	Returns the horizontal angle of the line from p1 to p2 */

	public static double horizontalAngle(Vector2 p1, Vector2 p2) {
		return (Math.atan2(p2.y - p1.y, p2.x - p1.x) + M_2PI) % M_2PI;
	}

	/** Returns the angle from side1 to side2, in the range [0, 2π). */

	public static double angle(Line2D side1, Line2D side2) {
		double angle1 = horizontalAngle(side1.dx, side1.dy);
		double angle2 = horizontalAngle(side2.dx, side2.dy);
		// E.g. side1 along (1,0) is at 0 and side2 along (0,-1) is at 3π/2, giving 3π/2 measured
		// counterclockwise.
		return (angle2 - angle1 + M_2PI) % M_2PI;
	}

	/** Returns the angle from v1 to v2, in the range [0, 2π). */

	public static double angle(Vector2 v1, Vector2 v2) {
		double angle1 = horizontalAngle(v1.x, v1.y);
		double angle2 = horizontalAngle(v2.x, v2.y);
		return (angle2 - angle1 + M_2PI) % M_2PI;
	}

	/** Returns true if the angles are equal within eps, also across the 2π wrap-around. */

	public static boolean almostEquals(double a, double b, double eps) {
		double diff = Math.abs(a - b);
		if (diff < eps)
			return true;
		// Covers values on either side of the wrap: a = 0.01 and b = 2π − 0.01 give diff ≈ 2π −
		// 0.02, which becomes 0.02.
		diff = Math.abs(diff - M_2PI);
		if (diff < eps)
			return true;
		return false;
	}

	/** Formats an angle given in radians as a string in degrees. */

	public static String angleDegrees(double angle) {
		return MathUtils.roundOffToPreferredSigFigures(Math
				.toDegrees(angle))
				+ "" + '\u00b0';
	}

	@Override
	public void render(GL2 gl2) {
		if(!isDefined)return;
		TextRenderer textRendererNormal = RenderUtilities.normalTextRenderer.getTextRenderer();
		String str = getInfo();
		double infoRadius = offset;
		if (showName) {
			// True when the sweep is within epsilon of π/2, i.e. a right angle.
			if (Math.abs(2 * Math.abs(endAngle - startAngle) - M_PI) < AppSettings
					.getEpsilon()) {
				// The square's side is half the arc radius, and its corners are the vertex, the
				// two side points and their vector sum; the label moves out to 1.3 times that
				// side.
				double offset = infoRadius * 0.5;
				double p1x = offset * Math.cos(startAngle);
				double p1y = offset * Math.sin(startAngle);
				double p2x = offset * Math.cos(endAngle);
				double p2y = offset * Math.sin(endAngle);
				double offset2 = offset * 1.3;
				if (drawColor != null)
					gl2.glColor4f(drawColor.r, drawColor.g, drawColor.b, 0.3f);
				gl2.glBegin(GL2.GL_QUADS);
				gl2.glVertex2d(x, y);
				gl2.glVertex2d(x + p1x, y + p1y);
				gl2.glVertex2d(x + p1x + p2x, y + p1y + p2y);
				gl2.glVertex2d(x + p2x, y + p2y);
				gl2.glEnd();
				if (drawColor != null)
					gl2.glColor4f(drawColor.r, drawColor.g, drawColor.b, 0.6f);
				gl2.glBegin(GL2.GL_LINE_LOOP);
				gl2.glVertex2d(x, y);
				gl2.glVertex2d(x + p1x, y + p1y);
				gl2.glVertex2d(x + p1x + p2x, y + p1y + p2y);
				gl2.glVertex2d(x + p2x, y + p2y);
				gl2.glEnd();
				infoRadius = offset2;
			} else {
				if (drawColor != null)
					gl2.glColor4f(drawColor.r, drawColor.g, drawColor.b, 0.3f);
				// The sweep equals the angle value; the fill uses alpha 0.3 and the outline uses
				// 70% of the draw color's alpha.
				RenderUtilities.fillSliceFromCentre(gl2, x, y, infoRadius,
						endAngle - startAngle, -(endAngle + startAngle) / 2);
				if (drawColor != null)
					gl2.glColor4f(drawColor.r,drawColor.g,drawColor.b,drawColor.a*0.7f);
				RenderUtilities.drawSliceFromCentre(gl2, x, y, infoRadius,
						endAngle - startAngle, -(endAngle + startAngle) / 2);
			}
		}
		if (showEqn && params[2] != null) {
			Rectangle2D infoTextBox = textRendererNormal.getBounds(str);
			// The label starts 10 pixels beyond the arc, converted to world units by dividing by
			// scaleFactor; its far point moves further out by the text width.
			double eqnRad = infoRadius
					+ 10.0f
					* RenderUtilities.PIXEL_SCALE_FACTOR / RenderUtilities.scaleFactor;
			Vector2 eqnPoint = new Vector2(x + eqnRad * Math.cos(midAngle),
					y + eqnRad * Math.sin(midAngle));
			eqnRad += infoTextBox.getWidth() / RenderUtilities.scaleFactor;
			Vector2 eqnFinalLoc = new Vector2(x + eqnRad * Math.cos(midAngle),
					y + eqnRad * Math.sin(midAngle));
			renderInfo(gl2, str, eqnPoint, eqnFinalLoc,0,1,drawColor,fillColor);
		}
	}
	


	@Override
	public String getShapeInfo() {
		return "Angle:"+name;
	}
	
	

	@Override
	public boolean isFreeToMove() {
		return false;
	}

	@Override
	public double getValue() {
		return isDefined ? angleValue : Double.NaN;
	}

	@Override
	public String getInfo() {

		return text;
	}

}

package org.dornenor.simphy.geom;

import com.jogamp.opengl.GL2;

import org.dyn4j.geometry.Vector2;
import org.dyn4j.geometry.Vectors;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.utilities.MathUtils;
import org.dornenor.simphy.utilities.SymbolUtils;

/**
 * Object representing an arc, of a general 2d circle
 */

public class CircleArc2D extends Circle2D {

	/**
	 * After set, startAngle is normalised with formatAngle; subclasses that assign it directly
	 * rely on set to normalise it again.
	 */
	double startAngle = 0.0;// 0 <= angle < 2Pi
	double angleExtent = 0.0; // angleExtent > 0 => Direct arc, < 0 => Indirect arc

	// create an empty arc
	public CircleArc2D() {
		super();
	}

	// create a arc around a circle with given radius and center,  starting from polar angle
	// of 'begin' extending upto polar angle of 'end' in and anti-clockwise if 'direct' = true,
	// else clockwise
	public CircleArc2D(double x, double y, double r, double begin, double end, boolean direct) {
		this.set(x, y, r, begin, end, direct);
	}

	// create a arc around a circle with given radius and center,  starting from polar angle
	// of 'begin' extending upto polar angle of 'end' in and anti-clockwise if 'direct' = true,
	// else clockwise
	public void set(double cx, double cy, double r, double begin, double end, boolean direct) {
		// The extent is measured counter-clockwise from begin to end, then turned negative below
		// for a clockwise arc.
		startAngle = AngleUtils.formatAngle(begin);
		angleExtent = end;
		angleExtent = AngleUtils.formatAngle(end - begin);

		// Example: begin 0, end PI/2, direct false gives extent PI/2 - 2PI = -3PI/2, a 270 degree
		// clockwise sweep. Equal begin and end give 0 when direct and -2PI otherwise.
		if (!direct)
			angleExtent = angleExtent - 2 * Math.PI;

		this.cx = cx; this.cy = cy;
		// The center and angles are stored even when the radius is rejected; only isDefined marks
		// the arc as unusable.
		isDefined = (Double.isFinite(r) && (r > 0));
		if (!isDefined) return;

		radius = r;
		equationText = MathUtils.formatCircle(this) + " [" +
				MathUtils.roundOffToPreferredSigFigures(Math.toDegrees(AngleUtils.formatAngle(begin)))
				+ SymbolUtils.DEGREE_STRING + ","
				+ MathUtils.roundOffToPreferredSigFigures(Math.toDegrees(AngleUtils.formatAngle(begin+angleExtent)))
				+ SymbolUtils.DEGREE_STRING + "]";
		// The parameter is the angle travelled from the start in the arc's own direction, so it
		// always runs from 0 to |angleExtent|.
		startParameter = 0;
		endParameter = Math.abs(angleExtent);
		isDefined = true;
	}

	// set Circle arc through three points, running from the start point to the end point
	// through the middle point
	public void set(Vector2 startPt, Vector2 midPt, Vector2 endPt) {
		// Cleared first so that every early return below leaves the arc undefined.
		isDefined = false;
		if (Vectors.isCollinear(startPt, midPt, endPt))
			return;

		// The perpendicular bisectors of the two chords meet at the circle's center.
		Line2D perpBisector1 = new Line2D(
				new Vector2( (startPt.x+midPt.x)/2, (startPt.y+midPt.y)/2 ),
				startPt.to(midPt).right());
		Line2D perpBisector2 = new Line2D(
				new Vector2( (midPt.x+endPt.x)/2, (midPt.y+endPt.y)/2 ),
				midPt.to(endPt).right());

		Vector2[] center = CurveUtils.LineLineIntersection(perpBisector1, perpBisector2);
		// There is no center when the two bisectors do not meet.
		if (center == null) return;

		Vector2 circlecenter = center[0];
		radius = circlecenter.distance(startPt);

		cx = circlecenter.x;
		cy = circlecenter.y;

		double angle1 = AngleUtils.horizontalAngle(circlecenter, startPt);
		double angle2 = AngleUtils.horizontalAngle(circlecenter, midPt);
		// The direction flag depends on whether the middle point's angle lies between the start
		// and end angles, so the arc passes through the middle point.
		double angle3 = AngleUtils.horizontalAngle(circlecenter, endPt);

		set(cx, cy, radius, angle1, angle3,
				AngleUtils.containsAngle(angle1, angle3, angle2));
	}

	/**
	 * A plain arc has no parents, so it keeps whatever set last stored.
	 */
	@Override
	public void update() {
	}

	@Override
	protected double getTheta_from_t(double t) {
		// 2*atan(t) turns a half-angle tangent into an angle; for example, t = 1 gives PI/2. The
		// result is NaN when that angle is not on the arc.
		return parameterFromAngle(2*Math.atan(t));
	}

	public boolean isDirect() {
		// A zero extent counts as direct.
		return (angleExtent >= 0) ? true : false;
	}

	public double getStartAngle() {
		return startAngle;
	}

	public double getAngleExtent() {
		return angleExtent;
	}

	public boolean containsAngle(double angle) {
		// The end angle is passed without normalising, so it may exceed 2PI or be negative.
		return AngleUtils.containsAngle(startAngle, startAngle + angleExtent, angle, (angleExtent>=0));
	}

	// get polar angle corresponding to the parameter, which varies from 0 to |angleExtent|
	public double getAngle(double t) {
		// Example: start PI/2, extent -PI/2, t = PI/4 gives the angle PI/4. Values outside the
		// range are clamped to the nearer end.
		if (t < 0.0d) t = 0.0d;
		if (t > Math.abs(angleExtent)) t = Math.abs(angleExtent);
		if (angleExtent < 0d) t = -t;
		return AngleUtils.formatAngle(startAngle + t);
	}

	// get the (not normalised) polar angle corresponding to the parameter, clamped to the arc
	private double halfTangent(double t) {// here t is in [0,|angleExtent|]
		if (t > Math.abs(angleExtent)) t = Math.abs(angleExtent);
		if (t < 0.0d) t = 0.0d;
		if (angleExtent < 0d) t = -t;
		return t + startAngle;
	}

	// return the parameter on the curve corresponding to input polar angle
	// the parameter varies between [0 and |angleExtent|]
	// if the arc does not contain the angle then return Double.NaN
	private double parameterFromAngle(double angle) {
		// The angle is normalised before the containment test and the subtraction.
		double angle1 = AngleUtils.formatAngle(angle);
		if (!containsAngle(angle1)) return Double.NaN;

		if (angleExtent > 0) return AngleUtils.formatAngle(angle1-startAngle);
		else                 return AngleUtils.formatAngle(startAngle-angle1);
	}

	@Override
	public double t0() {
		return 0;
	}

	@Override
	public double t1() {
		return Math.abs(angleExtent);
	}

	@Override
	public double t(Vector2 p) {
		// A point off the arc's angular range maps to the parameter of the nearer endpoint; a tie
		// goes to the end.
		if (p == null) return Double.NaN;
		double mouseAngle = AngleUtils.horizontalAngle(center(), p);

		if (containsAngle(mouseAngle))
			if (angleExtent > 0) return AngleUtils.formatAngle(mouseAngle-startAngle);
			else                 return AngleUtils.formatAngle(startAngle-mouseAngle);

		double dist1 = firstPoint().distance(p);
		double dist2 = lastPoint().distance(p);
		return (dist1 < dist2) ? 0.0 : Math.abs(angleExtent);
	}

	@Override
	public Vector2 point(double t) {
		// Returns null for NaN or for an angle that containsAngle rejects.
		if (Double.isNaN(t)) return null;
		double angle = halfTangent(t);
		if (!containsAngle(angle)) return null;
		return center().sum(Vector2.create(radius, angle));
	}

	@Override
	public Vector2 tangent(double t) {
		// The tangent is perpendicular to the radius at that angle, and its direction does not
		// depend on isDirect.
		if (!isDefined) return null;
		double angle = halfTangent(t);
		return new Vector2(angle).right();
	}

	@Override
	public double derivative(double t) {
		if (!isDefined) return Double.NaN;
		double angle = halfTangent(t);
		// This is dy/dx = -cot(angle) on a circle. At angles 0 and PI it is infinite (a vertical
		// tangent).
		return -1d/Math.tan(angle);
	}

	@Override
	public String getEquation() {
		return equationText;
	}

	@Override
	public String getShapeInfo() {
		return "Arc [" +
				MathUtils.roundOffToPreferredSigFigures(Math.toDegrees(AngleUtils.formatAngle(startAngle)))
				+ SymbolUtils.DEGREE_STRING + ","
				+ MathUtils.roundOffToPreferredSigFigures(Math.toDegrees(AngleUtils.formatAngle(startAngle+angleExtent)))
				+ SymbolUtils.DEGREE_STRING + "]";
	}

	@Override
	public void render(GL2 gl) {
		if (!isDefined) return;
		Vector2 c = center();

		if (fillColor != null) {
			RenderUtilities.setColor(gl, fillColor);
			RenderUtilities.fillSliceFromCentre(gl, c.x, c.y, radius,
					angleExtent, -startAngle - angleExtent/2d);
		}

		if (drawColor != null) {
			RenderUtilities.setColor(gl, drawColor);
			RenderUtilities.drawArc(gl, c.x, c.y, radius, startAngle, angleExtent, false);
			// The label is anchored at the two ends of the horizontal diameter.
			if (showEqn || showName)
				Circle2D.renderInfo(gl, getInfo(), c.sum(radius, 0), c.difference(radius, 0), 1, 0,
						(selected)? selectedColor : drawColor, null);
		}
	}

	@Override
	public boolean contains(Vector2 p) {
		// A point counts only if it snaps to the full circle and its angle lies on the arc;
		// isSnapped uses the same rule.
		if (!super.isSnapped(p)) return false;
		else return containsAngle(AngleUtils.horizontalAngle(center(), p));
	}

	@Override
	public boolean isSnapped(Vector2 p) {
		if (!super.isSnapped(p)) return false;
		else return containsAngle(AngleUtils.horizontalAngle(center(), p));
	}

	@Override
	public double distance(Vector2 p) {
		// Within the arc's angles the distance is radial; outside them it is the distance to the
		// nearer endpoint.
		if (containsAngle(AngleUtils.horizontalAngle(center(), p)))
			return Math.abs(center().distance(p) - radius);
		else
			return Math.min(firstPoint().distance(p), lastPoint().distance(p) );
	}

	@Override
	public double[] getFeetOfNormals(Vector2 p) {
		// The normal from p passes through the center. Only the first of the two opposite feet
		// that lies on the arc is returned, and the array is empty if neither does.
		Vector2 center = new Vector2(cx, cy);
		double normalAngle = center.to(p).getDirection();
		double normalFoot = Double.NaN;

		if ( containsAngle(normalAngle) )
			normalFoot = t(super.point(normalAngle));  // angle
		else if ( containsAngle(normalAngle + Math.PI) )
			normalFoot = t(super.point(normalAngle+Math.PI)); // (angle + Pi)

		if (Double.isNaN(normalFoot))
			return new double[]{};
		return new double[]{normalFoot};
	}

	@Override
	public double[] getFeetOfTangents(Vector2 p) {
		// The array keeps the circle's length, and feet that are not on the arc become NaN.
		double[] tangentFeet = super.getFeetOfTangents(p);
		for (int i = 0; i < tangentFeet.length; i++)
			tangentFeet[i] = parameterFromAngle(tangentFeet[i]);
		return tangentFeet;
	}

	@Override
	public double[] getFeetOfParallelTangents(Vector2 p) {
		// A tangent parallel to p touches where the radius is perpendicular to p; for example, p =
		// (1,0) gives PI/2 and 3PI/2.
		double angle1 = p.getDirection() + Math.PI/2.0;
		double angle2 = angle1 + Math.PI;
		return new double[] { parameterFromAngle(angle1), parameterFromAngle(angle2) };
	}

	@Override
	public double[] getFeetOfParallelNormals(Vector2 p) {
		double angle1 = p.getDirection();
		double angle2 = angle1 + Math.PI;
		return new double[] { parameterFromAngle(angle1), parameterFromAngle(angle2) };
	}

	@Override
	public double[] intersections(Line2D l) {
		// The result always has two entries, padded with NaN.
		Vector2[] intersectionPoints = CurveUtils.LineCircleIntersection(l, this);
		if (intersectionPoints == null)
			return new double[] { Double.NaN, Double.NaN };
		else if (intersectionPoints.length == 1)
			return new double[] { t(intersectionPoints[0]), Double.NaN} ;
		else
			return new double[] { t(intersectionPoints[0]), t(intersectionPoints[1]) };
	}

}

/*
 * Models a circle by its center (cx, cy) and radius, with each point named by the angle theta
 * measured from the center, so point, t, tangent and the intersection methods pass angles rather
 * than coordinates. set checks the radius and caches the equation text, and for visible shapes it
 * calls computeArc to clip the arc to the visible world area. render then reads arcStart and
 * arcEnd. getIntersections meets any other conic by solving a quartic in the half-angle tangent.
 */
package org.dornenor.simphy.geom;

import com.jogamp.opengl.GL2;

import java.util.ArrayList;
import java.util.Collections;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.utilities.EquationUtils;
import org.dornenor.simphy.utilities.MathUtils;

public class Circle2D extends Conic2D {

	public double cx, cy, radius;
	public Circle2D()
	{
		this(0,0,1);
	}
	public Circle2D(double x, double y, double radius)
	{
		set(x, y, radius);
	}
	/**
	 * initialize Circle with (x , y) as its center and it's radius as specified
	 * @param x
	 * @param y
	 * @param radius
	 */
	public void set(double x, double y, double radius)
	{
		this.startParameter = 0;
		this.endParameter = Math.PI * 2.0;
		cx = x;
		cy = y;
		// A zero, negative, NaN or infinite radius marks the circle undefined; the early return
		// keeps the previous radius and equation text, though the center is already updated.
		isDefined = Double.isFinite(radius) && radius > 0;
		if(!isDefined)
			return;
		this.radius = radius;
		equationText = MathUtils.formatCircle(this);
		// Clipping needs the canvas and view, so it runs only for visible shapes; otherwise
		// arcStart and arcEnd keep their earlier range.
		if(visible)
			computeArc();
	}

	@Override
	public void update() {
		
	}
	private double arcStart = 0.0;
	private double arcEnd = Math.PI * 2.0;
	/**
	 * restricts {@link #arcStart} and {@link #arcEnd} to the part of the circle
	 * that crosses the visible screen area
	 */
	private void computeArc()
	{
		// Start from the full turn, so every case other than exactly two edge crossings draws the
		// whole circle.
		arcStart = 0.0;
		arcEnd = Math.PI * 2.0;
		double w = SimphyFrame.instance.glCanvas.getWidth();
		double h = SimphyFrame.instance.glCanvas.getHeight();
		Vector2 ray1, ray2;
		// Canvas corners (0,0) and (w,h) map to the top-left and bottom-right world points; ray1
		// and ray2 are later reused as side endpoints.
		ray1 = SimphyFrame.instance.screenToWorld(new Vector2());
		ray2 = SimphyFrame.instance.screenToWorld(new Vector2(w, h));
		double left, up, right, bottom;
		left = ray1.x;right = ray2.x;
		up = ray1.y;bottom = ray2.y;
		ArrayList<Double> values = new ArrayList<Double>();
		Segment2D side = new Segment2D();
		// A side can only cross the circle if its line lies closer than the radius to the center.
		if(Math.abs(cx - left) < radius) //intersection with left side
		{
			side.set(ray1.set(left, bottom), ray2.set(left, up));
			for(double a : intersections(side))
				values.add(a);
		}
		if(Math.abs(up - cy) < radius) //intersection with up side
		{
			side.set(ray1.set(left, up), ray2.set(right, up));
			for(double a : intersections(side))
				values.add(a);
		}
		if(Math.abs(right - cx) < radius) //intersection with right side
		{
			side.set(ray1.set(right, up), ray2.set(right, bottom));
			for(double a : intersections(side))
				values.add(a);
		}
		if(Math.abs(cy - bottom) < radius) //intersection with bottom side
		{
			side.set(ray1.set(right, bottom), ray2.set(left, bottom));
			for(double a : intersections(side))
				values.add(a);
		}
		// Only a single entry and exit is narrowed; 0, 1, 3 or 4 crossings keep the full circle.
		if(values.size() == 2)
		{
			Collections.sort(values);
			arcStart = values.get(0);
			arcEnd = values.get(values.size() - 1);
			// The sorted angles split the circle in two; the midpoint of the arc from the smaller
			// to the larger angle decides which arc is on screen.
			Vector2 mid = point((arcStart + arcEnd) / 2.0);
			if(mid == null)
				return;
			// the midpoint lies off screen, so the visible arc is the other one
			if(left >= mid.x || right <= mid.x || bottom >= mid.y || up <= mid.y)
			{
				// Switch to the complementary arc, which wraps through 2π: crossings 1 and 2 give
				// arcStart 2 and arcEnd 1 + 2π, because arcEnd still holds the old end when it is
				// read.
				double temp = arcStart;
				arcStart = arcEnd;
				arcEnd = temp + Math.PI * 2.0 - arcEnd + arcStart;
			}
		} 
	}
	private double halfTangent(double angle)
	{
		return Math.tan(angle / 2.0);
	}
	/**
	 * @return the angle corresponding to the half-angle tangent t
	 */
	protected double getTheta_from_t(double t)
	{
		return AngleUtils.formatAngle(2.0 * Math.atan(t));
	}
	/**
	 * @return	the angle corresponding to this point
	 */
	@Override
	public double t(Vector2 vec)
	{
		return AngleUtils.formatAngle(new Vector2(cx, cy).to(vec).getDirection());
	}
	/**
	 * @return	the point corresponding to this angle
	 */
	@Override
	public Vector2 point(double theta)
	{
		return Vector2.create(radius, theta).add(cx, cy);
	}
	/**
	 * @return	radius
	 */
	public double radius()
	{
		return radius;
	}
	String equationText;
	@Override
	public String getEquation() 
	{
		if(!isDefined())
			return null;
		return equationText;
	}
	@Override
	public void render(GL2 gl) 
	{
		if(!isDefined)
			return;
		// A span above 6 radians counts as the whole circle (2π is about 6.28) and uses the
		// full-circle helpers.
		if(arcEnd - arcStart > 6.0)
		{
			if(fillColor != null)
			{
				RenderUtilities.setColor(gl, fillColor);
				RenderUtilities.fillCircleFromCenter(gl,radius, cx, cy);
			}
			if(drawColor != null)
			{
				RenderUtilities.setColor(gl, drawColor);
				RenderUtilities.drawCircleFromCenter(gl, radius, cx, cy, false, false);
			}
		} else
		{
			if(fillColor != null)
			{
				RenderUtilities.setColor(gl, fillColor);
				if(arcStart < arcEnd)
				{
					gl.glBegin(GL2.GL_TRIANGLE_FAN);
					double step = (arcEnd - arcStart) / 200.0;
					double theta = arcStart - step;
					// The fan's hub is the arc's end point, so the triangles fill the region
					// between chord and arc, not a slice from the center.
					Vector2 first = point(arcEnd);
					gl.glVertex2d(first.x, first.y);
					for(; theta < arcEnd; theta += step)
					{
						Vector2 v = point(theta);
						gl.glVertex2d(v.x, v.y);
					}
					gl.glEnd();
				}
			}
			if(drawColor != null)
			{
				RenderUtilities.setColor(gl, drawColor);
				if(arcStart < arcEnd)
				{
					gl.glBegin(GL2.GL_LINE_STRIP);
					double step = (arcEnd - arcStart) / 200.0;
					// theta advances before each vertex, so the strip starts at arcStart and ends
					// at or near arcEnd.
					double theta = arcStart - step;
					while(theta < arcEnd)
					{
						theta += step;
						Vector2 v = point(theta);
						gl.glVertex2d(v.x, v.y);
					}
					gl.glEnd();
				}
			}
		}

		if(showEqn || showName)
		{
			double offset = Shape2D.SNAP_DISTANCE;
			renderInfo(gl, getInfo(), new Vector2(cx - radius,cy - offset), new Vector2(cx + radius, cy - offset), 1, 0, drawColor, null);
		}
	}
	@Override
	public boolean contains(Vector2 pt) 
	{
		if(!isDefined())
			return false;
		if(Math.abs(pt.distance(cx, cy) - radius) < ACCURACY)
			return true;
		return false;
	}
	@Override
	public boolean isSnapped(Vector2 pt) 
	{
		if(!isDefined())
			return false;
		if(Math.abs(pt.distance(cx, cy) - radius) < SNAP_DISTANCE)
			return true;
		return false;
	}
	@Override
	public double distance(Vector2 pt) 
	{
		if(!isDefined())
			return Double.MAX_VALUE;
		// Gap to the nearest circle point: center (0,0), radius 2 and point (3,4) give |5 - 2| =
		// 3.
		return Math.abs(pt.distance(cx, cy) - radius);
	}
	@Override
	public Vector2 tangent(double theta) 
	{
		if(!isDefined)
			return null;
	    // The unit vector at theta points along the radius; a quarter turn of it gives the tangent
	    // direction.
	    return new Vector2(theta).right();
	}
	@Override
	public double derivative(double theta) 
	{
		if(!isDefined)
			return Double.NaN;
		// Slope dy/dx at theta is -cos θ / sin θ, written as tan(π/2 + θ).
		return Math.tan(Math.PI / 2.0 + theta);
	}	
	@Override
	public double doubleDerivative(double theta)
	{
		Vector2 point = point(theta);
		if(point.y - cy == 0)
			return Double.NEGATIVE_INFINITY;
		// From implicit differentiation of (x-cx)² + (y-cy)² = r²; where y equals cy the early
		// return gives negative infinity.
		return -radius * radius / (Math.pow(point.y - cy, 3));
	}
	@Override
	public double curvature(double theta)
	{
		return 1.0/radius;
	}
	@Override
	public String getShapeInfo() 
	{
		if(parents != null && parents[0] instanceof ParentShapeArray2D)
			return parents[0].getShapeInfo();
	    return new StringBuilder()
	    .append("Circle with center (").append(cx).append(",").append(cy).append(") & Radius ").append(radius).toString();
	}
	@Override
	public Type conicType() 
	{
		return Type.CIRCLE;
	}
	@Override
	public double[] conicCoefficients() 
	{
		// Coefficients of a x² + b xy + c y² + d x + e y + f = 0: center (1,2) and radius 3 give
		// 1, 0, 1, -2, -4, -4.
		return new double[] {
				1, 0,
				1, -2 * cx,
				-2 * cy, cx * cx + cy * cy - radius * radius};
	}
	@Override
	public double eccentricity() 
	{
		return 0;
	}
	@Override
	public Vector2 center()
	{
		return new Vector2(cx, cy);
	}
	@Override
	public Vector2 axis() 
	{
		return new Vector2(1,0);
	}
	@Override
	public Vector2[] foci() 
	{
		return new Vector2[] {new Vector2(cx, cy)};
	}
	@Override
	public boolean isInside(Vector2 pt) 
	{
		
		// Strict comparison, so points on the circumference are not inside.
		if(pt.distanceSquared(cx, cy) < radius * radius)
			return true;
		return false;
	}
	/**
	 * @return the angle of the foot of the normal from the given point (0 if the point is the center)
	 */
	@Override
	public double[] getFeetOfNormals(Vector2 pt) 
	{
		double theta = new Vector2(cx, cy).to(pt).getDirection();
		if(Double.isNaN(theta))
			theta = 0.0;
		return new double[] {theta};
	}
	@Override
	public double[] getFeetOfTangents(Vector2 pt) 
	{
		// normalize returns the length before normalizing, used as the center-to-point distance.
		double dist = new Vector2(cx, cy).to(pt).normalize();
		if(dist < radius)
			return new double[0];
		double theta = AngleUtils.formatAngle(new Vector2(cx, cy).to(pt).getDirection());
		if(dist == radius)
			return new double[] {theta};
		// Each tangent foot lies acos(r/d) off the direction to the point: radius 1 and distance 2
		// give ±π/3.
		double dTheta = Math.acos(radius/dist);
		double t1 = AngleUtils.formatAngle(theta + dTheta);
		double t2 = AngleUtils.formatAngle(theta - dTheta);
		return new double[] {t1, t2};
	}
	@Override
	public double[] getFeetOfParallelTangents(Vector2 dir) 
	{
		// A tangent parallel to dir touches where the radius is perpendicular to dir, at both ends
		// of that diameter.
		double theta = dir.getDirection() + Math.PI / 2.0;
		return new double[] {theta, theta + Math.PI};
	}
	@Override
	public double[] getFeetOfParallelNormals(Vector2 dir) 
	{
		double theta = dir.getDirection();
		return new double[] {theta, theta + Math.PI};
	}
	@Override
	public double[] getIntersections(Conic2D conic)
	{
		// The substitution below puts the circle at the origin, so the other conic's coefficients
		// first go through a translation by the center.
		double[] coeff = Conics2D.transform(conic.conicCoefficients(), TMP_TRANSFORM.setToTranslate((float) cx, (float) cy));
		double a = coeff[0];
		double b = coeff[1];
		double c = coeff[2];
		double d = coeff[3];
		double e = coeff[4];
		double f = coeff[5];
		double[] ans;
		double p1, p2, p3, p4; //the 4 coefficients
		// With x = r cos θ, y = r sin θ and t = tan(θ/2), cos θ = (1-t²)/(1+t²) and sin θ =
		// 2t/(1+t²); clearing (1+t²)² gives a quartic with coefficients p1 (t⁴) down to p5
		// (constant).
		p1 = a * radius * radius - d * radius + f;
		p2 = -2 * b * radius * radius + 2 * e * radius;
		p3 = -2 * a * radius * radius + 4 * c * radius * radius + 2 * f;
		p4 = 2 * b * radius * radius + 2 * e * radius;
		double[] m = new double[4];
		// θ = π makes t infinite, so infinity must be accepted as a root; the static flag is reset
		// after the solve.
		EquationUtils.allowInfinityAsRoot = true;
		double p5 = a * radius * radius + d * radius + f;
		ans = new double[EquationUtils.SolveBiQuartic(p1, p2, p3, p4, p5, m)];
		EquationUtils.allowInfinityAsRoot = false;
		if(ans.length >= 1)
		{
			double theta;
			for(int i = 0; i < ans.length; i++) //convert each root t = tan(theta / 2) into its angle
			{
				// Each root maps back by θ = 2·atan(t), so an infinite root becomes π.
				theta = getTheta_from_t(m[i]);
				ans[i] = theta;
			}
			return ans;
		}
		return ans;
	}	
	/**
	 * @return the angles of the intersection points with the specified line
	 * <p>an empty array is returned if there is no intersection with the line
	 * <p>array of size 2 if it intersects at 2 points
	 * <p>array of size 1 if it is tangent</p>
	 */
	@Override
	public double[] intersections(Line2D line) 
	{
		AngleUtils.horizontalAngle(line);
		// The foot of the perpendicular from the center gives the line's distance and the
		// direction toward the chord's midpoint.
		Vector2 foot = line.project(TMP_VEC.set(cx, cy));
		double dist = foot.distance(this.center());
		if(dist > radius)
			return new double[0];
		double theta = TMP_VEC.set(cx, cy).to(foot).getDirection();
		// A line through the center gives no direction to its foot, so the line's normal is used;
		// acos(0) then puts both results along the line.
		if(dist == 0)
			theta = AngleUtils.horizontalAngle(line) + Math.PI / 2.0;
		if(dist == radius)	
			return new double[] {theta};
		// Crossings sit acos(dist/r) either side: radius 2 and distance 1 give ±π/3.
		double dTheta = Math.acos(dist / radius);
		return new double[] {AngleUtils.formatAngle(theta - dTheta), AngleUtils.formatAngle(theta + dTheta)};
	}
	@Override
	public Vector2 transformPoint(Vector2 pt) 
	{
		// dyn4j's subtract and add change pt itself, shifting it into or out of center-based
		// coordinates.
		return pt.subtract(cx, cy);
	}
	@Override
	public Vector2 inverseTransformPoint(Vector2 pt) 
	{
		return pt.add(cx, cy);
	}
	@Override
	public Vector2 getPole(Line2D polar) 
	{
		TMP_VEC = polar.project(TMP_VEC.set(cx, cy));
		Vector2 vec = center().to(TMP_VEC);
		double magnitude = vec.getMagnitude();
		if(magnitude == 0)
			return null;
		vec.setMagnitude(radius * radius / magnitude);
		return vec.add(cx, cy);
	}
	@Override
	public Line2D getPolar(Vector2 pole) 
	{
		if(pole.equals(cx, cy))
			return null;
		Vector2 vec = center().to(pole);
		double magnitude = vec.getMagnitude();
		if(magnitude == 0)
			return null;
		vec.setMagnitude(radius * radius / magnitude);
		// The polar is perpendicular to the center-to-pole ray at distance r²/d; sum builds the
		// point before right() turns vec into the direction, as arguments evaluate left to right.
		return new Line2D(vec.sum(cx, cy), vec.right());
	}
	
	
}

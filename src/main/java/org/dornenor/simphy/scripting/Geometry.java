package org.dornenor.simphy.scripting;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.geom.Circle2D;
import org.dornenor.simphy.geom.Circle3Points2D;
import org.dornenor.simphy.geom.CircleCenterRadius2D;
import org.dornenor.simphy.geom.Curve2D;
import org.dornenor.simphy.geom.DynamicCurve2D;
import org.dornenor.simphy.geom.FreePoint2D;
import org.dornenor.simphy.geom.FunctionExplicit2D;
import org.dornenor.simphy.geom.Line2D;
import org.dornenor.simphy.geom.Line2Points2D;
import org.dornenor.simphy.geom.LineNormal2D;
import org.dornenor.simphy.geom.LineTangent2D;
import org.dornenor.simphy.geom.ParametricCurve2D;
import org.dornenor.simphy.geom.Point2D;
import org.dornenor.simphy.geom.PointOnBody2D;
import org.dornenor.simphy.geom.PointOnCurve2D;
import org.dornenor.simphy.geom.Ray2Points2D;
import org.dornenor.simphy.geom.Segment2Points2D;
import org.dornenor.simphy.geom.Shape2D;
import org.dornenor.simphy.geom.ShapesManager;
import org.dornenor.simphy.geom.Vector2Points2D;
import org.dornenor.simphy.utilities.MathUtils;

/**
 * Script-facing entry point to ShapesManager. Factory methods return null rather than throw for
 * the null or out-of-range input they check.
 */
public class Geometry {

	private static Geometry instance = null; 
	
	private Geometry(){
		
	}
	
	/**
	 * Lazily creates the one shared instance on the first call.
	 */
	protected static Geometry getInstance() {
		if(instance==null)
			instance = new Geometry();
		return instance;
	}

	// --------------- Functions for all shapes ------------------

	/**
	 * Returns an array of all shapes currently present in current shape map
	 * @return
	 */
	public Shape2D[] getAllShapes(){
		// Copies the shapes into a new array, so changing the array does not change the shape map.
		return ShapesManager.getAllShapes().toArray(new Shape2D[0]);
	}
	
	/**
	 * Returns the shape at the point or null
	 * @param x
	 * @param y
	 * @return
	 */
	public static Shape2D getShapeAtPoint(double x, double y){
		// Static, unlike the other methods, so it can be called without getInstance.
		return ShapesManager.getShapeAtPoint(new Vector2(x, y), true, true);
	}
	
	/**
	 * Return the currently selected shape
	 * @return
	 */
	public Shape2D getSelectedShape(){
		return ShapesManager.getSelectedShape();
	}
	
	/**
	 * Add a shape to current shape map
	 * @param shape
	 */
	public void addShape(Shape2D shape){
		ShapesManager.addShape(shape);
	}
	
	/**
	 * Add any no of shapes to the current shape map
	 * @param shapes
	 */
	public void addShapes(Shape2D... shapes){
		// Adds in argument order; calling with no arguments does nothing.
		for(Shape2D s: shapes){
			ShapesManager.addShape(s);
		}
	}
	
	/**
	 * Remove the shape from current shape map
	 * @param shape
	 */
	public void removeShape(Shape2D shape){
		ShapesManager.removeShape(shape);
	}
	
	/**
	 * Remove any no of shapes from the current shape map
	 * @param shapes
	 */
	public void removeShapes(Shape2D... shapes){
		for(Shape2D s: shapes){
			ShapesManager.removeShape(s);
		}
	}
	
	/**
	 * Remove all shapes from the current shape map.
	 */
	public void removeAll(){
		ShapesManager.clearAll();
	}
	
	// ---------------- Functions by name --------------
	
	/**
	 * Finds and returns the shape in the current shape map which has the specified name. Returns null if no shape has the name as argued.
	 * @param name
	 * @return
	 */
	public Shape2D getShape(String name){
		// Matches by name only, whatever the shape's type; the typed getters below also filter by
		// type.
		return ShapesManager.getShape(name);
	}
	
	/**
	 * Returns the point with the specified name
	 * @param name
	 * @return
	 */
	public Point2D getPoint(String name){
		// A shape with this name but another type is skipped, so this can return null even when
		// getShape finds one.
		return (Point2D) findShape(Point2D.class, name);
	}
	
	/**
	 * Returns the line with the specified name
	 * @param name
	 * @return
	 */
	public Line2D getLine(String name){
		return (Line2D) findShape(Line2D.class, name);
	}
	
	/**
	 * Returns the circle with the specified name
	 * @param name
	 * @return
	 */
	public Circle2D getCircle(String name){
		return (Circle2D) findShape(Circle2D.class, name);
	}
	
	/**
	 * Returns the curve with the specified name. May return any type of curve such as {@link#FunctionExplicit2D}, {@link#ParametricCurve2D}, {@link#DynamicCurve2D}
	 * @param name
	 * @return
	 */
	public Curve2D getCurve(String name){
		// isInstance matches subclasses, so any kind of Curve2D with the name is returned.
		return (Curve2D) findShape(Curve2D.class, name);
	}
	
	/**
	 * Returns the function with name as specified.
	 * @param name
	 * @return
	 */
	public FunctionExplicit2D getFunction(String name){
		return (FunctionExplicit2D) findShape(FunctionExplicit2D.class, name);
	}
	
	/**
	 * Return the parametric curve with name as specified
	 * @param name
	 * @return
	 */
	public ParametricCurve2D getParametricCurve(String name){
		return (ParametricCurve2D) findShape(ParametricCurve2D.class, name);
	}
	
	/**
	 * Return the dynamic curve with name as specified
	 * @param name
	 * @return
	 */
	public DynamicCurve2D getDynamicCurve(String name){
		return (DynamicCurve2D) findShape(DynamicCurve2D.class, name);
	}
	
	/**
	 * Linear scan of all shapes. With duplicate names, the first match in ShapesManager's
	 * iteration order wins. A null name returns null before scanning, and shapes whose name is
	 * null never match because equals is called on the argument.
	 */
	private static Shape2D findShape(Class<? extends Shape2D> type, String name){
		if(name==null) return null;
		for (Shape2D shape : ShapesManager.getAllShapes()) {
			if (type.isInstance(shape)) {
				String shapeName = shape.getName();
				if (name.equals(shapeName))
					return shape;
			}
		}
		return null;
	}
	
	// ---------------- Functions for shape creation --------------
	
	/**
	 * Creates a new point.
	 * @param position_x
	 * @param position_y
	 * @return Returns null if either coordinate is not finite.
	 */
	public Point2D createPoint(double position_x, double position_y){
		// isFinite rejects NaN and both infinities; for example, createPoint(1, 1/0.0) returns
		// null.
		if(Double.isFinite(position_x) && Double.isFinite(position_y))
			return new FreePoint2D(position_x, position_y);
		else 
			return null;
	}
	
	/**
	 * Returns a new {@link#PointOnCurve2D} on the curve at the given parameter value. This is a sugar method as it is equivalent to <code>new PointOnCurve2D(curve, paramValue+"")</code>.
	 * @param curve Curve onto which the point should lie.
	 * @param paramValue Parameter value of the required point on the curve.
	 * @return A {@link#PointOnCurve2D} object. Null if curve is null.
	 */
	public Point2D createPoint(Curve2D curve, double paramValue){
		if(curve==null) return null;
		// The parameter is passed as text; for example, 0.5 becomes "0.5".
		return new PointOnCurve2D(curve, paramValue+"");
	}
	
	/**
	 * Returns a new {@link#PointOnBody2D} which represents a point on the specified body.
	 * @param body
	 * @param x
	 * @param y
	 * @return
	 */
	public Point2D createPoint(SimphyBody body, double x, double y){
		return new PointOnBody2D(body, new Vector2(x, y));
	}
	
	/**
	 * 
	 * @param position_x
	 * @param position_y
	 * @param radius
	 * @return Returns null if radius is not positive.
	 */
	public Circle2D createCircle(double position_x, double position_y, double radius){
		// Rejects zero and negative radii. NaN compares false, so a NaN radius is not rejected
		// here.
		if(radius<=0) return null;
		return new Circle2D(position_x, position_y, radius);
	}
	
	/**
	 * Returns a new {@link#CircleCenterRadius2D} with specified center and radius. This is a show-method, equivalent to <code>new CircleCenterRadius2D(center, radius+"")</code> constructor.
	 * @param center Center of the circle
	 * @param radius Radius of the circle
	 * @return Returns null if passed center is null.
	 */
	public Circle2D createCircle(Point2D center, double radius){
		if(center==null) return null;
		// Unlike createCircle(x, y, radius), the sign of the radius is not checked here; it is
		// passed on as text.
		return new CircleCenterRadius2D(center, radius+"");
	}
	
	/**
	 * Returns a new {@link#Circle3Points2D} passing through the three specified points. This is a show-method equivalent to <code>new Circle3Points2D(p0, p1, p2)</code> constructor.
	 * @param p0 first point
	 * @param p1 second point
	 * @param p2 third point
	 * @return Returns null if any of the input points is null.
	 */
	public Circle2D createCircle(Point2D p0, Point2D p1, Point2D p2){
		if( p0==null || p1==null || p2==null) return null;
		return new Circle3Points2D(p0, p1, p2);
	}
	
	/**
	 * Returns a new {@link#Line2D} passing through a fixed point and with specified slope.
	 * @param fixed_x
	 * @param fixed_y
	 * @param slope
	 * @return
	 */
	public Line2D createLine(double fixed_x, double fixed_y, double slope){
		// Turns the slope into a unit direction. atan gives an angle in (-π/2, π/2), so dir_x is
		// never negative; slope 1 gives about (0.7071, 0.7071). Only an infinite slope gives a
		// near-vertical direction of about (6.1e-17, 1), and a NaN slope gives a NaN direction.
		double angle = Math.atan(slope);
		double dir_x = Math.cos(angle);
		double dir_y = Math.sin(angle);
		return new Line2D(fixed_x, fixed_y, dir_x, dir_y);
	}
	
	/**
	 * Returns a new {@link#Line2D} passing through two points.
	 * @param p1
	 * @param p2
	 * @return Returns null if either of the two points is null.
	 */
	public Line2D createLine(Point2D p1, Point2D p2){
		if(p1==null || p2==null) return null;
		// The two points are not compared; coincident points are passed on unchanged.
		return new Line2Points2D(p1, p2);
	}
	
	/**
	 * Returns a new {@link#LineTangent2D} to specified curve, starting at specified point. This is a show-method, and is equivalent to <code>new LineTangent2D(curve, point)</code>. 
	 * @param curve Curve object
	 * @param point Point on curve  
	 * @return Returns null if any of the parameter passed is null
	 */
	public Line2D createTangent(Curve2D curve, Point2D point){
		if( curve==null || point==null ) return null;
		return new LineTangent2D(curve, point);
	}

	/**
	 * Returns a new {@link#LineNormal2D} to specified curve, starting at specified point. This is a show-method, and is equivalent to <code>new LineNormal2D(curve, point)</code>.
	 * @param curve Curve object
	 * @param point Point on curve 
	 * @return Returns null if anyone of parameters are null
	 */
	public Line2D createNormal(Curve2D curve, Point2D point){
		if( curve==null || point==null ) return null;
		return new LineNormal2D(curve, point);
	}
	
	/**
	 * Returns a new {@link#Segment2Points2D} connecting two points. This is a show-method, and equivalent to <code>new Segment2Points2D(a, b)</code> constructor.
	 * @param a 
	 * @param b
	 * @return Returns null if either of the two points are null.
	 */
	public Line2D createLineSegment(Point2D a, Point2D b){
		if( a==null || b==null ) return null;
		return new Segment2Points2D(a, b);
	}
	
	/**
	 * Returns a new {@link#Ray2Points2D} starting at specified source and passing through specified other point. This is a show-method, and equivalent to <code>new Ray2Points2D(source, otherpoint)</code> constructor.
	 * @param source
	 * @param otherpoint
	 * @return Returns null if either of the two points are null.
	 */
	public Line2D createRay(Point2D source, Point2D otherpoint){
		if( source==null || otherpoint==null ) return null;
		return new Ray2Points2D(source, otherpoint);
	}
	
	/**
	 * Returns a new {@link#Vector2Points2D} starting at fixed point "start" and ending at fixed point "end".This is a show-method, and equivalent to <code>new Vector2Points2D(start, end)</code> constructor.
	 * @param start
	 * @param end
	 * @return Returns null if either of the two points are null.
	 */
	public Line2D createVector(Point2D start, Point2D end){
		if( start==null || end==null ) return null;
		return new Vector2Points2D(start, end);
	}
	
	/**
	 * Returns a new {@link#FunctionExplicit2D} which represents a function of x. This is a show-method, and equivalent to <code>new FunctionExplicit2D(expression)</code> constructor.
	 * @param expression
	 * @return Returns null if expression is null.
	 */
	public FunctionExplicit2D createFunction(String expression){
		// Only null is rejected; empty or malformed text is passed to the constructor unchanged.
		if( expression == null) return null;
		return new FunctionExplicit2D(expression);
	}
	
	/**
	 * Returns a new {@link#ParametricCurve2D} specified by x and y. This is a simple-method , and equivalent to <code>new ParametricCurve2D(x, y)</code> constructor.
	 * @param x
	 * @param y
	 * @return Returns null if x or y is null
	 */
	public ParametricCurve2D createParametricCurve(String x, String y){
		if( x==null || y==null ) return null;
		return new ParametricCurve2D(x, y);
	}
	
	/**
	 * Returns a new {@link#DynamicCurve2D} traced by a point. This is a simple-method , and equivalent to <code>new DynamicCurve2D(point)</code> constructor.
	 * @param point The point to be traced
	 * @return Returns null if point is null.
	 */
	public DynamicCurve2D createLocus(Point2D point){
		if( point==null ) return null;
		return new DynamicCurve2D(point);
	}
	
	/**
	 * Evaluates an expression
	 * @param expression
	 * @return Returns NaN if the expression cannot be evaluated
	 */
	public double eval(String expression){
		try{
			// Every exception becomes NaN, so a caller cannot tell a failed evaluation from an
			// expression whose value is NaN. Both null arguments are passed to the evaluator as
			// given.
			return MathUtils.evaluateExpression(expression, null, null);
		}catch(Exception e){
			// avoid printing exception
			return Double.NaN;
		}
	}

}

/*
 * Represents an infinite straight line as an anchor (x0,y0) and a unit direction (dx,dy), built
 * from two points, a point and a direction, or the coefficients of ax+by+c=0. Every constructor
 * and subclass ends up in set(x0,y0,dx,dy), which snaps near-axis directions, normalizes, formats
 * the equation and, when visible, clips the line to the screen. clip() overwrites p1 and p2 with
 * the points where the line meets the edges of the visible world rectangle, and render() draws
 * between them. The geometric queries (t, point, contains, isSnapped, coeff) work from x0, y0, dx
 * and dy, while getLength() and rendering use p1 and p2.
 */
package org.dornenor.simphy.geom;

import com.jogamp.opengl.GL2;

import org.dyn4j.Epsilon;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.utilities.MathUtils;

//line defined by a point and a direction vector
public class Line2D extends Curve2D {
    String equation = null;
    /**
     * After set(), dx and dy form a unit vector; p1 and p2 start as the anchor and the anchor plus
     * the unnormalized direction, and become the screen-clipped ends once clip() runs.
     */
    public double x0 = 0.0, y0 = 0.0, dx = 1.0, dy = 0.0;
    public Vector2 p1 = new Vector2(), p2 = new Vector2();

    public Line2D() {
        this(new Vector2(1.0, 0.0));
    }

    public Line2D(Vector2 dirVec) {
        this(new Vector2(), dirVec);
    }

    public Line2D(Vector2 point, Vector2 dirVec) {
        // A line given by a point and a direction runs over every real parameter value.
        startParameter = Double.NEGATIVE_INFINITY;
        endParameter = Double.POSITIVE_INFINITY;
        set(point, point.sum(dirVec));
    }

    public Line2D(double x0, double y0, double dx, double dy) {
        set(x0, y0, dx, dy);
    }

    public Line2D(double a, double b, double c) {
        set(a, b, c);
    }

    @Override
    public void update() {

    }

    /**
     * The direction is p2 minus p1, so the line runs from the first point towards the second.
     */
    protected void set(Vector2 p1, Vector2 p2) {
        set(p1.x, p1.y, p2.x - p1.x, p2.y - p1.y);
    }

    public void set(double x0, double y0, double dx, double dy) {
        this.x0 = x0;
        this.y0 = y0;
        // A component below Epsilon.E is forced to zero so near-axis lines become exactly
        // horizontal or vertical; only one component is snapped, with dy checked first.
        if (Math.abs(dy) < Epsilon.E) {
            dy = 0.0;
        } else if (Math.abs(dx) < Epsilon.E) {
            dx = 0.0;
        }
        p1.set(this.x0, this.y0);
        p2.set(this.x0 + dx, this.y0 + dy);
        // Normalizing makes later parameters measure distance: set(1,2,3,4) gives magnitude 5,
        // direction (0.6,0.8) and p2=(4,6).
        double magnitude = Math.hypot(dx, dy);
        dx /= magnitude;
        dy /= magnitude;
        this.dx = dx;
        this.dy = dy;
        isDefined = true;
        equation = MathUtils.formatLine(this);
        isDefined = true;
        // Clipping needs the canvas size, so hidden lines keep p1 and p2 as anchor and anchor plus
        // direction.
        if (visible) {
        	clip();
        }
    }

    /**
     * Set a Line2D using cartesian line equation ax + by + c = 0
     */

    public void set(double a, double b, double c) {
        if (a == 0 && b == 0) {
            throw new IllegalArgumentException("Invalid cartesian coefficients of line !");
        }
        // Each case picks a point on the line and a direction perpendicular to the normal (a,b);
        // for a=1, b=2, c=4 the line passes through (0,-2) with direction (2,-1), and
        // 0+2*(-2)+4=0.
        if (a == 0) {
            set(0, -c / b, 1, 0);
        } else if (b == 0) {
            set(-c / a, 0, 0, 1);
        } else if (c == 0) {
            set(new Vector2(0, 0), new Vector2(b, -a));
        } else {
            set(0, -c / b, b, -a);
        }
    }
    
    /**
     * Finds where the line crosses the visible world rectangle by converting the canvas corners
     * (0,0) and (w,h) to world coordinates, and stores those crossings in p1 and p2.
     */
    protected void clip() {
    	double w = SimphyFrame.instance.glCanvas.getWidth();
    	double h = SimphyFrame.instance.glCanvas.getHeight();
    	
    	Vector2 topLeft = SimphyFrame.instance.screenToWorld(new Vector2());
    	Vector2 bottomRight = SimphyFrame.instance.screenToWorld(new Vector2(w,h));
    	
    	Vector2 u1 = new Vector2(), u2 = new Vector2();
    	
    	double x = topLeft.x, y = topLeft.y, x1 = bottomRight.x, y1 = bottomRight.y;
    	// A near-horizontal line spans the full screen width at height y0, and a near-vertical one
    	// spans the full height at x0.
    	if (Math.abs(dy) < ACCURACY) {
    		// valid for horizontal lines
    		dy = 0;
    		u1.set(x, y0);
    		u2.set(x1, y0);
    	} else if (Math.abs(dx) < ACCURACY) {
    		// valid for vertical lines
    		dx = 0;
    		u1.set(x0, y);
    		u2.set(x0, y1);
    	} else {
    		// ax + by = c
    		double[] eqn = new double[3];
    		eqn[0] = dy;
    		eqn[1] = -dx;
    		eqn[2] = -dx*y0+dy*x0;
    		// For slopes up to 1 in size, y is solved at the left and right screen edges,
    		// otherwise x at the top and bottom edges, so the division is always by the larger of
    		// dx and dy; slope 0.5 uses the x edges, slope 2 the y edges.
    		if (Math.abs(dy/dx) <= 1) {
    			// xStart, xEnd -> constant
    			// adjust y values after clipping
    			double yStart = (eqn[2]-eqn[0]*x)/eqn[1], yEnd = (eqn[2]-eqn[0]*x1)/eqn[1];
    			u1.set(x, yStart);
    			u2.set(x1, yEnd);
    		} else {
    			// yStart, yEnd -> constant
    			// adjust x values after clipping
    			double xStart = (eqn[2]-eqn[1]*y)/eqn[0], xEnd = (eqn[2]-eqn[1]*y1)/eqn[0];
    			
    			u1.set(xStart, y);
    			u2.set(xEnd, y1);
    		}
    	}
    	
    	// p1 and p2 are ordered so that p1 to p2 points along (dx,dy), which renderAsRay relies
    	// on.
    	if ((u2.x-u1.x)*dx+(u2.y-u1.y)*dy > 0) {
    		p1.set(u1);
    		p2.set(u2);
    	} else {
    		p1.set(u2);
    		p2.set(u1);
    	}	
    }

    @Override
    public String getEquation() {
        return equation;
    }

    @Override
    public void render(GL2 gl) {
        if (!isDefined) {
            return;
        }
        if (drawColor != null) {
            RenderUtilities.setColor(gl, drawColor);
        }

        RenderUtilities.drawLineSegment(gl, p1.x, p1.y, p2.x, p2.y, false);
        if (showEqn || showName) {
            // The label sits between the anchor and the point one unit along the direction.
            renderInfo(gl, new Vector2(x0, y0), new Vector2(x0 + dx, y0 + dy));
        }
    }

    public Vector2 getPoint() {
        return new Vector2(x0, y0);
    }

    public Vector2 getDirection() {
        // Normalizing again covers a dx or dy that clip() has zeroed.
        return (new Vector2(dx, dy)).getNormalized();
    }

    public double getSlope() {
        // A vertical line reports positive infinity rather than dividing by zero.
        if (dx == 0) {
            return Double.POSITIVE_INFINITY;
        }
        return dy / dx;
    }

    public double getLength() {
        // The length of the drawn, clipped part, not of the infinite line.
        return p1.distance(p2);
    }

    public boolean isInside(Vector2 point) {
        // True when the point lies left of the direction: with direction (1,0) and anchor (0,0),
        // the point (0,1) gives 0*0-1*1=-1, so it is inside.
        if ((point.x - x0) * dy - (point.y - y0) * dx < 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isSnapped(Vector2 point) {
        if (!isDefined) {
            return false;
        }
        // The cross product with the unit direction is the perpendicular distance from the line,
        // so snapping uses a fixed distance band on both sides.
        if (Math.abs((point.difference(x0, y0)).cross(dx, dy)) < Shape2D.SNAP_DISTANCE) {
            return true;
        }
        return false;
    }

    @Override
    public double t(Vector2 p) {
        double magSqr = dx * dx + dy * dy;
        // Projects p onto the direction; with a unit direction magSqr is 1 and t is the signed
        // distance from the anchor along the line.
        return ((p.y - y0) * dy + (p.x - x0) * dx) / magSqr;
    }

    @Override
    public Vector2 point(double t) {
        if (!isDefined()) {
            return null;
        }
        return new Vector2(x0 + t * dx, y0 + t * dy);
    }

    @Override
    public double distance(Vector2 point) {
        if (!isDefined() || point == null) {
            return Double.MAX_VALUE;
        }
        // Distance to the projection of the point onto the line; undefined lines or a null point
        // report Double.MAX_VALUE so they never count as nearest.
        return project(point).distance(point);
    }

    @Override
    public boolean contains(Vector2 point) {
        // Same cross-product test as isSnapped, but with the tighter Shape2D.ACCURACY.
        if (Math.abs(dy * (point.x - x0) - dx * (point.y - y0)) < Shape2D.ACCURACY) {
            return true;
        }
        return false;
    }

    @Override
    public Vector2 tangent(double t) {
        if (!isDefined) {
            return null;
        }
        return new Vector2(dx, dy);
    }

    @Override
    public String getShapeInfo() {
        // A line that is a child of a ParentShapeArray2D takes its description from that parent.
        if (this.parents != null && this.parents[0] instanceof ParentShapeArray2D) {
            return this.parents[0].getShapeInfo();
        }
        return "Line " + name;
    }

    //apply affine transform to line defined by a point and a direction vector
    public Line2D transform(Transform2D t) {
        // The anchor takes the full affine map, including translation m13 and m23, while the
        // direction takes only the linear part, since a direction does not move.
        return new Line2D(x0 * t.m11 + y0 * t.m12 + t.m13, x0 * t.m21 + y0 * t.m22 + t.m23, dx * t.m11 + dy * t.m12, dx * t.m21 + dy * t.m22);
    }

    public double[] coeff() {
        double[] coefficients = new double[3];
        // Returns a, b, c of ax+by+c=0 with a=dy and b=-dx; the anchor satisfies
        // dy*x0-dx*y0+dx*y0-dy*x0=0.
        coefficients[0] = dy;
        coefficients[1] = -dx;
        coefficients[2] = (dx * y0) - (dy * x0);
        return coefficients;
    }

    public void renderAsRay(GL2 gl) {
        RenderUtilities.drawLineSegment(gl, p1.x, p1.y, p2.x, p2.y, false);
        // The arrowhead sits 0.75 units, or three quarters of the drawn length if that is shorter,
        // from the anchor along the direction; its size turns a pixel width into world units, and
        // it is drawn only when that distance exceeds three arrowhead sizes.
        double length = Math.min(p2.distance(p1)*0.75, 0.75);
        double arrow_size = (RenderUtilities.PIXEL_SCALE_FACTOR*(RenderUtilities.getLineWidth(gl)+6))/RenderUtilities.scaleFactor;
        if (length>(3*arrow_size)) {
	        gl.glBegin(GL2.GL_LINE_STRIP);
	        // Two barbs sit one arrowhead size back from the tip and half a size out on either
	        // side, using (dy,-dx) as the perpendicular.
	        gl.glVertex2d(x0 + dx*(length-arrow_size) + 0.5*arrow_size*dy, y0 + dy*(length-arrow_size) - 0.5*arrow_size*dx);
	        gl.glVertex2d(x0 + dx*length, y0 + dy*length);
	        gl.glVertex2d(x0 + dx*(length-arrow_size) - 0.5*arrow_size*dy, y0 + dy*(length-arrow_size) + 0.5*arrow_size*dx);
	        gl.glEnd();
        }
    }
}

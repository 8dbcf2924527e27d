package org.dornenor.simphy.shapes;

import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.dyn4j.Epsilon;
import org.dyn4j.dynamics.BodyFixture;
import org.dyn4j.geometry.Circle;
import org.dyn4j.geometry.Geometry;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Polygon;
import org.dyn4j.geometry.Rectangle;
import org.dyn4j.geometry.Vector2;
import org.dyn4j.geometry.hull.GiftWrap;
import org.dyn4j.geometry.hull.HullGenerator;
import org.dyn4j.resources.Messages;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.logging2.TaggedLogger;
import org.dornenor.simphy.utilities.MathUtils;

public class ShapeBodies {

	
	private static TaggedLogger log = TaggedLogger.forTag(ShapeBodies.class.getName());

	// tangent of a right angle (a very large, finite slope)
	final double verticalSlope = Math.tan(Math.PI / 2.0);

	/**
	 * Returns the sum of the cross products of each pair of consecutive edges
	 * of the given closed polygon.
	 * <p>
	 * Returns zero for null input, for fewer than 3 vertices or when any vertex is null.
	 * Vertices equal to their successor are skipped.
	 * @param vertices the vertices of the shape
	 * @return double
	 */
	public static double signedArea(Vector2... vertices) {
		// check for null
		if (vertices == null) return 0.0;
		// point, line or triangle check
		int size = vertices.length;
		// no area possible with less than 3 points
		if (size < 3) {
			return 0.0;
		}
		
		// make sure no points are null
		for (int i = 0; i < size; i++) {
			if (vertices[i] == null) {
				return 0.0;
			}
		}
		
		// This is not the area. For the unit square (0,0),(1,0),(1,1),(0,1), each term is 1 and
		// the sum is 4. A convex counterclockwise polygon gives a positive sum.
		double a = 0.0;
		for (int i = 0; i < size; i++) {
			// get the previous vertex
			Vector2 prev = (i - 1) < 0 ? vertices[size - 1] : vertices[i - 1];
			// get the current vertex
			Vector2 thiz = vertices[i];
			// make sure the current vertex is not null
			if (vertices[i] == null) {
				continue;
			}
			// get the next vertex
			Vector2 next = (i + 1) == size ? vertices[0] : vertices[i + 1];
			// make sure we arent at the edge of the potential hull
			if (thiz.equals(next)) {
				continue;
			}
			// now do the math
			a += prev.to(thiz).cross(thiz.to(next));
		}
		return a;
	}
	
	
	/**
	 * Sorts the points by x and orders them into a polygon: points on one side of the
	 * line from the leftmost to the rightmost point first, the others after them.
	 * @param vertices the vertices
	 * @return Vector2[]
	 */
	public static Vector2[] partitionHull(List<Vector2> vertices) {
		int size = vertices.size();
		// Points on the negative side fill from the front and the rest from the back. The slot
		// left at top then takes the rightmost point.
		int top = 1;
		int bot = size - 1;
		
		Vector2[] hull = new Vector2[size];
		
		// Sorting reorders the caller's list.
		Collections.sort(vertices, new Comparator<Object>() {
			public int compareByX(Vector2 o1, Vector2 o2) {
				if (o1.x > o2.x) return 1;
				else if (o1.x < o2.x) return -1;
				return 0;
			}

			@Override
			public int compare(Object o1, Object o2) {
				return compareByX((Vector2)o1, (Vector2)o2);
			}});
		
		hull[0] = vertices.get(0);
		
		// find the left most and right most points
		Vector2 lmost = vertices.get(0);
		Vector2 rmost = vertices.get(size - 1);
		
		// find points to the right and points to the left
		for (int i = 1; i < size - 1; i++) {
			Vector2 v = vertices.get(i);
			// left right test
			double o = orientation(lmost, rmost, v);
			if (o < 0.0) {
				hull[top++] = vertices.get(i);
			} else {
				hull[bot--] = vertices.get(i);
			}
		}
		
		// With 5 points and 2 of 3 inner points negative, the others go to slots 1, 2 and 4, and
		// the rightmost goes to slot 3.
		hull[top] = vertices.get(size - 1);
		
		return hull;
	}
	
	/**
	 * Returns the cross product of (p1 - p0) and (p2 - p0).
	 * <p>
	 * The result is zero when the three points are collinear; its sign tells on which
	 * side of the line from p0 to p1 the point p2 lies.
	 * @param p0 the point to use as the origin
	 * @param p1 the line interior point
	 * @param p2 the point to test
	 * @return double
	 */
	public static double orientation(Vector2 p0, Vector2 p1, Vector2 p2) {
		// Positive when p0, p1, p2 turn counterclockwise, and negative when they turn clockwise.
		return p1.difference(p0).cross(p2.difference(p0));
	}
	
	/**
	 * Filters the given point list removing collinear points.
	 * @param polygon the point list to filter
	 * @return List&lt;Vector2&gt;
	 */
	public static final List<Vector2> removeCollinear(List<Vector2> polygon) {
		// check for null
		if (polygon == null) {
			throw new NullPointerException(Messages.getString("geometry.nullPointList"));
		}

		int size = polygon.size();
		// An empty list is returned as-is; otherwise the result is always a new list.
		if(size == 0) return polygon;
		
		// create a new list
		List<Vector2> vertices = new ArrayList<Vector2>(size);
		// process the list
		for (int i = 0; i < size; i++) {
			// get the current point
			Vector2 p2 = polygon.get(i);
			// get the previous point
			// handle wrapping
			Vector2 p1 = polygon.get(i - 1 < 0 ? size - 1 : i - 1);
			// get the next point
			// handle wrapping
			Vector2 p3 = polygon.get(i + 1 == size ? 0 : i + 1);
			
			// check the null
			if (p2 == null || p1 == null || p3 == null) {
				throw new NullPointerException(Messages.getString("geometry.nullPointListElements"));
			}
			
			// check if this is a duplicate
			if (!MathUtils.approxEqual(p2, p3)) {
				// get the previous to current vector
				Vector2 u = p1.to(p2);
				// get the current to the next vector
				Vector2 v = p2.to(p3);
				// make sure u is not a zero vector
				if (u.isZero()) {
					vertices.add(p2);
				} else {
					double c = u.cross(v);
					// check if the cross product is zero
					if (Math.abs(c) <= Epsilon.E) {
					} else {
						vertices.add(p2);
					}
				}
			}
		}
		
		return vertices;
	}
	
	public static SimphyBody toBody(Vector2[] vertices, boolean autoMass) {
		if(vertices.length < 3) return null;
		else vertices = Geometry.cleanse(vertices);
		if(vertices.length < 3) return null;
		
        final GeneralPath path = new GeneralPath();
        path.moveTo(vertices[0].x, vertices[0].y);
        for (int k = 1; k < vertices.length; k++)
            path.lineTo(vertices[k].x, vertices[k].y);

        // The Area closes the path back to the first vertex.
        final Area shape = new Area(path);
        
        return AreaBodyConverter.createBody(shape,autoMass);
	}
	
    public static List<Vector2> simplify(List<Vector2> points, double epsilon) {
    	
        // Short lists are returned as the same object, not a copy.
        if (points.size() < 3) {
            return points;
        }
        
    	// Find the point with the maximum distance
        double dmax = 0;
        int index = -1;
        
        final Vector2 start = points.get(0);
        final Vector2 end = points.get(points.size() - 1);
        
		for (int i = 1; i < points.size() - 1; i++) {
            double d = distanceToLine(points.get(i), start, end);
            if (d > dmax) {
                index = i;
                dmax = d;
            }
        }

        // If max distance is greater than epsilon, recursively simplify
        if (dmax > epsilon) {
            
        	// Recursive call
        	// Copy array from original 0..index to another array 'points'
        	final ArrayList<Vector2> set0 = new ArrayList<>(points.subList(0, index+1));
        	// Both halves share the point at index. The first half's copy is dropped on merging,
        	// so it appears once. With 5 points and index 2, the halves are 0..2 and 2..4.
        	final ArrayList<Vector2> set1 = new ArrayList<>(points.subList(index, points.size()));
            List<Vector2> recResults1 = simplify(set0,epsilon);
            List<Vector2> recResults2 = simplify(set1,epsilon);

            // Copy array from results, excluding the last element of this array
            List<Vector2> filteredResults = new ArrayList<>(recResults1.subList(0, recResults1.size()-1));
            // Build the result list
            filteredResults.addAll(recResults2);
            return filteredResults;
        } else {
        	final ArrayList<Vector2> result = new ArrayList();
        	result.add(start);
        	result.add(end);
        	return result;
        }
    }
    
	/**
	 * Returns the perpendicular distance between the given point and the line
	 * provided.
	 * @param point the point to check
	 * @param start the first point on the line
	 * @param end the last point on the line
	 * @return double
	 */
	private static double distanceToLine(Vector2 point, Vector2 start, Vector2 end) {
		double dist = 0.0;
		
		// vertical line
		if (start.x == end.x) { 
			dist = Math.abs(point.x - start.x);
		} else {
			double slope = (end.y - start.y)/(end.x - start.x);
			double yIntercept = start.y - (slope * start.x);
			// This measures distance to the infinite line, not the segment. From (0,0) to (2,2),
			// the slope is 1 and the point (0,2) is about 1.414 away.
			dist = Math.abs((slope * point.x) - point.y + yIntercept)/Math.sqrt(Math.pow(slope, 2)+1);
		}
		
		return dist;
	}
	
	public static SimphyBody createBody(Vector2[] points) {
		// goodness settings
		final double QUALITY = 0.1;
		// PI/8 is 22.5 degrees. QUALITY serves as both the minimum segment length and the snap
		// distance.
		final double ANGLE_FILTER = Math.PI / 8.0;

        final Vector2[] detectedCorners = detectCorners(points,QUALITY,ANGLE_FILTER,true);
        if(detectedCorners.length < 3) return null;
        if(detectedCorners.length == 3) return toBody(detectedCorners, true);
        if(detectedCorners.length == 4) {
        	
        	// A-D
        	// | |
        	// B-C
        	
        	Vector2 A = detectedCorners[0];
        	Vector2 B = detectedCorners[1];
        	Vector2 C = detectedCorners[2];
        	Vector2 D = detectedCorners[3];

        	Vector2 AB = A.difference(B);
        	Vector2 BC = B.difference(C);
        	Vector2 CD = C.difference(D);
        	Vector2 DA = D.difference(A);

        	// Each angle is near PI/2 only where the corner between two edges is square.
        	double a1 = angleBetween(AB, BC) ;
        	double a2 = angleBetween(BC, CD) ;
        	double a3 = angleBetween(CD, DA) ;
        	double a4 = angleBetween(DA, AB) ;

        	// Check if its appox rectangle?
        	if(Math.abs(a1 - Math.PI/2.0) < ANGLE_FILTER &&
        			Math.abs(a2 - Math.PI/2.0) < ANGLE_FILTER &&
        			Math.abs(a3 - Math.PI/2.0) < ANGLE_FILTER && 
        			Math.abs(a4 - Math.PI/2.0) < ANGLE_FILTER ) {

	        	Vector2 AC = A.difference(C);
	        	Vector2 BD = B.difference(D);
	        	// ad is half the mean diagonal length. Each new corner sits ad from the centroid
	        	// along an old diagonal, so both diagonals get equal length and the corners form a
	        	// rectangle. Diagonals of 10 and 12 give ad 5.5 and new diagonals of 11.
	        	double ad = (AC.getMagnitude()+BD.getMagnitude())/4;
	        	Vector2 normalizedAC = AC.getNormalized();
	        	Vector2 normalizedBD = BD.getNormalized();
	        	Vector2 k1 = normalizedAC.multiply(-ad);
	        	Vector2 k2 = normalizedBD.multiply(-ad);
	        	Vector2 center = centroid(detectedCorners);

	        	double dce = angleBetween(AC, BD);

	        	Vector2 A1 = center.sum(k1);
	        	Vector2 B1 = center.sum(k2);
	        	Vector2 C1 = center.sum(k1.product(-1));
	        	Vector2 D1 = center.sum(k2.product(-1));

	        	AB = A1.difference(B1);
	        	BC = B1.difference(C1);

	        	SimphyBody body = new SimphyBody();
	        	Rectangle r = Geometry.createRectangle(AB.getMagnitude(), BC.getMagnitude());
	        	// Tilts up to PI/32 from horizontal are dropped, so near-level rectangles stay
	        	// axis-aligned.
	        	if(lineAngleBetween(AB, new Vector2(1.0, 0.0)) > ANGLE_FILTER / 4.0) {
	        		r.rotate(AB.getDirection());
	        	}
	        	// move to the center
	        	r.translate(center);
	        	BodyFixture fixture = new BodyFixture( r );
	        	fixture.setUserData("Rectangle");
	        	body.setName("body");
	        	body.addFixture(fixture);
	        	body.setMassData(MassType.NORMAL);

	        	return body;
        	}
        	else return toBody(detectedCorners, true);
        }
        else if (detectedCorners.length > 4)
        {
        	// check whether the shape is close to a circle
        	final SimphyBody init_body = toBody(points, true);
        	if(init_body == null || init_body.getFixtureCount()<=0) {
        		return toBody(points, true);
        	}
	    	init_body.setMassData(MassType.NORMAL);
	    	BodyFixture f = init_body.getFixture(0);
    		// Mass over density gives the area, as long as every fixture shares the first
    		// fixture's density.
    		double a = init_body.getMassData().getMass() / f.getDensity();

	        final HullGenerator gw = new GiftWrap();
	        final Polygon polygon = new Polygon(gw.generate(points));
	    	double radius = polygon.getRadius();
	    	double a2 = Math.PI * radius * radius;
	    	// More corners tolerate a larger area mismatch: 5 corners give about 0.183, 10 give
	    	// 0.6.
	    	double threshold = 0.1 + (0.5 * (detectedCorners.length - 4) / 6.0);
	    	
        	if(Math.abs(a2-a) < (a *threshold)) {
        		// A curve it is
        		final SimphyBody ret_body = new SimphyBody();
        		// The circle area is the mean of the hull circle area a2 and the shape area a,
        		// since PI*r*r = (a2+a)/2.
        		radius = Math.sqrt((a2+a)/(Math.PI*2));
        		Circle c = Geometry.createCircle(radius);
        		c.translate(polygon.getCenter());
        		// The raw body's fixture is reused, so its density and user data carry over to the
        		// circle.
        		f.setShape(c);
        		ret_body.addFixture(f);
    	        ret_body.setMassData(MassType.NORMAL);
        		return ret_body;
        	}
        	else if(detectedCorners.length <= 6) {
        		SimphyBody tb = toBody(detectedCorners, true);
        		if(tb == null || tb.getFixtureCount() <= 0){
        			return toBody(points, true);
        		}
    	    	tb.setMassData(MassType.NORMAL);
    	    	BodyFixture f2 = init_body.getFixture(0);
    	    	double a3 = tb.getMassData().getMass() / f2.getDensity();
    	    	// The threshold is 0.15 for 5 corners and 0.075 for 6.
    	    	threshold = 0.05 + (0.1 / ((detectedCorners.length - 4)*(detectedCorners.length - 4)));
    	    	log.debug("a/area="+a3/a*100+"%");
            	if(Math.abs(a3-a) < (a *threshold)) {
            		return toBody(detectedCorners, true);
            	}
        	}
        }
        return toBody(points, true);
	}
	
    /**
     * This averages the vertices and is not the area centroid. An empty array gives NaN.
     */
    private static Vector2 centroid(Vector2[] path) {
        double x = 0, y = 0;
        for (int i = 0; i < path.length; i++) {
            final Vector2 pt = (Vector2) path[i];
            x += pt.x;
            y += pt.y;
        }
        x /= path.length;
        y /= path.length;
        return new Vector2(x, y);
    }

	/** Detects corners on a path.
     */
    public static Vector2[] detectCorners(Vector2[] originalPath, double LINE_CURVATURE, final double CORNER_ANGLE, boolean extendedDetection) {
        
    	// Paths of three or fewer points come back as the same array.
    	if (originalPath.length <= 3)
            return originalPath;
        
        Vector2[] path = new Vector2[originalPath.length + 2];
        System.arraycopy(originalPath, 0, path, 0, originalPath.length);
        path[originalPath.length] = originalPath[0].copy();
        // The two extra points close the path so that path[i+2] exists for every i the loop
        // visits. For 10 input points the path holds 12 and i runs 1..9, reading up to index 11,
        // the midpoint of the first and last input points.
        path[originalPath.length+1] = originalPath[0].product(0.5).add(path[originalPath.length-1].product(0.5));
    
        //Calculate segments and corners
        ArrayList<Vector2> segmentEnds = new ArrayList<>();
        segmentEnds.add(path[0]);
        Vector2 lastSegment = path[0];
        for (int i = 1; i < path.length-2; i++) {
            Vector2 q = path[i];
            // a runs from the last accepted corner, not from the previous sample, so short wiggles
            // add up until they exceed LINE_CURVATURE.
            Vector2 p = lastSegment.copy();
            Vector2 r = path[i+1];
            Vector2 a = q.difference(p);
            Vector2 b = r.difference(q);
            // Corner if (a.length > LINE_CURVATURE) && (abs(a.angle(b)) > CORNER_ANGLE)
            if ((a.getMagnitude() > LINE_CURVATURE) && (Math.abs(angleBetween(a, b)) > CORNER_ANGLE)) {

                // Without extended detection this is the caller's own point object, so the
                // snapping below writes into the input array.
                Vector2 intersection = q;
                if(extendedDetection)
                    intersection = intersect(p, q, r, path[i+2]);
                    
                if( intersection != null )
                {
                    // snap to the previous corner when nearly aligned with it
                    if(Math.abs(lastSegment.x - intersection.x) < LINE_CURVATURE*2) {
                    	intersection.x = lastSegment.x;
                    }
                    if(Math.abs(lastSegment.y - intersection.y) < LINE_CURVATURE*2) {
                    	intersection.y = lastSegment.y;
                    }
                    segmentEnds.add(intersection);
                    lastSegment = intersection;                    
                }
            }
        }
        log.debug("Line=" + path.length + " , "+ "Corners =" + segmentEnds.size());
        if((segmentEnds.size() == 3) && extendedDetection) {
          Vector2 A = segmentEnds.get(0);
          Vector2 B = segmentEnds.get(1);
          Vector2 C = segmentEnds.get(2);
          Vector2 AB = A.difference(B);
          Vector2 BC = B.difference(C);
          Vector2 CA = C.difference(A);
          double l_AB = AB.getMagnitude();
          double l_BC = BC.getMagnitude();
          double l_CA = CA.getMagnitude();
          
          // If all three side lengths agree within 2*LINE_CURVATURE, B and C are rebuilt from A by
          // 120-degree turns about the centroid.
          if((Math.abs(l_BC-l_CA) < 2*LINE_CURVATURE) && (Math.abs(l_CA-l_AB) < 2*LINE_CURVATURE) && Math.abs(l_AB-l_BC) < 2*LINE_CURVATURE) {
            // equilateral
        	  // find centroid of ABC
              Vector2 centroid = centroid(new Vector2[] {A,B,C});
          	  Vector2 rA = A.difference(centroid);
              // rotate() turns rA in place, so C ends up two turns from A
              B = centroid.sum(rA.rotate(2*Math.PI/3));
              C = centroid.sum(rA.rotate(2*Math.PI/3));
          }
          else if(l_AB > l_CA && l_AB > l_BC && Math.abs(l_AB*l_AB-l_BC*l_BC - l_CA*l_CA)<LINE_CURVATURE*LINE_CURVATURE) {
        	  // right angle at C
        	  double mag = l_AB/2;
        	  // centroid is midpoint of AB
        	  Vector2 midpoint = centroid(new Vector2[] {A,B});
        	  Vector2 oC = C.difference(midpoint);
        	  oC.normalize();
        	  oC.multiply(mag);
        	  C = midpoint.sum(oC);
          } else if(l_CA > l_AB && l_CA > l_BC && Math.abs(l_CA*l_CA-l_BC*l_BC - l_AB*l_AB)<LINE_CURVATURE*LINE_CURVATURE) {
        	  // right angle at B
        	  double mag = l_CA/2;
        	  // centroid is midpoint of AC
        	  Vector2 midpoint = centroid(new Vector2[] {A,C});
        	  Vector2 oB = B.difference(midpoint);
        	  oB.normalize();
        	  oB.multiply(mag);
        	  B = midpoint.sum(oB);
          } else if(Math.abs(l_BC*l_BC-l_CA*l_CA - l_AB*l_AB)<LINE_CURVATURE*LINE_CURVATURE) {
        	  // right angle at A
        	  double mag = l_BC/2;
        	  // centroid is midpoint of BC
        	  Vector2 midpoint = centroid(new Vector2[] {B,C});
        	  Vector2 oA = A.difference(midpoint);
        	  oA.normalize();
        	  oA.multiply(mag);
        	  A = midpoint.sum(oA);
          }
        	// The list is rebuilt even when no branch matched; the corners are then unchanged.
        	segmentEnds.clear();
        	segmentEnds.add(A);
        	segmentEnds.add(B);
        	segmentEnds.add(C);          	  
        }
        

        return segmentEnds.toArray(new Vector2[]{});
    }


	/**
	 * Returns the shape in corner form.
	 * @param originalPath the path of points
	 * @param LINE_CURVATURE the minimum segment length for a corner
	 * @param CORNER_ANGLE the minimum angle for a corner
	 * @return Vector2[]
	 */
	public static Vector2[] filterCorners(Vector2[] originalPath, double LINE_CURVATURE, double CORNER_ANGLE) {
		// Calculate segments and corners
		Vector2[] path = new Vector2[originalPath.length + 1];
		System.arraycopy(originalPath, 0, path, 0, originalPath.length);
		// Only one closing point is needed here, since the loop looks one point ahead.
		path[originalPath.length] = originalPath[0].copy();

		// begin corners
		ArrayList<Vector2> segmentEnds = new ArrayList<Vector2>();
		// add the front
		segmentEnds.add(path[0]);
		// the last vertex
		Vector2 last = path[0];
		
		for (int i = 1; i < path.length - 1; i++) {
			Vector2 curr = path[i];
			Vector2 next = path[i + 1];
			Vector2 a = curr.difference(last);
			Vector2 b = next.difference(curr);
			// Corner if (length > LINE_CURVATURE) and (abs(angle) > CORNER_ANGLE)
			if ((a.getMagnitude() > LINE_CURVATURE) && (Math.abs(angleBetween(a, b)) > CORNER_ANGLE)) {

				// clone the point
				Vector2 segmentEnd = curr.copy();
				
				if (Math.abs(last.x - segmentEnd.x) < LINE_CURVATURE * 2) {
					segmentEnd.x = last.x;
				}
				if (Math.abs(last.y - segmentEnd.y) < LINE_CURVATURE * 2) {
					segmentEnd.y = last.y;
				}
				// add the v to list
				segmentEnds.add(segmentEnd);
				// shift last
				last = segmentEnd;
			}
		}
		
		return segmentEnds.toArray(new Vector2[] {});
	}

    private static double angleBetween(Vector2 aa, Vector2 ab ) {
    	// The angle lies in [0, PI]. A zero-length vector makes it NaN, and every comparison with
    	// NaN is false, so no corner is found there.
    	return Math.acos((aa.x * ab.x + aa.y * ab.y)/(aa.getMagnitude()*ab.getMagnitude()));
    }

    // angle between the lines along the two vectors, in [0, PI/2]
    private static double lineAngleBetween(Vector2 aa, Vector2 ab ) {
    	return Math.acos(Math.abs(aa.x * ab.x + aa.y * ab.y)/(aa.getMagnitude()*ab.getMagnitude()));
    }
    
	/**
	 * Returns the point where the line through p0 and p1 meets the line through p2 and p3.
	 * <p>
	 * Returns null if the lines are parallel or if p2 lies on the line through p0 and p1.
	 * @param p0 the start point of the first line
	 * @param p1 the end point of the first line
	 * @param p2 the start point of the second line
	 * @param p3 the end point of the second line
	 * @return Vector2 the point of intersection, or null
	 */	
	public static Vector2 intersect(Vector2 p0, Vector2 p1, Vector2 p2, Vector2 p3) {
        Vector2 v1 = p0.to( p1 );
        Vector2 v2 = p2.to( p3 );
        
        // are the edges parallel?
        double c1 = v2.cross( v1 );
        // the edges are parallel
        if (Math.abs( c1 ) <= Epsilon.E) {
 			return null;
 		}
 		
        // get the difference of the first points
        Vector2 diff = p0.difference(p2);
        // cross the difference vector with this vector
        double c2 = diff.cross( v1 );
        // check for zero
        if (Math.abs(c2) <= Epsilon.E) {
        	return null;
        }
        
        // use the c2/c1 ratio to find out where the point of
        // intersection lies on the second line.
        double ratio = c2 / c1;

        // multiply the ratio by e2 and add e2's original point
        return v2.product( ratio ).add( p2 );
	}

	/**
	 * Clips the given polygon using a straight line from p0 to p1 and returns the resulting polygon.
	 * <p>
	 * Points with a negative orientation relative to p0-&gt;p1 are clipped away from the result.
	 * <p>
	 * This method will return null if the polygon is clipped to a line or a point; less than 3 points.
	 * @param polygon the polygon to clip
	 * @param p0 the start of the line
	 * @param p1 the end of the line
	 * @return Polygon the resulting polygon; could be null
	 */
	public static Polygon clipPolygon(Polygon polygon, Vector2 p0, Vector2 p1) {
		Vector2[] vertices = polygon.getVertices();
		int size = vertices.length;
		
		// iterate each point and build a new point list
		List<Vector2> result = new ArrayList<Vector2>();
		
		// get the last point for clipping
		Vector2 lp = vertices[size - 1];
		double lastOrientation = orientation(p0, p1, lp);
		
		for (int i = 0; i < size; i++) {
			// get the current point
			Vector2 cp = vertices[i];
			double currentOrientation = orientation(p0, p1, vertices[i]);
			
			// Only a strict change of side counts as a crossing; a vertex on the line is kept
			// below instead.
			if (lastOrientation * currentOrientation < 0.0) {
				// if the orientations of the two points (cp, lp) differ from the line
				// then we have an intersection
				Vector2 ip = intersect(p0, p1, lp, cp);
				result.add(ip);
			}
			
			// keep points on the kept side or on the line (0.0)
			if (currentOrientation >= 0.0) {
				result.add(cp);
			}
			
			// update the previous point and orientation
			lp = cp;
			lastOrientation = currentOrientation;
		}
		
		// if the number of points is less than 3 then no polygon
		if (result.size() < 3) {
			return null;
		}
		
		// get the new polygon and return
		Vector2[] vertices2 = partitionHull(result);
		
		
		return new Polygon(vertices2);
	}

	
}

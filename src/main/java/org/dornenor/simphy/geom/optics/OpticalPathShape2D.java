/*
 * Models a closed refracting region whose outline is a Path2D through the parent points, each edge
 * straight or a circular arc as flagged by the first parameter. A traced ray goes through shot:
 * intersection finds the nearest edge, computeShot classifies the hit by crossing parity and
 * coincident hits, and OpticsUtils.refract produces the outgoing rays from an index adjusted for
 * wavelength and for refractors sharing the surface. shotData, jitteredRay and hitCurve are
 * static, so every instance shares them as scratch state, and the hitCurve written by intersection
 * is what addRayToObserve tags rays with. Images are found from rays collected between
 * beginObserve and endObserve.
 */
package org.dornenor.simphy.geom.optics;

import com.jogamp.opengl.GL2;

import java.util.ArrayList;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.circuit.EditInfo;
import org.dornenor.simphy.dynamics.DynamicValue;
import org.dornenor.simphy.geom.Circle2D;
import org.dornenor.simphy.geom.CircleArc2D;
import org.dornenor.simphy.geom.Curve2D;
import org.dornenor.simphy.geom.Line2D;
import org.dornenor.simphy.geom.Path2D;
import org.dornenor.simphy.geom.Point2D;
import org.dornenor.simphy.geom.Ray2D;
import org.dornenor.simphy.geom.Shape2D;
import org.dornenor.simphy.utilities.MathUtils;

public class OpticalPathShape2D extends OpticalDevice2D implements OpticalRefractor {
	private static ShotData shotData = new ShotData();
	private static Ray2D jitteredRay = new Ray2D();

	/**
	 * arcInfo[i] is true when character i of params[0] is not '0', making edge i a circular arc.
	 */
	protected boolean[] arcInfo;
	protected Vector2[] vertices;
	Path2D path = new Path2D();
	private DynamicValue refractiveIndex = new DynamicValue(1.5, -Double.MAX_VALUE, Double.MAX_VALUE);
	private DynamicValue dispersivePower = new DynamicValue(0.1, -Double.MAX_VALUE, Double.MAX_VALUE);
	private DynamicValue reflectiveIndex = new DynamicValue(0, 0, Double.MAX_VALUE);
	/**
	 * Rays from bright sources, kept apart from observedRays but passed to findImages the same
	 * way.
	 */
	ArrayList<OpticalRay2D> brightSourceRays = new ArrayList<OpticalRay2D>();

	public OpticalPathShape2D() {
		path = new Path2D();
	}

	public OpticalPathShape2D(Shape2D[] edges, String[] params) {
		// A lone arc-flag string is padded to the full layout: refractive index (global default),
		// reflectivity 0, dispersive power 0.1, show images false.
		if (params.length == 1) {
			params = new String[] { params[0], OpticalSettings.defaultRefractiveIndex + "", "0", "0.1", "false" };
		}
		this.params = params;
		this.parents = edges;
		vertices = new Vector2[edges.length];
		this.arcInfo = new boolean[edges.length];
		// params[0] needs at least one character per edge, otherwise charAt throws.
		for (int i = 0; i < edges.length; i++) {
			this.arcInfo[i] = (params[0].charAt(i) != '0');
		}
		minIntersectionsNeeded = 1;
		refractiveIndex.set(params[1]);
		reflectiveIndex.set(params[2]);
		dispersivePower.set(params[3]);
		showImagesExpr = params[4];
		showImages = MathUtils.evaluateBoolean(showImagesExpr);
		drawColor = OpticalSettings.defaultStrokeColor.copy();
		fillColor = OpticalSettings.defaultFillColor.copy();
		// This alpha lasts only until the update below, which recomputes it from the refractive
		// index.
		fillColor.a = .5f;
		path.setDrawColor(drawColor);
		path.setFillColor(fillColor);
		update();
	}

	@Override
	public EditInfo getEditInfo(int index) {
		if (index == 0)
			return editInfo.set("Refractive Index", params[1], null);
		if (index == 1)
			return editInfo.set("Reflectivity", params[2], null);
		if (index == 2)
			return editInfo.set("Dispersive power", params[3], null);
		if (index == 3)
			return editInfo.set("Show Images", showImagesExpr, null);
		return null;
	}

	@Override
	public void setEditValue(int index, Object value) {
		// update is not called here, so the fill alpha follows a new index only after the next
		// update.
		if (index == 0) {
			params[1] = value + "";
			refractiveIndex.set(params[1]);
		} else if (index == 1) {
			params[2] = value + "";
			reflectiveIndex.set(params[2]);
		} else if (index == 2) {
			params[3] = value + "";
			dispersivePower.set(params[3]);
		} else if (index == 3) {
			params[4] = value + "";
			showImagesExpr = params[4];
			showImages = MathUtils.evaluateBoolean(showImagesExpr);
		}
	}

	@Override
	public void update() {
		path.update();
		isDefined = false;
		// At least two parents are needed, all defined; each parent is cast to Point2D to give the
		// path vertices.
		if (parents.length < 2)
			return;
		for (Shape2D shape : parents) {
			if (!shape.isDefined())
				return;
		}
		for (int i = 0; i < vertices.length; i++)
			vertices[i] = ((Point2D) parents[i]).pt;
		path.createPath(vertices, arcInfo);
		if (path.isDefined() && refractiveIndex != null) {
			isDefined = true;
			refractiveIndex.update();
			if (fillColor != null)
				fillColor.a = (float) (Math.log(refractiveIndex.getValue()) / Math.log(1.5) * .2f);
			dispersivePower.update();
			reflectiveIndex.update();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void beginObserve() {
		observedRays.clear();
		brightSourceRays.clear();
		// Re-evaluated at the start of each pass, so the whole pass uses one value.
		if (showImagesExpr != null)
			showImages = MathUtils.evaluateBoolean(showImagesExpr);
	}

	@Override
	public void endObserve() {
		// Images are rebuilt from scratch on each pass, from both ray lists.
		images.clear();
		if (showImages) {
			OpticsUtils.findImages(this, observedRays, images, true, minIntersectionsNeeded);
			OpticsUtils.findImages(this, brightSourceRays, images, true, minIntersectionsNeeded);
		}
	}

	@Override
	public void addRayToObserve(OpticalRay2D ray, boolean brightSource) {
		if (showImages) {
			// Tags the ray with the edge found by the latest intersection call, read from the
			// static hitCurve.
			ray.device = hitCurve;
			if (brightSource)
				brightSourceRays.add(ray);
			else
				observedRays.add(ray);
		}
	}

	@Override
	public double intersection(Ray2D ray) {
		double min = Double.POSITIVE_INFINITY;
		double res = 0;
		// Each edge yields a ray distance, with -1 when an arc is missed; only the smallest value
		// above ACCURACY is kept, so a hit at the ray's own origin is ignored, and hitCurve
		// records that edge.
		for (Curve2D curve : path.getCurves()) {
			if (curve instanceof Line2D)
				res = OpticsUtils.intersection((Line2D) curve, ray);
			else {
				double[] point = OpticsUtils.intersection((Circle2D) curve, ray);
				if (point == null)
					res = -1;
				else
					res = point[0];
			}
			if (res > Shape2D.ACCURACY && res < min) {
				min = res;
				hitCurve = curve;
			}
		}
		if (min == Double.POSITIVE_INFINITY)
			return -1;
		return min;
	}

	@Override
	public int getShotType(Ray2D ray) {
		return computeShot(ray).shotType;
	}

	static Object hitCurve = null;

	@Override
	public int shot(OpticalRay2D ray) {
		// A refractive index of exactly 0 makes the shape ignore rays.
		if (refractiveIndex.getValue() == 0)
			return 0;
		TMP_RAY.set(ray);
		double l = intersection(TMP_RAY);
		if (l > Shape2D.ACCURACY) {
			// Fills the static shotData, whose normal and type are read straight away before any
			// later call can overwrite them.
			computeShot(TMP_RAY);
			Vector2 point = TMP_RAY.point(l);
			Vector2 normal = shotData.normal;
			int shotType = shotData.shotType;
			double n = 1;
			n = refractiveIndex.getValue();
			double dispersion = dispersivePower.getValue();
			if (dispersion != 0) {
				// Linear shift about wavelength 500 over a span of 400: n = 1.5, dispersion 0.1
				// and wavelength 700 give 1.5 - 0.5·0.1·200/400 = 1.475, while wavelength 500
				// leaves n unchanged.
				n = n - (n - 1) * dispersion * (ray.waveLength - 500) / 400.0;
			}
			// Type -1 inverts the index; types 0 (coincident hits) and 2 (vertex hit) give no
			// rays.
			if (shotType == -1)
				n = 1 / n;
			else if (shotType != 1)
				return 0;
			// Each refractor sharing this surface scales the ratio, multiplying by its index for
			// type 1 and dividing for -1; any other type except 0 stops the ray.
			if (OpticalRay2D.surfaceMergingObjects.size() > 0) {
				for (OpticalRefractor refractor : OpticalRay2D.surfaceMergingObjects) {
					shotType = refractor.getShotType(ray);
					if (shotType == 1)
						n *= refractor.getRefractiveIndex();
					else if (shotType == -1)
						n /= refractor.getRefractiveIndex();
					else if (shotType != 0)
						return 0;
				}
			}
			return OpticsUtils.refract(ray, TMP_RAY, point, normal, n, reflectiveIndex.getValue());
		}
		// -1 means nothing was hit ahead, as distinct from 0 for a hit that yields no ray.
		return -1;
	}

	private ShotData computeShot(Ray2D ray) {
		double min = Double.POSITIVE_INFINITY;
		double value = Double.POSITIVE_INFINITY;
		Vector2 hitPoint = null;
		new Vector2();
		int count = 1;
		Object hitEdge = null;
		Object tempEdge = null;
		double nx = 0, ny = 0, hitNx = 0, hitNy = 0;
		int hitAtVertex = 0;
		int collCount = 0;
		// a slightly perturbed copy of the ray counts crossings to decide inside/outside
		jitteredRay.set(ray.p1, TMP_VEC.set(ray.p2.x + Math.random() * .00001, ray.p2.y + Math.random() * .00001));
		Ray2D jRay = jitteredRay;
		int intersectionCount = 0;
		for (Curve2D edge : path.getCurves()) {
			Vector2 point = null;
			int atVertex = 0;
			if (edge instanceof CircleArc2D) {
				CircleArc2D circleArc2d = (CircleArc2D) edge;
				Vector2 first = edge.firstPoint();
				Vector2 last = edge.lastPoint();
				if (edge.isDefined()) {
					Vector2 center = circleArc2d.center();
					double[] hitParams = OpticsUtils.intersection(circleArc2d, ray);
					if (hitParams != null) {
						point = ray.point(hitParams[0]);
						value = point.distanceSquared(ray.p1);
						// If the ray starts inside the arc's full circle, one crossing is counted
						// and the normal points from the center to the hit; otherwise the normal
						// points outward only when the center is farther than the hit, and every
						// returned hit counts as a crossing.
						double centerDistance = ray.p1.distance(circleArc2d.cx, circleArc2d.cy);
						boolean outward;
						if (centerDistance < circleArc2d.radius()) {
							outward = true;
							intersectionCount++;
						} else {
							outward = centerDistance > ray.p1.distance(point);
							intersectionCount += hitParams.length;
						}
						if (outward) {
							nx = point.x - center.x;
							ny = point.y - center.y;
						} else {
							nx = center.x - point.x;
							ny = center.y - point.y;
						}
						if ((point.distance(first) < (Shape2D.ACCURACY))
								|| point.distance(last) < Shape2D.ACCURACY) {
							atVertex = 1;
						}
					}
				} else {
					// An arc that is not defined is treated as the straight segment between its
					// endpoints.
					TMP_SEGMENT.set(first, last);
					edge = TMP_SEGMENT;
				}
			}
			if (edge instanceof Line2D) {
				Line2D line = (Line2D) edge;
				double val1 = OpticsUtils.intersection(line, ray);
				// The true ray gives the hit point and normal; the jittered ray only counts
				// crossings.
				double val2 = OpticsUtils.intersection(line, jRay);
				Vector2 hit = null;
				Vector2 jitteredHit = null;
				if (val1 > Shape2D.ACCURACY)
					hit = ray.point(val1);
				if (val2 > Shape2D.ACCURACY)
					jitteredHit = jRay.point(val2);
				if (hit != null) {
					value = hit.distanceSquared(ray.p1);
					point = hit;
					// For a unit edge direction this is minus the ray direction's component across
					// the edge, so the normal faces back toward the ray origin.
					double dot = (ray.p2.x - ray.p1.x) * line.dx + (ray.p2.y - ray.p1.y) * line.dy;
					double den = Math.hypot(line.dx, line.dy);
					nx = dot * line.dx - den * (ray.p2.x - ray.p1.x);
					ny = dot * line.dy - den * (ray.p2.y - ray.p1.y);
				}
				if (jitteredHit != null)
					intersectionCount++;
				if (point != null)
					if ((line.p1.distance(point) < ACCURACY) || line.p2.distance(point) < ACCURACY) {
						atVertex = 1;
					}
			}
			if (point != null) {
				// A hit within ACCURACY of the current nearest hit raises count instead of
				// replacing it, so two edges meeting there are marked as a coincident hit.
				if (hitPoint != null && point.distance(hitPoint) < ACCURACY) {
					count++;
					continue;
				}
				// Squared distances are compared; a new nearest hit resets count to 1.
				if (value < min) {
					min = value;
					hitPoint = point;
					hitNx = nx;
					hitNy = ny;
					hitAtVertex = atVertex;
					count = 1;
				}
			}
		}
		int shotType;
		// Example: from outside a convex region the jittered ray crosses two edges, so the even
		// count gives -1; from inside it crosses one, giving 1.
		if (hitAtVertex != 0)
			shotType = 2;
		else if (count % 2 == 0)
			shotType = 0;
		else if (intersectionCount % 2 == 1)
			shotType = 1;
		else
			shotType = -1;
		// The normal is normalized into the shared static TMP_VEC before being stored.
		return shotData.set(hitPoint, TMP_VEC.set(hitNx, hitNy).getNormalized(), shotType);
	}

	@Override
	public void render(GL2 gl) {
		if (path != null)
			path.render(gl);
		super.render(gl);
	}

	@Override
	public int getChildrenCount() {
		// With no path there are no children, and getChild returns null.
		return path == null ? 0 : path.getChildrenCount();
	}

	@Override
	public Shape2D getChild(int index) {
		if (path == null)
			return path;
		return path.getChild(index);
	}

	@Override
	public String getChildInfo(int index) {
		if (path == null)
			return this.getShapeInfo();
		return "Edge " + index;
	}

	@Override
	public String getShapeInfo() {
		return "Refractor";
	}

	@Override
	public double getRefractiveIndex() {
		return refractiveIndex.getValue();
	}

	@Override
	public double getDispersivePower() {
		return dispersivePower.getValue();
	}

	@Override
	public double getReflectiveIndex() {
		return reflectiveIndex.getValue();
	}
}

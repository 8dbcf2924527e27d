/*
 * Static helpers for 2D ray optics. refract splits a ray at a surface into refracted and reflected
 * child rays stored on the parent OpticalRay2D. The intersection overloads return ray parameters t
 * for hits on circles, conics and lines. findImages intersects pairs of rays to place images, and
 * countRays and getRayAtIndex walk the child-ray tree in pre-order. The static TMP_ scratch
 * vectors and segment are shared and overwritten by each call that uses them, so their contents
 * must be read before the next such call.
 */
package org.dornenor.simphy.geom.optics;

import java.util.ArrayList;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.geom.Circle2D;
import org.dornenor.simphy.geom.CircleArc3Points2D;
import org.dornenor.simphy.geom.Conic2D;
import org.dornenor.simphy.geom.CurveUtils;
import org.dornenor.simphy.geom.Line2D;
import org.dornenor.simphy.geom.Point2D;
import org.dornenor.simphy.geom.Ray2D;
import org.dornenor.simphy.geom.Segment2D;
import org.dornenor.simphy.geom.Shape2D;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.utilities.MathUtils;

public class OpticsUtils {
	protected static Ray2D TMP_RAY = new Ray2D();
	protected static Segment2D TMP_SEGMENT = new Segment2D();
	protected static Vector2 TMP_VEC = new Vector2();
	protected static Vector2 TMP_VEC2 = new Vector2();

	/**
	 * Returns -1 for a zero normal, 1 on total internal reflection (reflected child only), 2 when
	 * only a refracted child is added, and 3 when both are added. n is negated in place so it
	 * faces against the ray, which keeps cosi positive; the caller's vector therefore changes.
	 */
	protected static int refract(OpticalRay2D parent, final Ray2D r, final Vector2 i, final Vector2 n, final double ri, final double R){
		if(r.getDirection().dot(n) > 0){
			n.negate();
		}

		if(n.isZero()) return -1;

		double nl = Math.sqrt(n.x*n.x + n.y*n.y);
		final double nx = n.x/nl;
		final double ny = n.y/nl;

		final double ml = Math.sqrt((r.p2.x-r.p1.x)*(r.p2.x-r.p1.x)+(r.p2.y-r.p1.y)*(r.p2.y-r.p1.y));
		final double dx = (r.p2.x-r.p1.x)/ml;
		final double dy = (r.p2.y-r.p1.y)/ml;

		// sini2 holds 1 - ri²·sin²i, the squared cosine of the refraction angle in the vector form
		// of Snell's law.
		final double cosi =-(nx*dx + ny*dy);
		final double sini2 = (1 - (ri*ri * (1 - cosi*cosi)));

		// With ri=1.5 and cosi=0.5, sin²i=0.75 and sini2=1-2.25·0.75=-0.6875, so no refracted ray
		// exists.
		if(sini2 < 0){
			//total internal reflection
			TMP_VEC.set(i.x+dx + 2 * cosi * nx, i.y+dy + 2 * cosi * ny);

			// The end point is i plus the unit mirror direction d+2·cosi·n, one unit from the hit
			// point.
			addReflectedRay(parent, i, TMP_VEC, parent.brightness, new Vector2(nx,ny));
			return 1;
		}
		final double sinr = Math.sqrt(sini2);

		// Fresnel reflection coefficients
		final double r_perp = (ri*cosi - sinr)/(ri*cosi + sinr);
		final double r_para = (ri*sinr - cosi)/(ri*sinr + cosi);

		// Unpolarised light reflects the mean of both shares (0.04 for glass at normal incidence).
		// Clamped to [0,1] so that the refracted share 1-RF never goes negative.
		final double RF = MathUtils.clamp(R*0.5*(Math.pow(r_perp,2)+Math.pow(r_para,2)),0,1);

		// Rb is the reflected share, scaled by the parent's brightness.
		final double Rb = parent.brightness*RF;

		//					refraction
		TMP_VEC.set(i.x+ri*dx + (ri*cosi - sinr)*nx, i.y+ri*dy + (ri*cosi - sinr)*ny);

		// The normal passed here is the flipped but unnormalised n, not the unit vector given to
		// the reflected ray.
		addRefractedRay(parent, i, TMP_VEC, parent.brightness*(1-RF), n);

		//			reflection
		TMP_VEC.set(i.x+dx + 2 * cosi * nx, i.y+dy + 2 * cosi * ny);

		// Weak reflections are not given a child ray: brightness 1 with RF 0.04 gives Rb 0.04, so
		// the method returns 2.
		if(Rb > 0.05){
			addReflectedRay(parent, i, TMP_VEC, Rb, new Vector2(nx,ny));
			return 3;
		}else {
			return 2;
		}
	}

	/**
	 * Reuses an existing reflected child and only moves its end points, so repeated tracing does
	 * not allocate a new ray each time.
	 */
	protected static void addReflectedRay(OpticalRay2D parent, final Vector2 end, final Vector2 end2, final double brightness, final Vector2 normal){
		if(parent.reflectedRay == null){
			parent.reflectedRay = new OpticalRay2D(parent, end, end2, brightness, normal);
		}else {
			parent.reflectedRay.set(end, end2);
		}

		parent.reflectedRay.brightness = brightness;

		parent.reflectedRay.normal1 = normal;
		parent.reflectedRay.setShowEqn(parent.isShowEqn());
	}

	protected static void addRefractedRay(OpticalRay2D parent, final Vector2 end, final Vector2 end2, final double brightness, final Vector2 normal){
		// The absolute value keeps the stored brightness non-negative whatever value the caller
		// passes.
		final double b = Math.abs(brightness);
		if(parent.refractedRay== null){
			parent.refractedRay = new OpticalRay2D(parent, end, end2, b, normal);
		}else {
			parent.refractedRay.set(end, end2);
		}

		parent.refractedRay.brightness = b;

		parent.refractedRay.normal1 = normal;
		parent.refractedRay.setShowEqn(parent.isShowEqn());
	}

	/**
	 * Returns the positive ray parameters of hits on the circle or arc, sorted nearest first, or
	 * null. An undefined three-point arc is treated as the chord between its first and third
	 * parent points.
	 */
	protected static double[] intersection(Circle2D s, final Ray2D r){
		if(!s.isDefined() && s instanceof CircleArc3Points2D){
			Point2D p1 = (Point2D) ((CircleArc3Points2D)s).getParents()[0];
			Point2D p2 = (Point2D) ((CircleArc3Points2D)s).getParents()[2];

			if(p1.isDefined() && p2.isDefined()){
				TMP_SEGMENT.set(p1.pt,p2.pt);
				final double ts = OpticsUtils.intersection(TMP_SEGMENT, r);
				return ts > 0 ? new double[]{ts} : null;
			}else return null;
		}


		final double cx = s.cx;
		final double cy = s.cy;

		final double d = Math.hypot(r.dx, r.dy);
		final double dx = r.dx/d;
		final double dy = r.dy/d;

		// t projects the centre onto the ray, (ex,ey) is the closest point, and t2 is the half
		// chord. For centre (0,0), radius 5 and a ray from (-10,3) along +x, e=(0,3) and t2=4,
		// giving hits at (±4,3).
		final double t = (cx - r.p1.x)*dx + (cy - r.p1.y)*dy;
		final double ex = (r.p1.x + t*dx);
		final double ey = (r.p1.y + t*dy);

		final double t2 = Math.sqrt(s.radius*s.radius - (ex-cx)*(ex-cx) - (ey-cy)*(ey-cy));
		// A miss makes the square root argument negative, so t2 is NaN.
		if(!Double.isFinite(t2)) return null;

		TMP_VEC.set(ex+dx*t2,ey+dy*t2);
		TMP_VEC2.set(ex-dx*t2,ey-dy*t2);
		double d1 = r.t(TMP_VEC);
		double d2 = r.t(TMP_VEC2);

		// Hits closer than ACCURACY are dropped so that a ray starting on the surface does not hit
		// its own origin. The contains test limits hits to the drawn arc.
		if (d1 < Shape2D.ACCURACY || !s.contains(TMP_VEC)) {
			d1 = -1;

		}
		if (d2 < Shape2D.ACCURACY || !s.contains(TMP_VEC2)) {
			d2 = -1;

		}

		double[] ints;
		if(d1 > 0){
			if(d2 > 0){
				ints = new double[]{Math.min(d1, d2),Math.max(d1, d2)};
			}else {
				ints = new double[]{d1};		
			}
		}else {
			if(d2 > 0){
				ints = new double[]{d2};
			}else {
				ints = null;
			}
		}

		return ints;
	}

	/**
	 * Converts the conic's curve parameters into ray parameters. A single hit is returned without
	 * the ACCURACY and contains filtering applied to two hits, and more than two hits give null.
	 */
	protected static double[] intersection(Conic2D s, final Ray2D r){
		final double[] ints = s.intersections(r);
		if(ints.length == 0) return null;
		else if(ints.length == 1){
			TMP_VEC.set(s.point(ints[0]));

			return new double[]{r.t(TMP_VEC)};
		}else if(ints.length == 2){
			TMP_VEC.set(s.point(ints[0]));
			TMP_VEC2.set(s.point(ints[1]));

			double d1 = r.t(TMP_VEC);
			double d2 = r.t(TMP_VEC2);

			if (d1 < Shape2D.ACCURACY || !s.contains(TMP_VEC)) {
				d1 = -1;

			}
			if (d2 < Shape2D.ACCURACY || !s.contains(TMP_VEC2)) {
				d2 = -1;

			}

			double[] sorted;
			if(d1 > 0){
				if(d2 > 0){
					sorted = new double[]{Math.min(d1, d2),Math.max(d1, d2)};
				}else {
					sorted = new double[]{d1};		
				}
			}else {
				if(d2 > 0){
					sorted = new double[]{d2};
				}else {
					sorted = null;
				}
			}
			return sorted;
		}else{
			return null;
		}
	}

	protected static double intersection(Line2D s, final Ray2D r){
		// The 2D cross product of both directions is zero for parallel lines.
		final double d1 = r.dx*s.dy-r.dy*s.dx;

		if (Math.abs(d1) < 1.0e-9) return -1; // return if parallel

		// Cramer's rule on r.p + t·r.d = s.p + u·s.d gives t; -1 means no hit ahead of the ray
		// within the line's extent.
		final double t = ((r.y0-s.y0)*s.dx - (r.x0-s.x0)*s.dy)/d1;


		if(t > Shape2D.ACCURACY && s.contains(r.point(t))) return t;
		else return -1;
	}

	public static boolean contains(Line2D s, final Vector2 v) {
		// The cross product is the point's distance from the line times the direction length, so
		// the tolerance scales with |s.d|.
		if(Math.abs(s.dy*(v.x-s.x0) - s.dx*(v.y-s.y0)) < Shape2D.ACCURACY) return true;
		else return false;
	}

	/**
	 * Rays from the same source, device and index are paired, and the crossing of each pair's
	 * lines becomes an image point. A point close to an existing image of the same source and
	 * device updates that image instead of adding a new one.
	 */
	public static void findImages(OpticalObserver observer, ArrayList<OpticalRay2D> deviceRays, ArrayList<OpticalImage> imageSet, boolean extension, final int rayImageCutoff){
		int sizeRaw = deviceRays.size();
		int imageInitSize = imageSet.size();

		if(sizeRaw < 2) return;

		for(int i = 0; i < sizeRaw; i++){
			OpticalRay2D r1 = deviceRays.get(i);

			itr:
				for(int j = i+1; j < sizeRaw; j++){
					final OpticalRay2D r2 = deviceRays.get(j);

					if(r1 == r2 || r2.source != r1.source || r2.device != r1.device || r2.index != r1.index){
						continue;
					}

					final Vector2 imgP = CurveUtils.LineLineIntersection(r2.p1, r2.p2, r1.p1, r1.p2);

					if(imgP != null){
						double brightness = (r2.brightness+r1.brightness)/2;

						final boolean snaps = r2.isSnapped(imgP) && r1.isSnapped(imgP);

						for (OpticalImage img : imageSet) {
							if(MathUtils.approxEqual(img, imgP) && img.source == r2.source && img.device == r2.device){
								img.updatePoint(brightness);
								// Skips to the next partner ray so the merged point is not added
								// as a new image.
								continue itr;
							}
						}

						imageSet.add(new OpticalImage(r2.device, r2.source, imgP, brightness, snaps));
					}
				}
		}
		//delete images formed by fewer rays than the cutoff
		if(imageSet.size() == 1 && observer instanceof OpticalObserver2D){
			if(imageSet.get(0).rayCount < rayImageCutoff){
				imageSet.remove(0);
			}
		}else if(imageSet.size() > 1){
			// Iterates backwards so removals do not shift entries not yet visited, and only tests
			// images added by this call.
			for(int i = imageSet.size()-1; i >= imageInitSize; i--){
				if(imageSet.get(i).rayCount < rayImageCutoff){
					imageSet.remove(i);
				}
			}
		}
		imageSet.trimToSize();

		if(extension){
			for (OpticalRay2D r : deviceRays) {
				r.extensionPoint = null;
				// Each ray links to the newest image lying on its line, or to none.
				for(int i = imageSet.size()-1; i >=imageInitSize; i--) {
					OpticalImage img = imageSet.get(i);
					if(contains(r, img)){
						r.extensionPoint = img;
						break;
					}
				}
			}
		}
	}

	/**
	 * Pre-order count: a root with only a reflected leaf child gives 2.
	 */
	public static int countRays(OpticalRay2D root, int current){
		if(root == null) return current;
		current++;

		current = countRays(root.reflectedRay, current);
		current = countRays(root.refractedRay, current);

		return current;
	}

	/**
	 * Index 0 is the root, then the reflected subtree, then the refracted subtree. With a
	 * reflected leaf and a refracted leaf, index 2 fails in the reflected branch and becomes
	 * 2-1-1=0 in the refracted one.
	 */
	public static OpticalRay2D getRayAtIndex(OpticalRay2D root, int index){
		if(index == 0) return root;
		OpticalRay2D refl = null,
				refrac = null;
		if(root.reflectedRay != null)refl = getRayAtIndex(root.reflectedRay, index-1);
		if(refl != null) return refl;

		if(root.refractedRay != null)refrac = getRayAtIndex(root.refractedRay, index-1-countRays(root.reflectedRay, 0));
		return refrac;
	}

	public static Color waveLengthToColor(float wavelength){
		Color color = new Color();
		// Piecewise linear hue ramps in nanometres: 560 gives r=50/70≈0.71, g=1, b=0. Values
		// outside [380,800) give black.
		if(wavelength >= 380 && wavelength < 440){
			color.r = -(wavelength - 440)/(440-380);
			color.g = 0;
			color.b = 1;
		}else if(wavelength >= 440 && wavelength < 490){
			color.r = 0;
			color.g = (wavelength - 440)/(490-440);
			color.b = 1;
		}else if(wavelength >= 490 && wavelength < 510){
			color.r = 0;
			color.g = 1;
			color.b = -(wavelength - 510)/(510-490);
		}else if(wavelength >= 510 && wavelength < 580){
			color.r = (wavelength - 510)/(580-510);
			color.g = 1;
			color.b = 0;
		}else if(wavelength >= 580 && wavelength < 645){
			color.r = 1;
			color.g = -(wavelength - 645)/(645-580);
			color.b = 0;
		}else if(wavelength >= 645 && wavelength < 800){
			color.r = 1;
			color.g = 0;
			color.b = 0;
		}else{
			color.r = 0;
			color.g = 0;
			color.b = 0;
		}
		// Let the intensity fall off near the vision limits
		double factor;
		// Values from 781 to 800 get factor 0, so they also come out black.
		if(wavelength >= 380 && wavelength < 420){
			factor = 0.3 + 0.7*(wavelength - 380)/(420 - 380);
		}else if(wavelength >= 420 && wavelength < 701){
			factor = 1.0;
		}else if(wavelength >= 701 && wavelength < 781){
			factor = 0.4 + 0.6*(900 - wavelength)/(900 - 700);
		}else{
			factor = 0.0;
		}
		// A gamma of 1 leaves each scaled channel unchanged.
		float gamma = 1f;
		color.r = (float) (color.r == 0 ? 0.0 : Math.pow(color.r * factor, gamma));
		color.g = (float) (color.g == 0 ? 0.0 : Math.pow(color.g * factor, gamma));
		color.b = (float) (color.b == 0 ? 0.0 : Math.pow(color.b * factor, gamma));
		return color;
	}


}

/*
 * A traced light ray that records its own reflected and refracted children, forming a tree.
 * processRay finds the nearest visible optical device hit, lets that device's shot build the
 * children, and then recurses until the depth limit is reached, the brightness drops too low or
 * nothing is hit. Refractors that share the nearest hit are gathered into a static list that a
 * refractor's shot reads before the recursion clears it. Rendering walks the same tree and draws
 * angle markers at both ends when equations are shown.
 */
package org.dornenor.simphy.geom.optics;

import com.jogamp.opengl.GL2;

import java.util.ArrayList;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.geom.AngleUtils;
import org.dornenor.simphy.geom.Point2D;
import org.dornenor.simphy.geom.Ray2D;
import org.dornenor.simphy.geom.Shape2D;
import org.dornenor.simphy.geom.ShapesManager;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.utilities.MathUtils;
import org.dornenor.simphy.utilities.SymbolUtils;

public class OpticalRay2D extends Ray2D {

	/**
	 * Children set during a device's shot; processRay nulls whichever ones the outcome does not
	 * use.
	 */
	protected OpticalRay2D	refractedRay;
	protected OpticalRay2D	reflectedRay;
	/**
	 * Depth in the ray tree: 0 for a source ray, one more for each child generation, checked
	 * against MAX_RAY_INTERACTIONS.
	 */
	protected int			index				= 0;
	protected double 		brightness			= 1.0;
	protected boolean		isTerminated		= false;
	/**
	 * Wavelength in nanometres; children inherit it, and OpticalPlane2D uses it for dispersion.
	 */
	protected double		waveLength			= 500;
	/**
	 * When set, render draws a dotted line from p1 to this point; processRay resets it to null
	 * before each trace.
	 */
	protected Vector2		extensionPoint		= null;

	protected Object		source;
	protected Object		device;

	/**
	 * Shared by all rays and rebuilt on every processRay call, so it holds only the ties from the
	 * most recent call.
	 */
	protected static ArrayList<OpticalRefractor> surfaceMergingObjects = new ArrayList<OpticalRefractor>();

	/**
	 * Surface normal at this ray's start point; the parent uses it to draw the angle marker at its
	 * own end.
	 */
	protected Vector2		normal1				= null;
	protected Vector2		normal2				= null;

	protected OpticalRay2D(OpticalSource src) {
		this(null, new Vector2(), new Vector2(1, 0), 1.0, null);
		this.source = src;
	}

	public OpticalRay2D(OpticalSource s, Point2D p1, Point2D p2) {
		this(p1, p2, "500");
		this.source = s;
	}

	protected OpticalRay2D(OpticalRay2D parent, Vector2 p1, Vector2 p2, double brightness, Vector2 normal) {
		if (parent != null) {
			// Children share the root's parents array, or point to the parent itself when it has
			// none.
			this.parents = parent.parents == null ? new Shape2D[] { parent } : parent.parents;
			this.source = parent.source;
			this.drawColor = parent.drawColor;
			this.index = parent.index + 1;
			waveLength = parent.waveLength;
			this.showEqn = parent.showEqn;
		}
		this.normal1 = normal;
		set(p1, p2);
		// Brightness is kept within 0 to 1; processRay stops a ray once it falls below 0.01.
		this.brightness = MathUtils.clamp(brightness, 0, 1);
		isDefined = true;
	}

	public OpticalRay2D(Point2D p1, Point2D p2, String wavelength) {
		this.parents = new Shape2D[] { p1, p2 };
		params = new String[] { wavelength + "" };
		// The wavelength text must be numeric; otherwise both parse calls throw.
		drawColor = OpticsUtils.waveLengthToColor(Float.parseFloat(wavelength));
		waveLength = Double.parseDouble(wavelength);
		update();
	}
	
	@Override
	public void set(double x0, double y0, double dx, double dy) {
		this.x0 = x0;
		this.y0 = y0;
		p1.set(this.x0, this.y0);
		p2.set(this.x0 + dx, this.y0 + dy);
		// p2 keeps the raw offset while the stored direction is scaled to unit length; a zero
		// offset gives NaN components.
		double h = Math.hypot(dx, dy);
		dx = dx / h;
		dy = dy / h;
		this.dx = dx;
		this.dy = dy;
		// Any new geometry clears a previous termination, so the ray is unbounded until processRay
		// terminates it again.
		isTerminated = false;
		isDefined = true;
	}
	
	@Override
	public void set(Vector2 p1, Vector2 p2) {
		set(p1.x,p1.y,p2.x-p1.x,p2.y-p1.y);
	}
	
	/**
	 * Cuts the drawn ray at the hit point.
	 */
	protected void terminate(Vector2 point){
		p2.set(point);
		isTerminated = true;
	}

	/**
	 * Returns how many children it followed: 0, 1 or 2.
	 */
	protected static int processRay(OpticalRay2D ray) {
		if (ray == null)
			return 0;
		if (ray.index > OpticalSettings.MAX_RAY_INTERACTIONS) {
			ray.refractedRay = null;
			ray.reflectedRay = null;
			return 0;
		}
		// A dim ray has its children dropped and stays unterminated, so it is drawn without an end
		// point.
		if (ray.brightness < 0.01) {
			ray.reflectedRay = null;
			ray.refractedRay = null;
			ray.isTerminated = false;
			return 0;
		}
		// Clears ties left by an earlier call, because the list is static.
		if (surfaceMergingObjects.size() > 0)
			surfaceMergingObjects.clear();
		ray.extensionPoint = null;
		double min = Double.POSITIVE_INFINITY;
		OpticalDevice2D minShape = null;
		for (Shape2D shape : ShapesManager.getAllShapes()) {
			if (!shape.isDefined() || !shape.isVisible())
				continue;
			if (shape instanceof OpticalDevice2D) {
				OpticalDevice2D opt = (OpticalDevice2D) shape;
				double t = opt.intersection(ray);
				// A hit within ACCURACY of the current nearest hit is a tie. A refractor tied with
				// a refractor joins the merge list, a non-refractor replaces a nearest refractor,
				// and a tie with a nearest non-refractor is ignored.
				if (t > 0 && minShape != null && Math.abs(t - min) < Shape2D.ACCURACY) {
					if (minShape instanceof OpticalRefractor) {
						if (opt instanceof OpticalRefractor) {
							surfaceMergingObjects.add((OpticalRefractor) opt);
						}
						else {
							minShape = opt;
							min = t;
						}
					}
				}
				else {
					// Hits at or below ACCURACY are skipped, so a child ray starting on a surface
					// does not hit that surface again.
					if (t > Shape2D.ACCURACY) {
						if (t < min) {
							minShape = opt;
							min = t;
							// A strictly nearer hit invalidates ties collected at the old
							// distance.
							if (surfaceMergingObjects.size() > 0)
								surfaceMergingObjects.clear();
						}
					}
				}
			}
		}
		if (minShape != null) {
			int shotType = minShape.shot(ray);
			// Only a miss (−1) keeps the ray unbounded; every other outcome ends it at the hit.
			if (shotType != -1)
				ray.terminate(ray.point(min));
			switch (shotType) {
			case 0:
				ray.reflectedRay = null;
				ray.refractedRay = null;
				return 0;
			case 1:
				ray.refractedRay = null;
				minShape.addRayToObserve(ray.reflectedRay, true);
				processRay(ray.reflectedRay);
				return 1;
			case 2:
				ray.reflectedRay = null;
				minShape.addRayToObserve(ray.refractedRay, false);
				processRay(ray.refractedRay);
				return 1;
			// Both children are followed, reflected first; each recursive call clears the shared
			// list, which is why shot must read it before this point.
			case 3:
				minShape.addRayToObserve(ray.reflectedRay, true);
				minShape.addRayToObserve(ray.refractedRay, false);
				processRay(ray.reflectedRay);
				processRay(ray.refractedRay);
				return 2;
			case -1:
				ray.reflectedRay = null;
				ray.refractedRay = null;
				return 0;
			}
		}
		else {
			ray.reflectedRay = null;
			ray.refractedRay = null;
			ray.isTerminated = false;
			return 0;
		}

		return 0;
	}
	
	@Override
	public void render(GL2 gl) {
		
		float[] color =	RenderUtilities.getCurrentColor(gl);
		
		if (extensionPoint != null) {
			gl.glEnable(GL2.GL_LINE_STIPPLE);
			gl.glLineStipple(1, DrawMode.DOTTED.pattern);
			RenderUtilities.setColor(gl, OpticalSettings.virtualRaysColor);
			gl.glBegin(GL2.GL_LINES);
			gl.glVertex2d(p1.x, p1.y);
			gl.glVertex2d(extensionPoint.x, extensionPoint.y);
			gl.glEnd();
			gl.glDisable(GL2.GL_LINE_STIPPLE);
		}

		// An unbounded ray is clipped before drawing.
		if (!isTerminated)
			clip();

		boolean showAngles = showEqn;

		// The current colour is reused with its alpha set to brightness, so dimmer rays draw
		// fainter.
		color[3] = (float) brightness;
		gl.glColor4fv(color,0);


		super.renderAsRay(gl);


		// angle
		if (fillColor != null) {
			color = fillColor.toFloatArray();

		}
		// Marker at the start point, between this ray's direction and the normal it was created
		// with.
		if (normal1 != null && showAngles)
			renderAngleMarker(gl,p1,normal1, getDirection(), color);

		Vector2 normal2 = null;

		// Children are drawn after this ray; when both exist, the refracted child's normal is the
		// one used for the end marker.
		if (reflectedRay != null) {
			reflectedRay.render(gl);
			normal2	= reflectedRay.normal1;
		}

		if (refractedRay != null) {
			refractedRay.render(gl);
			normal2	= refractedRay.normal1;
		}

		if (isTerminated && normal2 != null && showAngles) {
			// At the end point, both the normal and the direction are negated so the marker sits
			// on the incoming side.
			renderAngleMarker(gl, p2, normal2.getNegative(), getDirection().getNegative(), color);
		}

	}


	private void renderAngleMarker(GL2 gl,Vector2 point, Vector2 normal, Vector2 ray2, float[] color) {
		if(normal==null)
			return;
		float alpha =  0.5f;
		color[3]	= alpha;
		gl.glColor4fv(color,0);
		// The normal is turned to point the same way as the direction, so the angle stays within
		// ±90°.
		normal 				= normal.getNormalized();
		if(normal.dot(ray2)<0)
			normal	= normal.getNegative();
		// For normal (0,1) and direction (1,1)/√2, the cross product is −0.707, the angle is −45°
		// and the label shows 45°.
		double sin 			= normal.cross(ray2);
		double angle 			= Math.asin(sin);
		// The radius grows with the angle but never drops below 30 pixels in world units.
		double w 				= Math.max(0.3 * Math.abs(sin),30*RenderUtilities.PIXEL_SCALE_FACTOR/RenderUtilities.scaleFactor);
		double phi 				= AngleUtils.horizontalAngle(normal);
		normal.multiply(2*w);
		RenderUtilities.fillSliceFromCentre(gl,point.x,point.y, w, angle, -phi-angle/2);
		color[3]	= (float) brightness;
		gl.glBegin(GL2.GL_LINES);
		gl.glVertex2d(point.x, point.y);
		gl.glVertex2d(point.x+normal.x,point.y+normal.y);
		gl.glEnd();
		Vector2 p1 = null;
		String angleStr = MathUtils.format(Math.abs(Math.toDegrees(angle)))+SymbolUtils.DEGREE_STRING;
		// The label sits halfway across the slice, between 1.5 and 2 radii from the point.
		double labelAngle 		= phi+angle/2;
		p1 				= new Vector2(labelAngle);
		p1.multiply(1.5*w);
		p1.add(point);
		Vector2 p2 		= new Vector2(labelAngle);
		p2.multiply(2*w);
		p2.add(point);
		renderInfo( gl,angleStr, p1, p2, 1, 0 ,fillColor, null,RenderUtilities.smallTextRenderer.getTextRenderer());
		gl.glColor4fv(color,0);
	}
	
	@Override
	public String getShapeInfo() {
		return "Ray from " + source;
	}
}

/*
 * Models a one-sided flat mirror on the segment between two points. Rays striking the front are
 * reflected, rays striking the back stop there, and rays that miss pass on. The only edit field is
 * the show-images expression. The mirror is drawn as a thick line shifted toward its back before
 * the base rendering.
 */
package org.dornenor.simphy.geom.optics;

import com.jogamp.opengl.GL2;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.circuit.EditInfo;
import org.dornenor.simphy.geom.Point2D;
import org.dornenor.simphy.geom.Ray2D;
import org.dornenor.simphy.geom.Segment2D;
import org.dornenor.simphy.geom.Segment2Points2D;
import org.dornenor.simphy.geom.Shape2D;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.utilities.MathUtils;

public class OpticalPlaneMirror2D extends OpticalDevice2D {
	
	/**
	 * The constructor replaces this with a Segment2Points2D bound to the two points; update, shot
	 * and render all use that replacement.
	 */
	private Segment2D segment = new Segment2D();
	
	public OpticalPlaneMirror2D(Point2D p1, Point2D p2) {
		this(p1, p2,"true");
	}
	
	public OpticalPlaneMirror2D(Point2D p1, Point2D p2, String showImages) {
		segment				= new Segment2Points2D(p1, p2);
		this.parents 		= segment.getParents();
		this.params 		= new String[] {showImages};
		this.minIntersectionsNeeded = 1;
		this.drawColor 		= OpticalSettings.defaultStrokeColor.copy();
		this.fillColor 		= OpticalSettings.defaultFillColor.copy();
		fillColor.a			= 0.5f;
		this.showImagesExpr = showImages;
		this.showImages		= MathUtils.evaluateBoolean(showImagesExpr);
		update();
	}

	@Override
	public EditInfo getEditInfo(int index) {
		if(index==0)
			return editInfo.set("Show Images", showImagesExpr,null);
		return null;
	}
	
	@Override
	public void setEditValue(int index, Object obj) {
		if(index==0){
			params[0] = ""+obj;
			showImagesExpr = params[0];
			showImages		= MathUtils.evaluateBoolean(showImagesExpr);
		}
	}

	@Override
	public void update() {
		segment.update();
		isDefined = segment.isDefined();
	}
	
	@Override
	public int shot(OpticalRay2D r) {
		TMP_RAY.set(r);
		double intersection = OpticsUtils.intersection(segment, TMP_RAY);

		// Hits at or within ACCURACY of the ray start count as misses (−1), so a ray that begins
		// on the mirror is not caught again at t ≈ 0.
		if (intersection > Shape2D.ACCURACY) {
			int shotType = getShotType(TMP_RAY);
			// A back-side hit returns 0, which makes processRay end the ray with no children.
			if (shotType == 1)
				return 0;
			else if (shotType == -1) {
				Vector2 pointOfIntersection = TMP_RAY.point(intersection);
				// (dx, dy) points back from the hit to the ray start; reflecting it across the
				// mirror and negating gives the outgoing direction. For a mirror with m = (1,0)
				// and a ray from (−1,1) to (0,0), TMP_VEC = (1,1).
				double dx = TMP_RAY.p1.x - pointOfIntersection.x;
				double dy = TMP_RAY.p1.y - pointOfIntersection.y;
				double mx = segment.p2.x - segment.p1.x;
				double my = segment.p2.y - segment.p1.y;
				TMP_VEC.set(
						pointOfIntersection.x + (dx * ((my * my) - (mx * mx)) - (2 * dy * mx * my)),
						pointOfIntersection.y + (dy * ((mx * mx) - (my * my)) - (2 * dx * mx * my)));

				// (−my, mx) is the front-side normal; returning 1 tells processRay to follow only
				// the reflected child.
				OpticsUtils.addReflectedRay(r, pointOfIntersection, TMP_VEC, r.brightness, new Vector2(-my, mx));
				return 1;
			}
		}
		else {
			return -1;
		}
		// A parallel ray (type 0) that reaches the segment also ends here.
		return 0;
	}
	
	@Override
	public double intersection(Ray2D r) {
		return OpticsUtils.intersection(segment, r);
	}
	
	@Override
	public int getShotType(Ray2D r) {
		// Cross product of the ray and mirror directions: a positive value (type −1) means the ray
		// comes from the (−my, mx) side, which is the reflecting side.
		double determinant = ((r.p2.x - r.p1.x) * (segment.p2.y - segment.p1.y))
				- ((r.p2.y - r.p1.y) * (segment.p2.x - segment.p1.x));
		if (determinant > 0)
			return -1;
		else if (determinant < 0)
			return 1;
		else
			return 0;
	}
	
	@Override
	public void render(GL2 gl) {
		if(fillColor!=null){
			// A 4-pixel offset in world units, applied along (dy, −dx), which is the mirror's back
			// side.
			double thickness 	= 4 /RenderUtilities.scaleFactor;
			double thicknessX	= thickness * segment.dy;
			double thicknessY = -thickness * segment.dx;
			gl.glTranslated(thicknessX,thicknessY, 0);
			RenderUtilities.setColor(gl, fillColor);
			float prev	= RenderUtilities.setLineWidth(gl, 7);
			gl.glBegin(GL2.GL_LINES);
			gl.glVertex2d(segment.p1.x, segment.p1.y);
			gl.glVertex2d(segment.p2.x, segment.p2.y);
			gl.glEnd();
			RenderUtilities.setLineWidth(gl, prev);
			// Undoes the translation exactly, so super.render draws at the true position.
			gl.glTranslated(-thicknessX,-thicknessY, 0);
		}
		super.render(gl);
	}
	
	@Override
	public String getShapeInfo() {
		return "Plane Mirror " + name;
	}
	
	@Override
	public int getChildrenCount() {
		return 1;
	}

	@Override
	public Shape2D getChild(int i) {
		if (i == 0)
			return segment;
		else
			return null;
	}

}

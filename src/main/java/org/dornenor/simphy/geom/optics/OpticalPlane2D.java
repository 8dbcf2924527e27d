/*
 * Models an unbounded refracting boundary through two points. The half-plane on one side is
 * shaded, and rays crossing the line are bent by a ratio built from the editable refractive index,
 * a wavelength-dependent dispersion correction and any refractors hit at the same distance. The
 * four edit fields are kept as text in params and parsed into DynamicValues. update() re-evaluates
 * them and marks the device defined only once the line is defined. processRay calls intersection
 * and then shot; the observe hooks collect the resulting child rays so images can be found when
 * showImages is on.
 */
package org.dornenor.simphy.geom.optics;

import com.jogamp.opengl.GL2;

import java.util.ArrayList;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.circuit.EditInfo;
import org.dornenor.simphy.dynamics.DynamicValue;
import org.dornenor.simphy.geom.Line2Points2D;
import org.dornenor.simphy.geom.Point2D;
import org.dornenor.simphy.geom.Ray2D;
import org.dornenor.simphy.geom.Shape2D;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.utilities.MathUtils;

public class OpticalPlane2D extends OpticalDevice2D implements OpticalRefractor {
	
	/**
	 * Carrier of the surface geometry; its parents are reused as this device's parents, and it is
	 * re-evaluated at the start of every update().
	 */
	Line2Points2D line; 
	
	private DynamicValue	refractiveIndex				= new DynamicValue(1.5, -Double.MAX_VALUE, Double.MAX_VALUE);
	private DynamicValue	dispersivePower 			= new DynamicValue(0.1, -Double.MAX_VALUE,Double.MAX_VALUE);
	private DynamicValue	reflectivity				= new DynamicValue(0.0, 0.0,Double.MAX_VALUE);
	/**
	 * Reflected children are kept apart from observedRays, so endObserve can hand each group to
	 * findImages on its own.
	 */
	ArrayList<OpticalRay2D> observedReflectedRays = new ArrayList<OpticalRay2D>();
	
	public OpticalPlane2D(Point2D p1, Point2D p2) {
		this(p1, p2,OpticalSettings.defaultRefractiveIndex+"","0", 0.1 +"","false");
	}
	
	public OpticalPlane2D(Point2D p1, Point2D p2, String refractiveIndex, String reflectivity,
			String dispersivePower, String showImages)
	{
		this.line 				= new Line2Points2D(p1, p2);
		this.parents 			= line.getParents();
		// Slot order 0 to 3 is refractive index, reflectivity, dispersive power and show-images
		// expression; getEditInfo and setEditValue index the same slots.
		this.params 			= new String[] {refractiveIndex, reflectivity, dispersivePower,showImages};
		this.showImages 		= Boolean.parseBoolean(showImages);
		this.minIntersectionsNeeded = 1;

		this.refractiveIndex.set(refractiveIndex);
		this.reflectivity.set(reflectivity);
		this.dispersivePower.set(dispersivePower);
		this.showImagesExpr = showImages;
		// This evaluated expression decides showImages and replaces the parseBoolean result
		// assigned above.
		this.showImages	= MathUtils.evaluateBoolean(showImagesExpr);
		this.drawColor 			= OpticalSettings.defaultStrokeColor.copy();
		this.fillColor 			= OpticalSettings.defaultFillColor.copy();
		// update() below recomputes this alpha from the refractive index, so 0.5 does not survive
		// construction.
		fillColor.a				= 0.5f;
		update();
	}

	
	@Override
	public EditInfo getEditInfo(int index) {
		// Any index outside 0 to 3 yields null.
		if(index==0)
			return editInfo.set("Refractive Index", params[0], null);
		if(index==1)
			return editInfo.set("Reflectivity", params[1],null);
		if(index==2)
			return editInfo.set("Dispersive power", params[2],null);
		if(index==3)
			return editInfo.set("Show Images", showImagesExpr,null);
		return null;
	}
	
	@Override
	public void setEditValue(int index, Object obj) {
		if(index==0){
			// Each branch stores the raw text back into params, so getEditInfo shows what was
			// entered, and then parses it into the matching value.
			params[0] = ""+obj;
			refractiveIndex.set(params[0]);
		}
		else if(index==1){
			params[1] = ""+obj;
			reflectivity.set(params[1]);
		}
		else if(index==2){
			params[2] = ""+obj;
			dispersivePower.set(params[2]);
		}
		else if(index==3){
			params[3] = ""+obj;
			showImagesExpr = params[3];
			showImages		= MathUtils.evaluateBoolean(showImagesExpr);
		}

	}

	@Override
	public void update() {
		// Cleared first, so an early return leaves the plane undefined, and processRay skips
		// undefined shapes.
		isDefined = false;
		line.update();
		if(!line.isDefined() || refractiveIndex==null)
			return;

		refractiveIndex.update();
		if(fillColor!=null)
		fillColor.a				= (float) (Math.log(refractiveIndex.getValue())/Math.log(1.5)*0.2f);
		dispersivePower.update();
		reflectivity.update();

		isDefined = true;
	}
	
	@Override
	public void render(GL2 gl) {
		
		if (fillColor != null && isDefined) {
			double x, y, w, h, maxSize;
			// Sum of the visible width and height in world units, used to stretch the fill polygon
			// across the view.
			maxSize = SimphyFrame.instance.glCanvas.getSurfaceWidth() / RenderUtilities.scaleFactor
					+ SimphyFrame.instance.glCanvas.getSurfaceHeight() / RenderUtilities.scaleFactor;
			// (w, h) runs backward along the line and (x, y) is that line direction turned a
			// quarter turn.
			w = -line.dx;
			h = -line.dy;
			x = -line.dy;
			y = line.dx;
			RenderUtilities.setColor(gl,fillColor);
			gl.glBegin(GL2.GL_POLYGON);
			// The first two vertices lie on the line, maxSize steps each way; the last two are
			// pushed along (-x, -y), so only one side of the line is filled.
			gl.glVertex2d(line.x0 - w * maxSize, line.y0 - h * maxSize);
			gl.glVertex2d(line.x0 + w * maxSize, line.y0 + h * maxSize);
			gl.glVertex2d(line.x0 + (w - x) * maxSize, line.y0 + (h - y) * maxSize);
			gl.glVertex2d(line.x0 - (w + x) * maxSize, line.y0 - (h + y) * maxSize);
			gl.glEnd();
		}
		// The base rendering runs after the fill so it is drawn on top.
		super.render(gl);
	}

	@Override
	public void beginObserve() {
		observedRays.clear();
		observedReflectedRays.clear();
	}
	
	@Override
	public void endObserve() {
		images.clear();
		if(showImages){
			OpticsUtils.findImages(this, observedRays, images, true, minIntersectionsNeeded);
			OpticsUtils.findImages(this, observedReflectedRays, images, true, minIntersectionsNeeded);
		}
	}

	
	@Override
	public void addRayToObserve(OpticalRay2D ray, boolean isReflected) {
		if(showImages){
			if(isReflected)
				observedReflectedRays.add(ray);
			else
				observedRays.add(ray);
		}
	}
	
	@Override
	public int shot(OpticalRay2D r) {
		// The incoming ray is copied into the shared scratch ray; geometry is computed on the
		// copy, while wavelength and the final refraction still use r.
		TMP_RAY.set(r);
		Vector2 vec;
		double intersection = intersection(TMP_RAY);
		if (intersection > 0) {
			// vec = k·L − |L|²·D is the line normal facing back toward the incoming ray: for L =
			// (1,0) and D = (0,1), k = 0 and vec = (0,−1).
			double k = (TMP_RAY.p2.x - TMP_RAY.p1.x) * (line.p2.x - line.p1.x)
					+ (TMP_RAY.p2.y - TMP_RAY.p1.y) * (line.p2.y - line.p1.y);
			double lengthSquared = (((line.p2.x - line.p1.x) * (line.p2.x - line.p1.x)) + ((line.p2.y - line.p1.y) * (line.p2.y - line.p1.y)));
			vec = new Vector2(k * (line.p2.x - line.p1.x) - lengthSquared * (TMP_RAY.p2.x - TMP_RAY.p1.x),
					k * (line.p2.y - line.p1.y) - lengthSquared * (TMP_RAY.p2.y - TMP_RAY.p1.y));
			int shotType = getShotType(TMP_RAY);
			double refractiveIndex = 1;
			double refractive = this.refractiveIndex.getValue();
			double dispersive = dispersivePower.getValue();
			// For n = 1.5, dispersion 0.1 and 700 nm, n becomes 1.5 − 0.1·0.5·200/400 = 1.475; at
			// 500 nm it is unchanged.
			if (dispersive != 0)
				refractive -= dispersive * (refractive - 1) * (r.waveLength - 500) / 400;

			// Type 1 enters the medium with ratio n and type −1 leaves it with ratio 1/n; a
			// parallel ray (type 2) returns 0, which makes processRay end the ray.
			if (shotType == 1) {
				refractiveIndex = refractive;
			}
			else if (shotType == -1) {
				refractiveIndex = 1 / refractive;
			}
			else {
				return 0;
			}
			// Refractors that processRay found at the same distance fold their own index into the
			// ratio; a parallel one aborts with 0.
			if (OpticalRay2D.surfaceMergingObjects.size() > 0)
			{
				for (OpticalRefractor opt : OpticalRay2D.surfaceMergingObjects) {
					int optShotType = opt.getShotType(r);
					if (optShotType == 1)
						refractiveIndex *= opt.getRefractiveIndex();
					else if (optShotType == -1)
						refractiveIndex /= opt.getRefractiveIndex();
					else if (optShotType != 0)
						return 0;
				}
			}
			// processRay reads the result as 0 stop, 1 reflected, 2 refracted or 3 both.
			return OpticsUtils.refract(r, TMP_RAY, TMP_RAY.point(intersection), vec, refractiveIndex, reflectivity.getValue());
		}
		// No forward hit, so processRay leaves the ray unterminated.
		return -1;
	}
	
	@Override
	public double intersection(Ray2D r) {
		return OpticsUtils.intersection(line, r);
	}

	@Override
	public int getShotType(Ray2D r) {
		// Cross product of the ray direction and the line direction: its sign tells which side the
		// ray comes from, and zero means the two are parallel.
		double determinant = ((r.p2.x - r.p1.x) * (line.dy)) - ((r.p2.y - r.p1.y) * (line.dx));
		if (determinant > 0)
			return -1;
		if (determinant < 0)
			return 1;
		return 2;
	}
	
	@Override
	public int getChildrenCount() {
		return 1;
	}
	
	@Override
	public Shape2D getChild(int i) {
		if (i == 0)
			return line;
		else
			return null;
	}
	
	@Override
	public String getShapeInfo() {
		return "Refracting Plane " + name;
	}
	
	@Override
	public String getChildInfo(int i) {
		if (i == 0)
			return getShapeInfo();
		else
			return null;
	}
	
	@Override
	public double getRefractiveIndex() {
		return this.refractiveIndex.getValue();
	}

	@Override
	public double getDispersivePower() {
		return this.dispersivePower.getValue();
	}

	@Override
	public double getReflectiveIndex() {
		return this.reflectivity.getValue();
	}

}

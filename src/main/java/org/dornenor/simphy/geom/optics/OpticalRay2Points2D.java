/*
 * Acts as a light source defined by a segment through two points, owning a single OpticalRay2D
 * that follows the segment's direction. The wavelength is its only edit field, and shootRays sends
 * the ray through processRay when the source is visible and defined.
 */
package org.dornenor.simphy.geom.optics;

import com.jogamp.opengl.GL2;

import org.dornenor.simphy.circuit.EditInfo;
import org.dornenor.simphy.geom.Point2D;
import org.dornenor.simphy.geom.Segment2Points2D;
import org.dornenor.simphy.renderer.RenderUtilities;

public class OpticalRay2Points2D extends Segment2Points2D  implements OpticalSource {
	
	OpticalRay2D ray;

	public OpticalRay2Points2D(Point2D p1, Point2D p2) {
		this(p1, p2, "500");
	}
	
	public OpticalRay2Points2D(Point2D p1, Point2D p2,
			String waveLengthExpr) {
		super(p1, p2);
		this.ray 		= new OpticalRay2D(this, p1, p2);
		// This overwrites the source set by the OpticalRay2D constructor, so the ray names the
		// first point as its source.
		this.ray.source = p1;
		params 			= new String[]{waveLengthExpr};
		drawColor 		= OpticalSettings.defaultStrokeColor.copy();
		setEditValue(0,waveLengthExpr);
		update();
	}
	
	@Override
	public EditInfo getEditInfo(int index) {
		if(index==0){
			// The wavelength edit is offered as a number in the 380 to 780 nm range.
			return editInfo.set("WaveLength (nm)", Double.parseDouble(params[0]), 380.0, 780.0);
		}
		return null;
	}
	
	@Override
	public void setEditValue(int index, Object obj) {
		if(index==0){
			params[0] = ""+obj;
			ray.waveLength		= Double.parseDouble(params[0]);
		}
	}
	
	@Override
	public void update() {
		super.update();
		// ray stays null until the constructor assigns it after super(), so any update before that
		// only updates the segment.
		if(ray==null)
			return;
		if(isDefined){
			if(ray!=null)
				ray.set(p1, p2);
		}
	}
	
	@Override
	public String getShapeInfo() {
		return "Ray through " + parents[0].getName() + " & "+parents[1].getName();
	}
	
	@Override
	public void render(GL2 gl) {
		if(drawColor!=null)
			RenderUtilities.setColor(gl,drawColor);
		ray.render(gl);
	}

	@Override
	public void shootRays() {
		if(!visible||!isDefined)
			return;
			// The ray takes this source's equation flag, which controls whether angle markers are
			// drawn.
			ray.setShowEqn(showEqn);
			OpticalRay2D.processRay(ray);		
	}

}

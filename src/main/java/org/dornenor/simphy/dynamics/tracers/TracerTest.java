package org.dornenor.simphy.dynamics.tracers;

import com.jogamp.opengl.GL2;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.AppSettings;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.dynamics.COMBody;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.geom.StrokedGeom;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.renderer.RenderUtilities;

/**
 * A point on a SimphyBody which records the path it travels and draws it, either as a solid stroke
 * or as fading circles of 'size/2' radius. Initially set on the local origin of the body.
 * 
 *
 */
public class TracerTest {
	/** The Body of this tracer. */
	private SimphyBody body;
	
	/** Solid representation of the tracer: the path is rendered as a stroke. */
	public static final int SOLID = 0;
	/** Dotted representation of the tracer: each point is drawn as a circle, with older points being more and
	 * more transparent. */
	public static final int DOTS = 1;
	
	/** The local point about which this tracer is defined. It can be 0,0 or any other point on the body.*/
	private Vector2 bodyPt;	
	/** an array of all points in the tracer.
	 * Recreated at reset, size = {@link #ptsCount}*/
	private Vector2[] pts;
	/** the point till where the {@link #pts} have been set; */
	private int currPoint = 0;
	private Color ptColor = new Color(0.8f, 0.2f, 0.2f, 0.8f);
	private int mode = SOLID;
	private int ptSize = 5;
	private int ptsCount = 100;
	private double minGapInTracers = ptSize*2;
	private boolean showVelocity = true, showAngularVelocity = false, showAcceleration = false;
	private Vector2 prevVelocity = null;
	private double prevAngularVelocity = Double.NaN;	//not yet calculated
	private Vector2 acceleration = new Vector2(), accelerationWrtCamera = new Vector2();
	private double angAcceleration = 0;
	private double prevTime = 0;
	
	private Vector2[] triVertices;	//cache of current triangle vertices for strokes.
	
	public int getPtSize() {return ptSize;}
	public void setPtSize(int ptSize) {
		if (ptSize > 0) {
			this.ptSize = ptSize;
			minGapInTracers = Math.min(this.ptSize, 10);
		}
	}
	public int getPtsCount() {return ptsCount;}
	public void setPtsCount(int ptsCount) {
		// Clamps capacity to at least 1. This reallocates the buffer and discards recorded points.
		if (ptsCount < 1) this.ptsCount = 1; else this.ptsCount = ptsCount;
		pts = new Vector2[this.ptsCount];
		currPoint = 0;
	}
	public int getMode() {return mode;}
	public void setMode(int mode) {if (mode == SOLID || mode == DOTS) this.mode = mode;}
	public TracerTest(SimphyBody body) {
		this(body, new Vector2());
	}
	public TracerTest(SimphyBody body, Vector2 bodyPt) {
		this.body = body;
		this.bodyPt = bodyPt;
		pts = new Vector2[ptsCount];
		if (body != null) {
			ptColor = body.getOutlineColor();
			ptColor.a = 0.6f;
		}
	}
	public TracerTest(SimphyBody body, Vector2 bodyPt, Color ptColor, int size, int count, int tracerMode) {
		this.body = body;
		this.bodyPt = bodyPt;
		this.ptColor = ptColor;
		setPtSize(size);
		setPtsCount(count);
		setMode(tracerMode);
		pts = new Vector2[ptsCount];
	}
	public void reset() {
		pts = new Vector2[ptsCount];
		currPoint = 0;
		triVertices = null;
	}
	/** @return the body to which this tracer is attached to. Null indicates no attached body. */
	public SimphyBody getBody() {return body;}
	/** @param body the body to which this tracer is attached to.*/
	public void setBody(SimphyBody body) {
		this.body = body;
		// Resets the existing local point in place, so the vector passed in at construction or
		// through setBodyPt changes too.
		bodyPt.set(0, 0);
		if (body != null) {
			ptColor = body.getOutlineColor();
			ptColor.a = 0.6f;
		}
	}
	/** @return the world point of this tracer */
	public Vector2 getWorldPoint() {
		// A COMBody always traces its world center and ignores bodyPt.
		if (body instanceof COMBody) return body.getWorldCenter();
		return this.body.getWorldPoint(bodyPt);
	}
	/** @return the linear velocity of this tracer at current time.*/
	public Vector2 getVelocity() {if (body instanceof COMBody) return this.body.getLinearVelocity();
		return this.body.getLinearVelocity(getWorldPoint()).copy();
	}
	/** @return returns the local point defined for the tracer's origin in the body. */
	public Vector2 getBodyPt() {return bodyPt;}	
	/** sets the local point defined for the tracer's origin in the body.
	 * @param bodyPt the point to be set. */
	public void setBodyPt(Vector2 bodyPt) {this.bodyPt = bodyPt;}
	private void updateTracer() {
		// Sleeping, static or inactive bodies record nothing and leave the acceleration unchanged.
		if (body.isAsleep() || body.isStatic() || !body.isActive()) return;
		calculateAcc();
		Vector2 bPt = getWorldPoint();
		//add to points only if far enough away from the last point
		if (currPoint > 0) {
			// A point is stored only if it is farther than the gap from the last one. The gap is
			// in pixels, so dividing by scaleFactor gives world units, e.g. 10 px at scale 100 is
			// 0.1.
			if ((bPt.distance(pts[currPoint-1]))> (minGapInTracers/RenderUtilities.scaleFactor) ) {
				pts[currPoint] = bPt;
				//update stroke triangles
				Vector2[] currPointList = new Vector2[currPoint + 1];
				System.arraycopy(pts, 0, currPointList, 0, currPoint + 1);
				triVertices = StrokedGeom.getStrokeGeometry(currPointList, 0.05f).toArray(new Vector2[0]);
				
				currPoint ++;
				// Ring buffer: once full, writing restarts at slot 0 and overwrites the oldest
				// points. The next call takes the else branch and writes slot 0 without a gap
				// check.
				if (currPoint == ptsCount) currPoint = 0;
			}
		} else {
			pts[0] = bPt;
			// With a capacity of 1, currPoint stays 0 and the single slot is rewritten on every
			// call.
			if (ptsCount > 1) currPoint = 1;
			// Clears the stroke, so SOLID mode draws nothing until a later point rebuilds it.
			triVertices = null;
		}
	}
	/** updates the linear and angular acceleration from the change since the previous call. */
	private void calculateAcc() {
		double time = SimphyFrame.instance.simulation.getTime();
		double dt = time - prevTime;
		prevTime = time;
		// The first call, or one where time did not advance, only seeds the previous values, and
		// the last acceleration is kept. Example: velocity 2 to 3 over dt 0.5 gives 2.
		if (dt > 0 && prevVelocity != null) {
			acceleration = SimphyFrame.instance.relativeVelocity(this.getVelocity(), this.getWorldPoint()).difference(prevVelocity).multiply(1.0 / dt);
			angAcceleration = (body.getAngularVelocity() - prevAngularVelocity) / dt;
		}
		prevVelocity = SimphyFrame.instance.relativeVelocity(this.getVelocity(), this.getWorldPoint());
		prevAngularVelocity = body.getAngularVelocity();
	}
	/** adds or updates this tracer to be rendered wrt to this body. if {@code wrtBody} is {@code null}, body point coordinates are used. 
	 * @param wrtBody the body's center wrt which the render points are made.
	 * @param wrtPt the point in body's local coordinates which acts as the center for the body. <br>
	 * if {@code wrtBody} is {@code null}, body point coordinates are used. */
	public void updateTracer(SimphyBody wrtBody, Vector2 wrtPt) {
		if (body.isStatic() || !body.isActive()) return;	//static bodies can't create tracers...
		if (body instanceof COMBody) ((COMBody)body).update();
		if (wrtBody == null) {
			updateTracer();
			return;
		}
		calculateAcc();
		Vector2 bPt = getWorldPoint();
		//get the point relative to body's origin:
		bPt.subtract(wrtBody.getWorldPoint(wrtPt));
		// With rulers shown, offsets are stored in the reference body's rotated frame.
		// renderPoints rotates them back by the same angle, so the two must stay paired.
		if (AppSettings.showRulers) bPt.rotate(-wrtBody.getTransform().getRotationAngle());
		//add to points only if far enough away from the last point
		if (currPoint > 0) {
			if ((bPt.distance(pts[currPoint-1]))> (minGapInTracers/RenderUtilities.scaleFactor) ) {
				pts[currPoint] = bPt;
				currPoint ++;
				if (currPoint == ptsCount) currPoint = 0;
			}
		} else {
			pts[0] = bPt;
			if (ptsCount > 1) currPoint = 1;
		}
		prevVelocity = SimphyFrame.instance.relativeVelocity(this.getVelocity(), this.getWorldPoint());
		prevAngularVelocity = body.getAngularVelocity();
	}
	/** draws tracer based on alpha value so that older points are more transparent. 
	 * @param gl The Current canvas' GL2*/
	public void renderPoints(GL2 gl, SimphyBody wrtBody, Vector2 wrtPt) {
		if (body == null) return;
		double angle = 0; //if wrtbody is null then there is no angle.
		Vector2 r = new Vector2();	//the origin of rotated body.
		if (wrtBody != null) {
			if (AppSettings.showRulers) angle = wrtBody.getTransform().getRotationAngle();
			//revolve the dots around the origin point's world coordinates.
			r = wrtBody.getWorldPoint(wrtPt);
		}
		if (this.body instanceof COMBody) ((COMBody)body).update();
		Vector2 pt;
		RenderUtilities.setColor(gl, ptColor);
		// Alpha drops by 1/capacity per step of age, e.g. with 100 slots a point 10 steps old has
		// alpha 0.9.
		final float total = pts.length;
		if (mode == DOTS) {
			final double ptScaledR = (double)ptSize / RenderUtilities.scaleFactor / 2;
			// Newest to oldest: first from currPoint-1 down to 0, then from the end back to
			// currPoint. A null slot means that part is not filled yet, so the loop stops.
			for (int i = currPoint - 1; i >= 0; i--) {	//first from position currPoint to 0
				pt = pts[i];
				if (pt == null) break;
				if (angle != 0) pt = pt.copy().rotate(angle);
				Vector2 ptDraw = pt.sum(r);
				ptColor.a = 1-(currPoint - i) / total;
				RenderUtilities.setColor(gl, ptColor);
				RenderUtilities.fillCircleFromCenter(gl, ptScaledR, ptDraw.x, ptDraw.y);
				RenderUtilities.drawCircleFromCenter(gl, ptScaledR, ptDraw.x, ptDraw.y, false, false);
			}
			for (int i = pts.length-1; i >= currPoint; i--) {	//next from position ptslength to currPoint
				pt = pts[i];
				if (pt == null) break;
				if (angle != 0) pt = pt.copy().rotate(angle);
				Vector2 ptDraw = pt.sum(r);
				// Age of wrapped points counts the slots before currPoint plus those after i.
				ptColor.a = 1-(pts.length - i+currPoint) / total;
				RenderUtilities.setColor(gl, ptColor);
				gl.glBegin(GL2.GL_POINTS);
				gl.glVertex2d(ptDraw.x, ptDraw.y);
				gl.glEnd();
				RenderUtilities.fillCircleFromCenter(gl, ptScaledR, ptDraw.x, ptDraw.y);
				RenderUtilities.drawCircleFromCenter(gl, ptScaledR, ptDraw.x, ptDraw.y, false, false);
			}
		} else {
			//draw the cached stroke as triangles
			gl.glColor4fv(new float[]{0.0f, 0.0f, 0.0f, 1.0f}, 0);
			// Stroke vertices are built only by the update without a reference body. They are
			// drawn without the reference offset or rotation.
			if (triVertices != null) {
			Vector2[] tris = this.triVertices;
			RenderUtilities.setColor(gl, ptColor);
			gl.glBegin(GL2.GL_TRIANGLES);
			// Vertices are taken in threes; a trailing incomplete group is skipped.
			for (int i = 0; i < tris.length - 2; i = i + 3) {
				RenderUtilities.setColor(gl, ptColor);
				pt = tris[i];
				gl.glVertex2d(pt.x, pt.y);
				pt = tris[i+1];
				gl.glVertex2d(pt.x, pt.y);
				pt = tris[i+2];
				gl.glVertex2d(pt.x, pt.y);
			}
			gl.glEnd();
			for (int i = 0; i < tris.length - 2; i = i + 3) {
				gl.glBegin(GL2.GL_LINE_LOOP);
				RenderUtilities.setColor(gl, ptColor);
				pt = tris[i];
				gl.glVertex2d(pt.x, pt.y);
				pt = tris[i+1];
				gl.glVertex2d(pt.x, pt.y);
				pt = tris[i+2];
				gl.glVertex2d(pt.x, pt.y);
				gl.glEnd();
			}
			}
		}
		pt = getWorldPoint();
		// Restores full alpha after the fading loop changed the stored color.
		ptColor.a = 1;
		RenderUtilities.setColor(gl, ptColor);
		RenderUtilities.fillCircleFromCenter(gl, ptSize / 2.0 / RenderUtilities.scaleFactor, pt.x, pt.y);
		//draw a darker outline for the circle
		RenderUtilities.setColor(gl, 
				Color.blendColors(ptColor, Color.fromInts(0, 0, 0, 255), 0.15f));
		// The outline radius is half a pixel larger than the filled circle.
		RenderUtilities.drawCircleFromCenter(gl, (ptSize + 1)/2.0 / RenderUtilities.scaleFactor, pt.x, pt.y, false, false);
	}
	/** @return the color of the tracer */
	public Color getColor() {return ptColor;}
	/** sets color of the tracer
	 * @param ptColor the color to be set */
	public void setColor(Color ptColor) {this.ptColor = ptColor;}
	public boolean isShowVelocity() {return showVelocity;}
	public void setShowVelocity(boolean showVelocity) {this.showVelocity = showVelocity;}
	public boolean isShowAngularVelocity() {return showAngularVelocity;}
	public void setShowAngularVelocity(boolean showAngularVelocity) {this.showAngularVelocity = showAngularVelocity;}
	public boolean isShowAcceleration() {return showAcceleration;}
	public void setShowAcceleration(boolean showAcceleration) {this.showAcceleration = showAcceleration;}
	public Vector2 getAcceleration() {return acceleration;}
	public double getAngAcceleration() {return angAcceleration;}
	
}

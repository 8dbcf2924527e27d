/*
 * Keeps a bounded history of where one point of a SimphyBody has been and draws it as a fading
 * line, dots, a stroked ribbon or faded copies of the body, with velocity, acceleration and
 * angular-velocity arrows and labels at the current point. updateTracer is meant to run once per
 * simulation step. It calls calculateVelAcc to estimate velocity and acceleration from successive
 * simulation times, then stores a sample once enough time has built up and the point has moved far
 * enough. renderPoints reads the same ring buffer newest first, so older samples fade, and
 * finishes with drawTracerValues. Changing the count, the mode or some display flags nulls pts,
 * which makes the next update start the buffer again.
 */
package org.dornenor.simphy.dynamics.tracers;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.awt.TextRenderer;

import org.dyn4j.geometry.Vector2;
import org.dyn4j.geometry.Vectors;
import org.dornenor.simphy.AppSettings;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.dynamics.COMBody;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.geom.StrokedGeom;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.utilities.MathUtils;
import org.dornenor.simphy.utilities.SymbolUtils;

public class Tracer
{
	private SimphyBody body;

	/**
	 * Drawing modes. Only 0 and 1 have constants; 2 draws faded copies of the body and 3 draws a
	 * stroked ribbon, and both are tested by their literal values.
	 */
	public static final int SOLID = 0;
	public static final int DOTS = 1;
	/**
	 * The traced point in body-local coordinates. getWorldPoint ignores it for COMBody bodies and
	 * in mode 2.
	 */
	private Vector2 bodyPt;
	/**
	 * Ring buffer of ptsCount samples; currPoint is the next slot to write, so currPoint-1 is the
	 * newest sample. Once the buffer has wrapped, slot currPoint holds the oldest. Unfilled slots
	 * stay null, and every render loop stops at the first null.
	 */
	private Vector2[] pts;
	/**
	 * rotations, angVels and velocities share pts indices and exist only in mode 2. angVels exists
	 * only when showAngularVelocity was set at allocation, and velocities only when showVelocity
	 * was.
	 */
	private double[] rotations;
	private double[] angVels;
	private Vector2[] velocities;
	private int currPoint = 0;
	private Color ptColor = new Color(0.8f, 0.2f, 0.2f, 0.8f);
	private int mode = SOLID;
	private int ptSize = 7;
	private int ptsCount = 100;
	private double interval = 0.02;
	/**
	 * The initializer uses integer division, 7 / 5 = 1, so the gap starts at 1.0. setPtSize
	 * replaces it with min(ptSize, 10). The gap is divided by RenderUtilities.scaleFactor before
	 * it is compared with distances between samples.
	 */
	private double minGapInTracers = ptSize / 5;

	public int getPtSize()
	{
		return ptSize;
	}

	public void setPtSize(int ptSize)
	{
		// Zero or negative sizes are ignored. setPtSize(4) gives a gap of 4, and setPtSize(25)
		// gives a gap of 10.
		if(ptSize > 0)
		{
			this.ptSize = ptSize;
			this.minGapInTracers = Math.min(this.ptSize, 10);
		}
	}

	public double getInterval()
	{
		return interval;
	}

	public void setInterval(double interval)
	{
		// A negative interval becomes 0.01, but zero is kept. With zero, updateTracer tries to
		// sample on every step where time advanced.
		if(interval < 0)
			interval = 0.01;

		this.interval = interval;
	}

	public int getPtsCount()
	{
		return ptsCount;
	}

	public void setPtsCount(int ptsCount)
	{
		// Counts below 1 are clamped to 1. Nulling pts makes the next updateTracer allocate a
		// buffer of the new size, and that rebuild also resizes the mode-2 arrays.
		// setMode(this.mode) returns at its first check.
		if(ptsCount < 1)
			ptsCount = 1;
		this.ptsCount = ptsCount;
		pts = null;
		currPoint = 0;
		setMode(this.mode);
	}

	public int getMode()
	{
		return mode;
	}

	public void setMode(int mode)
	{
		// Setting the current mode again returns early and keeps the arrays. A value other than 0
		// to 3 leaves mode unchanged but still clears the mode-2 arrays, and reallocates them if
		// the mode stays 2.
		if(mode == this.mode)
			return;
		if(mode == SOLID || mode == DOTS || mode == 2 || mode == 3)
			this.mode = mode;
		rotations = null;
		angVels = null;
		velocities = null;

		if(this.mode == 2)
		{
			rotations = new double[ptsCount];
			if(showAngularVelocity)
				angVels = new double[ptsCount];
			if(showVelocity)
				velocities = new Vector2[ptsCount];
		}
	}

	public Tracer(SimphyBody body)
	{
		// Traces the body-local origin, because a new Vector2 is (0, 0).
		this(body, new Vector2());
	}

	public Tracer(SimphyBody body, Vector2 bodyPt)
	{
		this.body = body;
		this.bodyPt = bodyPt;
		pts = null;

		if(body != null)
		{
			// Uses the Color object returned by the body and sets its alpha to 0.6. Rendering
			// later rewrites ptColor.a on every frame.
			ptColor = body.getOutlineColor();
			ptColor.a = 0.6f;
		}
	}

	/**
	 * Size and count go through the setters, so they are validated. setMode returns at once when
	 * mode equals the default SOLID.
	 */
	public Tracer(SimphyBody body, Vector2 bodyPt, Color ptColor, int size, int count, int mode)
	{
		this.body = body;
		this.bodyPt = bodyPt;
		this.ptColor = ptColor;
		setPtSize(size);
		setPtsCount(count);
		setMode(mode);
		pts = null;
	}

	/**
	 * Set by reset so that the next updateTracer rebuilds the buffer instead of appending to it.
	 */
	private boolean resetFlag = false;
	/**
	 * Needs a non-null body, because calculateVelAcc reads its mass. With prevTime at -1, that
	 * call takes the reseed branch and only reads the current velocity.
	 */
	public void reset()
	{
		resetFlag = true;
		currPoint = 0;
		prevTime = -1;
		triVertices = null;
		calculateVelAcc();
	}

	public SimphyBody getBody()
	{
		return body;
	}

	public void setBody(SimphyBody body)
	{
		this.body = body;
		// Zeroes the existing bodyPt object in place, so a Vector2 passed earlier to the
		// constructor or setBodyPt changes too.
		bodyPt.set(0, 0);

		if(body != null)
		{
			ptColor = body.getOutlineColor();
			ptColor.a = 0.6f;
		}

		// Forces the next calculateVelAcc to reseed instead of differencing against the previous
		// body's state.
		prevTime = -1;
	}

	/**
	 * Needs a non-null body. For other bodies, bodyPt is mapped from local to world coordinates.
	 */
	public Vector2 getWorldPoint()
	{
		// COM bodies and the body-copy mode trace the world center of the body
		if((body instanceof COMBody) || (mode == 2))
			return body.getWorldCenter();
		return body.getWorldPoint(bodyPt);
	}

	public Vector2 getBodyPt()
	{
		return bodyPt;
	}

	public void setBodyPt(Vector2 bodyPt)
	{
		this.bodyPt = bodyPt;
		prevTime = -1;
	}

	private Vector2 prevPosition = null;
	private Vector2 prevVelocity = null;
	private double prevAngularVelocity = Double.NaN;
	private Vector2 acceleration = new Vector2();
	private Vector2 velocity = new Vector2();
	private double angAcceleration = 0;
	private double prevTime = -1;
	private double elapsedTime = 0;

	/**
	 * Estimates the traced point's velocity and acceleration by differencing over simulation time.
	 * The first call, or a call where time has not advanced, only records the time and current
	 * velocity and returns. Each later call adds dt to elapsedTime, which updateTracer uses to
	 * pace sampling. For example, prevTime 1.00 and now 1.02 give dt 0.02.
	 */
	private void calculateVelAcc()
	{
		double now = SimphyFrame.instance.simulation.getTime();
		double dtSinceLast = (now - prevTime);

		if((prevTime == -1) || (dtSinceLast <= 0))
		{
			prevTime = now;
			elapsedTime = 0;
			prevVelocity = null;
			prevPosition = null;
			// A massless body keeps its old velocity on reseed, because the engine velocity is
			// read only for bodies with mass.
			if(body.getMassValue() != 0)
			{
				velocity = new Vector2();
				if(body instanceof COMBody)
					velocity.set(body.getLinearVelocity());
				else
					velocity.set(body.getLinearVelocity(getWorldPoint()));
			}
			return;
		}

		double dt = now - prevTime;
		prevTime = now;

		if(dt < 0)
			elapsedTime = 0;
		else
			elapsedTime += dt;

		Vector2 newVel = new Vector2();
		// Bodies with mass take the engine velocity. COMBody bodies use their linear velocity, and
		// others use the velocity at the traced world point.
		if(body.getMassValue() != 0)
		{
			if(body instanceof COMBody)
				newVel.set(body.getLinearVelocity());
			else
				newVel.set(body.getLinearVelocity(getWorldPoint()));

			velocity = newVel;
		}
		else
		{
			// massless bodies: velocity from the change in position
			if(dt > 0)
			{
				// Massless bodies difference successive positions from toBodyLocal. The first call
				// after a reseed leaves newVel at zero because prevPosition is null. Positions
				// (1,0) then (1.1,0) with dt 0.05 give velocity (2,0).
				Vector2 worldPos = SimphyFrame.instance.toBodyLocal(getWorldPoint());
				if(prevPosition != null)
					newVel = worldPos.difference(prevPosition).divide(dt);

				prevPosition = worldPos;

				velocity = newVel;
			}
		}

		// Acceleration is (velocity − prevVelocity) / dt. For example, (2,0) then (2.5,0) over
		// 0.05 gives (10,0); angular acceleration is computed the same way. The first call after a
		// reseed only stores a copy, so later changes to velocity do not alter the stored previous
		// value.
		if((dt > 0) && (prevVelocity != null))
		{
			acceleration = velocity.difference(prevVelocity).divide(dt);
			angAcceleration = (body.getAngularVelocity() - prevAngularVelocity) / dt;
			prevVelocity.set(velocity);
			prevAngularVelocity = body.getAngularVelocity();
		}
		else
		{
			prevVelocity = velocity.copy();
			prevAngularVelocity = body.getAngularVelocity();
		}
	}

	/**
	 * Triangle list for the mode-3 ribbon. It is rebuilt on each sampling update and null in other
	 * modes.
	 */
	private Vector2[] triVertices;

	/**
	 * A sleeping or inactive body resets elapsedTime, so time spent idle does not count toward the
	 * next sample.
	 */
	public void updateTracer(SimphyBody body, Vector2 offset)
	{
		if((this.body == null) || this.body.isAsleep() || !this.body.isActive())
		{
			elapsedTime = 0;
			return;
		}

		// Rebuilds the buffer and stores the current point as the first sample. currPoint stays 0
		// only when ptsCount is 1, so that single slot is overwritten each time.
		if(resetFlag || (pts == null))
		{
			resetFlag = false;
			pts = new Vector2[ptsCount];
			if(mode == 2)
			{
				rotations = new double[ptsCount];
				if(showAngularVelocity)
					angVels = new double[ptsCount];
				if(showVelocity)
					velocities = new Vector2[ptsCount];
			}
			pts[0] = getWorldPoint();
			calculateVelAcc();
			if(mode == 2)
			{
				rotations[0] = this.body.getRotation();
				if(showAngularVelocity)
					angVels[0] = this.body.getAngularVelocity();
				if(showVelocity)
					velocities[0] = this.body.getLinearVelocity(this.body.getWorldPoint(bodyPt));
			}
			currPoint = (ptsCount > 1) ? 1 : 0;
			return;
		}

		// The COMBody center is refreshed before it is read.
		if(this.body instanceof COMBody)
			((COMBody)this.body).update();

		calculateVelAcc();

		// No sample is stored until at least interval has built up.
		if(elapsedTime < interval)
			return;

		// Only the remainder carries over, and d is interval / remainder. Interval 0.02 with 0.05
		// elapsed leaves 0.01 and gives d = 2.0. d is used only by the interpolation in the
		// null-body branch.
		elapsedTime = (interval > 0) ? elapsedTime % interval : 0;
		double d = (interval > 0) ? interval / elapsedTime : 1;

		// The body argument picks the coordinates for storage. With null, world points are stored.
		// Otherwise points pass through toBodyLocal and, when AppSettings.showRulers is set, are
		// rotated by minus the body's angle; renderPoints undoes this by rotating back and adding
		// body.getWorldPoint(offset).
		if(body == null)
		{
			Vector2 worldPoint = getWorldPoint();
			if(currPoint > 0)
			{
				// A new sample is stored only if the point is farther than the scaled gap from the
				// last stored sample, so a point that does not move keeps the older history.
				if(worldPoint.distance(pts[currPoint - 1]) > (minGapInTracers / RenderUtilities.scaleFactor))
				{
					Vector2 interpolated = Vectors.interpolate(pts[currPoint - 1], worldPoint, d);
					// Samples with NaN coordinates are dropped and the buffer is left unchanged.
					if(Double.isNaN(interpolated.x) || Double.isNaN(interpolated.y))
						return;

					pts[currPoint] = interpolated;
					if(mode == 2)
					{
						rotations[currPoint] = this.body.getRotation();
						if(showAngularVelocity)
							angVels[currPoint] = this.body.getAngularVelocity();
						if(showVelocity)
							velocities[currPoint] = Vectors.interpolate(velocities[currPoint - 1], velocity, d);
					}

					// Advancing past the end wraps to 0, so the next write overwrites the oldest
					// sample.
					currPoint++;
					if(currPoint == ptsCount)
						currPoint = 0;
				}
			}
			else
			{
				// Slot 0 is written without the gap check, both for the first sample and each time
				// the index wraps.
				if(Double.isNaN(worldPoint.x) || Double.isNaN(worldPoint.y))
					return;

				pts[0] = worldPoint;
				if(mode == 2)
				{
					rotations[0] = this.body.getRotation();
					if(showAngularVelocity)
						angVels[0] = this.body.getAngularVelocity();
					if(showVelocity)
						velocities[0] = this.body.getLinearVelocity(this.body.getWorldPoint(bodyPt));
				}
				if(ptsCount > 1)
					currPoint = 1;

				triVertices = null;
			}
		}
		else
		{
			Vector2 worldPoint = getWorldPoint();

			if(Double.isNaN(worldPoint.x) || Double.isNaN(worldPoint.y))
				return;

			Vector2 localPos = SimphyFrame.instance.toBodyLocal(worldPoint);
			if(AppSettings.showRulers)
				localPos.rotate(-body.getTransform().getRotationAngle());

			if(currPoint > 0)
			{
				// Same gap test as the null-body branch, but against locally converted positions
				// and with no interpolation.
				if(localPos.distance(pts[currPoint - 1]) > (minGapInTracers / RenderUtilities.scaleFactor))
				{
					pts[currPoint] = localPos;
					if(mode == 2)
					{
						rotations[currPoint] = this.body.getRotation();
						if(showAngularVelocity)
							angVels[currPoint] = this.body.getAngularVelocity();
						if(showVelocity)
							velocities[currPoint] = this.body.getLinearVelocity(this.body.getWorldPoint(bodyPt));
					}

					currPoint++;
					if(currPoint == ptsCount)
						currPoint = 0;
				}
			}
			else
			{
				pts[0] = localPos;
				if(mode == 2)
				{
					rotations[0] = this.body.getRotation();
					if(showAngularVelocity)
						angVels[0] = this.body.getAngularVelocity();
					if(showVelocity)
						velocities[0] = this.body.getLinearVelocity(this.body.getWorldPoint(bodyPt));
				}
				if(ptsCount > 1)
					currPoint = 1;
			}
		}

		// Copies the buffer oldest first for the stroke. If slot currPoint is still null, the
		// buffer has not wrapped and slots 0 to currPoint-1 are taken. Otherwise, with ptsCount 5
		// and currPoint 2, the order is slots 2, 3, 4, 0, 1.
		if(mode == 3)
		{
			// unroll the ring buffer, oldest point first
			Vector2[] strokePts;
			if(currPoint < ptsCount && pts[currPoint] == null) {
				strokePts = new Vector2[currPoint];
				System.arraycopy(pts, 0, strokePts, 0, currPoint);
			} else {
				strokePts = new Vector2[ptsCount];
				System.arraycopy(pts, currPoint, strokePts, 0, ptsCount - currPoint);
				System.arraycopy(pts, 0, strokePts, ptsCount - currPoint, currPoint);
			}

			// Bevel joins and butt caps, with the two size arguments scaled from ptSize. ptSize 7
			// gives 0.028 and 0.7.
			triVertices = StrokedGeom.getStrokeGeometry(strokePts, "bevel", "butt",
					ptSize * 0.004f, ptSize * 0.1f).toArray(new Vector2[0]);
		}
		else
			triVertices = null;
	}

	/**
	 * Checks the visible field, not isVisible. Nothing is drawn until updateTracer has allocated
	 * pts.
	 */
	public void renderPoints(GL2 gl, SimphyBody body, Vector2 offset)
	{
		if((this.body == null) || !visible || (pts == null))
			return;

		double rot = 0;
		Vector2 bodyPos = new Vector2();
		// A null body leaves rot 0 and bodyPos at the origin, so stored points are drawn as they
		// are.
		if(body != null)
		{
			if(AppSettings.showRulers)
				rot = body.getTransform().getRotationAngle();
			bodyPos = body.getWorldPoint(offset);
		}

		if(this.body instanceof COMBody)
			((COMBody)this.body).update();

		RenderUtilities.setColor(gl, ptColor);

		// Alpha and opacity are divided by the buffer length. Using a float keeps those divisions
		// out of integer arithmetic.
		float total = pts.length;
		Vector2 point, drawPoint;

		// dots
		if(mode == DOTS)
		{
			double radius = (ptSize / RenderUtilities.scaleFactor) / 2.0;
			gl.glEnable(GL2.GL_POINT_SMOOTH);
			RenderUtilities.setPointSize(gl, ptSize);
			gl.glBegin(GL2.GL_POINTS);
			// Walks from the newest sample down to 0, then from the end down to currPoint, and
			// stops at the first unfilled slot.
			for(int i = currPoint - 1; i >= 0; i--)
			{
				point = pts[i];
				if(point == null)
					break;
				if(rot != 0)
					point = point.copy().rotate(rot);
				drawPoint = point.sum(bodyPos);
				// With 100 slots and currPoint 10, slot 9 gets alpha 0.99 and slot 0 gets 0.90.
				// After the wrap, slot 99 gets 1 − 11/100 = 0.89.
				ptColor.a = 1 - ((currPoint - i) / total);
				RenderUtilities.setColor(gl, ptColor);
				gl.glVertex2d(drawPoint.x, drawPoint.y);
			}
			for(int i = pts.length - 1; i >= currPoint; i--)
			{
				point = pts[i];
				if(point == null)
					break;
				if(rot != 0)
					point = point.copy().rotate(rot);
				drawPoint = point.sum(bodyPos);
				ptColor.a = 1 - ((pts.length - i + currPoint) / total);
				RenderUtilities.setColor(gl, ptColor);
				gl.glVertex2d(drawPoint.x, drawPoint.y);
			}
			gl.glEnd();
			gl.glDisable(GL2.GL_POINT_SMOOTH);
		}
		// solid line
		else if(mode == SOLID)
		{
			gl.glColor4fv(new float[]{0, 0, 0, 1}, 0);
			// The previous line width is returned here and restored after the strip.
			float previousLineWidth = RenderUtilities.setLineWidth(gl, ptSize);
			gl.glBegin(GL2.GL_LINE_STRIP);

			RenderUtilities.setColor(gl, ptColor);
			// The strip starts at the live point, so the line reaches the current position between
			// samples.
			Vector2 worldPoint = getWorldPoint();
			gl.glVertex2d(worldPoint.x, worldPoint.y);

			for(int i = currPoint - 1; i >= 0; i--)
			{
				point = pts[i];
				if(point == null)
					break;
				if(rot != 0)
					point = point.copy().rotate(rot);
				drawPoint = point.sum(bodyPos);
				ptColor.a = 1f - (currPoint - i) / total;
				RenderUtilities.setColor(gl, ptColor);
				gl.glVertex2d(drawPoint.x, drawPoint.y);
			}
			for(int i = pts.length - 1; i >= currPoint; i--)
			{
				point = pts[i];
				if(point == null)
					break;
				if(rot != 0)
					point = point.copy().rotate(rot);
				drawPoint = point.sum(bodyPos);
				ptColor.a = 1 - ((pts.length - i + currPoint) / total);
				RenderUtilities.setColor(gl, ptColor);
				gl.glVertex2d(drawPoint.x, drawPoint.y);
			}
			gl.glEnd();
			RenderUtilities.setLineWidth(gl, previousLineWidth);
		}
		// faded copies of the body along the trace
		else if(mode == 2)
		{
			// Saves the body's real center, rotation and opacity. Each stored sample then
			// temporarily moves the body, sets its rotation and opacity, and renders it. The saved
			// values are restored before the body is drawn once more in its real state.
			Vector2 worldCenter = this.body.getWorldCenter();
			double rotation = this.body.getRotation();
			int opacity = this.body.getOpacity();

			ptColor.a = 1f;
			// Oldest samples come first here, so the newest copies are drawn last and on top.
			for(int i = currPoint; i <= pts.length - 1; i++)
			{
				point = pts[i];
				if(point == null)
					break;
				final double rotationValue = rotations[i];
				this.body.setRotation(rotationValue);
				// With 100 slots and currPoint 10, slot 99 gets opacity (int)(100 − 11) = 89.
				this.body.setOpacity((int)(100 - 100 * (pts.length - i + currPoint) / total));
				this.body.setPosition(point.sum(bodyPos.x, bodyPos.y));
				RenderUtilities.pushTransform(gl);
				RenderUtilities.applyTransform(gl, this.body.getTransform());
				this.body.render(gl);
				// The position set here is temporary between iterations; the restore below puts
				// back the real center.
				this.body.setPosition(point);
				if(AppSettings.isShowAxisLabels())
				{
					RenderUtilities.setColor(gl, ptColor);
					RenderUtilities.drawPoint(gl, bodyPos);
				}
				RenderUtilities.popTransform(gl);
			}
			for(int i = 0; i < currPoint; i++)
			{
				point = pts[i];
				if(point == null)
					break;
				final double rotationValue = rotations[i];
				this.body.setRotation(rotationValue);
				this.body.setOpacity((int)(100 - 100 * (currPoint - i) / total));
				this.body.setPosition(point.sum(bodyPos.x, bodyPos.y));
				RenderUtilities.pushTransform(gl);
				RenderUtilities.applyTransform(gl, this.body.getTransform());
				this.body.render(gl);
				this.body.setPosition(point);
				if(AppSettings.isShowAxisLabels())
				{
					RenderUtilities.setColor(gl, ptColor);
					RenderUtilities.drawPoint(gl, bodyPos);
				}
				RenderUtilities.popTransform(gl);
			}
			this.body.setPosition(worldCenter);
			this.body.setRotation(rotation);
			this.body.setOpacity(opacity);
			RenderUtilities.pushTransform(gl);
			RenderUtilities.applyTransform(gl, this.body.getTransform());
			this.body.render(gl);
			RenderUtilities.popTransform(gl);
		}
		// fading-ribbon mode
		else if((mode == 3) && (triVertices != null))
		{
			RenderUtilities.setLineWidth(gl, 1);
			Vector2[] triVertices = this.triVertices;
			RenderUtilities.setColor(gl, ptColor);
			gl.glEnable(GL2.GL_POLYGON_SMOOTH);
			gl.glHint(GL2.GL_POLYGON_SMOOTH_HINT, GL2.GL_NICEST);
			gl.glEnable(GL2.GL_BLEND);
			gl.glBlendFunc(GL2.GL_SRC_ALPHA, GL2.GL_ONE_MINUS_SRC_ALPHA);
			gl.glShadeModel(GL2.GL_SMOOTH);

			total = (float)triVertices.length;
			gl.glBegin(GL2.GL_TRIANGLES);
			for(int i = 0; i < triVertices.length - 2; i += 3)
			{
				ptColor.a = i / total;
				RenderUtilities.setColor(gl, ptColor);
				Vector2 vertex = triVertices[i];
				gl.glVertex2d(vertex.x, vertex.y);
				vertex = triVertices[i+1];
				gl.glVertex2d(vertex.x, vertex.y);
				vertex = triVertices[i+2];
				gl.glVertex2d(vertex.x, vertex.y);
			}
			gl.glEnd();
			ptColor.a = 1f;
			RenderUtilities.setColor(gl, ptColor);

			for(int i = 0, length = triVertices.length; i < length; i += 1);
			RenderUtilities.setColor(gl, Color.RED);
			Vector2 worldPoint = getWorldPoint();

			// segment from the last stored point to the current position
			Vector2 lastPoint = currPoint > 0 ? pts[currPoint - 1] : pts[pts.length - 1];
			Vector2[] segVerts = StrokedGeom.getStrokeGeometry(new Vector2[]{ lastPoint, worldPoint }, "bevel", "butt",
					ptSize * 0.004f, ptSize * 0.1f).toArray(new Vector2[0]);

			gl.glBegin(GL2.GL_TRIANGLES);
			for(int i = 0; i < segVerts.length - 2; i += 3)
			{
				RenderUtilities.setColor(gl, ptColor);
				Vector2 vertex = segVerts[i];
				gl.glVertex2d(vertex.x, vertex.y);
				vertex = segVerts[i+1];
				gl.glVertex2d(vertex.x, vertex.y);
				vertex = segVerts[i + 2];
				gl.glVertex2d(vertex.x, vertex.y);
			}
			gl.glEnd();
			gl.glDisable(GL2.GL_POLYGON_SMOOTH);
		}

		// Marks the current point with a filled circle and a slightly larger outline blended 15%
		// toward black. ptSize 7 gives radii 5.6 and 6.4 before division by scaleFactor.
		Vector2 worldPoint = getWorldPoint();
		ptColor.a = 1f;
		RenderUtilities.setLineWidth(gl, 1.25f);
		RenderUtilities.setColor(gl, ptColor);
		double radius = ((ptSize/1.25) / RenderUtilities.scaleFactor);
		RenderUtilities.fillCircleFromCenter(gl, radius, worldPoint.x, worldPoint.y);
		RenderUtilities.setColor(gl, Color.blendColors(ptColor, Color.fromInts(0, 0, 0, 255), 0.15f));
		radius = (((ptSize + 1) / 1.25) / RenderUtilities.scaleFactor);
		RenderUtilities.drawCircleFromCenter(gl, radius, worldPoint.x, worldPoint.y, false, false);

		// In mode 2, draws the recorded velocity at each sample, fading as the trail does. The
		// stored velocity goes in both vector slots, and angular velocity is 0 when none was
		// recorded.
		if((mode == 2 & showVelocity))
		{
			for(int i = currPoint; i <= pts.length - 1; i++)
			{
				point = pts[i];
				if(point == null)
					break;

				ptColor.a = 1f - ((pts.length - i + currPoint) / total);
				RenderUtilities.setColor(gl, ptColor);
				drawTracerValues(gl, this, ptColor, point, velocities[i], velocities[i],
									(angVels==null) ? 0 : angVels[i]);
			}
			for(int i = 0; i < currPoint; i++)
			{
				point = pts[i];
				if(point == null)
					break;

				ptColor.a = 1f - ((currPoint - i) / total);
				RenderUtilities.setColor(gl, ptColor);
				drawTracerValues(gl, this, ptColor, point, velocities[i], velocities[i],
									(angVels==null) ? 0 : angVels[i]);
			}
		}

		// Live values at the current point. While paused, a body with mass shows the engine
		// velocity at the point; otherwise the estimated velocity is shown.
		drawTracerValues(gl, this, ptColor, getWorldPoint(),
				SimphyFrame.instance.isPaused() & (getBody().getMassValue() != 0)
						? getBody().getLinearVelocity(getWorldPoint())
						: velocity,
				acceleration,
				getBody().getAngularVelocity());
	}

	/**
	 * Draws arrows in world space and labels in screen space for one point. The show flags are
	 * read from the tracer argument. Velocity is passed through relativeVelocity and acceleration
	 * through cameraCorrectedAcceleration. Velocity is split with AppSettings.splitAlongAxes, and
	 * rounded component magnitudes below AppSettings.getSpringDamping() count as zero. Vectors are
	 * scaled by AppSettings.getMaximumSpeed().
	 */
	public void drawTracerValues(GL2 gl, Tracer tracer, Color color, Vector2 position, Vector2 velocity, Vector2 acceleration, double angularVelocity)
	{
		float previousLineWidth = RenderUtilities.setLineWidth(gl, 2);

		boolean showVelocity = tracer.isShowVelocity();
		boolean showAcceleration = tracer.isShowAcceleration();
		boolean showAngularVelocity = tracer.isShowAngularVelocity();

		Vector2 rawVelocity = velocity;
		velocity = SimphyFrame.instance.relativeVelocity(rawVelocity, position);
		acceleration = SimphyFrame.instance.cameraCorrectedAcceleration(acceleration, position);

		Vector2[] components = AppSettings.splitAlongAxes(velocity);
		double cX = MathUtils.roundOffToPreferredSigFigures(components[0].getMagnitude());
		double cY = MathUtils.roundOffToPreferredSigFigures(components[1].getMagnitude());

		if(cX < AppSettings.getSpringDamping())
		{
			velocity.x = 0;
			cX = 0;
		}
		if(cY < AppSettings.getSpringDamping())
		{
			velocity.y = 0;
			cY = 0;
		}

		double vectorLength = 0.02;
		double speed = velocity.getMagnitude();
		// Both components are drawn only if AppSettings.invertAxes is set, both are nonzero and
		// neither is 100 times the other. For example, cX 3 and cY 0.02 fail because 3 is not
		// below 2.
		boolean dualComponents = (speed > AppSettings.getSpringDamping())
				&& AppSettings.invertAxes && (cX != 0) && (cY != 0)
				&& ((cX < 100 * cY) && (cY < 100 * cX));

		if((showVelocity || showAcceleration || AppSettings.confirmExit)
				&& (speed > AppSettings.getSpringDamping()))
		{
			Vector2 origin = position;
			// Recomputed from rawVelocity, so the arrow uses the relative velocity without the
			// zeroed components. When that velocity is about zero, the method returns before
			// drawing any labels.
			velocity = SimphyFrame.instance.relativeVelocity(rawVelocity, position);
			if(MathUtils.approxEqual(velocity, new Vector2()))
				return;

			RenderUtilities.setColor(gl, color);

			Vector2 componentOrigin = position.copy();
			if(showVelocity)
			{
				RenderUtilities.drawVector(gl, origin, origin.sum(velocity.product(AppSettings.getMaximumSpeed())));
				if(dualComponents)
				{
					Vector2 scaledComponent = components[0].product(AppSettings.getMaximumSpeed());
					if(cX > 0)
						RenderUtilities.drawVector(gl, componentOrigin, componentOrigin.sum(scaledComponent));
					scaledComponent = components[1].product(AppSettings.getMaximumSpeed());
					if(cY > 0)
						RenderUtilities.drawVector(gl, componentOrigin, componentOrigin.sum(scaledComponent));
				}
			}
			if(showAcceleration)
			{
				RenderUtilities.setColor(gl, AppSettings.getForegroundColor());
				// add changes componentOrigin in place. It is a copy, so position itself is
				// unchanged.
				RenderUtilities.drawVector(gl, origin, componentOrigin.add(acceleration.product(AppSettings.getMaximumSpeed())));
			}
			if(showAngularVelocity)
			{
				// min(0.02, …) is never more than 0.02, so arcRad is always 0.15. The sweep,
				// 4·PIXEL_SCALE_FACTOR·atan(ω/4), levels off as |ω| grows; ω = 4 gives
				// π·PIXEL_SCALE_FACTOR.
				final double arcRad = Math.max(0.15, Math.min(vectorLength, velocity.getMagnitude() / 2));
				final double arcSweep = (4 * RenderUtilities.PIXEL_SCALE_FACTOR) * Math.atan(angularVelocity / 4d);
				RenderUtilities.drawArc(gl, origin.x, origin.y, arcRad, 0, arcSweep, true);
			}
			else if(AppSettings.exportOnExit)
			{
				// The angle radius is |v|/2, capped at 0.08.
				final double angleRadius = Math.min(4 * vectorLength, velocity.getMagnitude() / 2);
				RenderUtilities.drawAngle(gl, origin, components[0], velocity, angleRadius, true, color);
			}
		}

		RenderUtilities.setLineWidth(gl, previousLineWidth);

		TextRenderer textRenderer = RenderUtilities.normalTextRenderer.getTextRenderer();
		// Text is drawn in pixel coordinates, so an identity modelview is pushed for the
		// TextRenderer and popped afterwards.
		if(AppSettings.confirmExit || AppSettings.exportOnExit || showVelocity || showAngularVelocity)
		{
			gl.glPushMatrix();
			{
				gl.glLoadIdentity();
				textRenderer.beginRendering(SimphyFrame.instance.glCanvas.getSurfaceWidth(), SimphyFrame.instance.glCanvas.getSurfaceHeight());
				textRenderer.setColor(SimphyFrame.instance.simulation.getOverlayColor().toAWTColor());

				Color textColor = color;
				Vector2 textPoint = position.copy();
				textPoint.add(velocity.product(AppSettings.getMaximumSpeed()));
				textPoint = SimphyFrame.instance.worldToScreen(textPoint);

				// The label sits 20 px across and 25 px vertically from the arrow tip, on the side
				// given by the velocity's signs.
				int x = (int)(textPoint.x + 20.0 * Math.signum(velocity.x));
				int y = (int)(textPoint.y + 25.0 * Math.signum(velocity.y));

				String text = "";
				int alignX = 1, alignY = 1;
				if(AppSettings.confirmExit && showVelocity && (speed > AppSettings.getSpringDamping()))
				{
					if(dualComponents)
					{
						Vector2 scaledComponent = components[0].product(AppSettings.getMaximumSpeed());
						textPoint = position.copy().sum(scaledComponent);
						textPoint = SimphyFrame.instance.worldToScreen(textPoint);
						// A sign is mapped to an alignment of 0, 1 or 2. For x, positive gives 0
						// and negative gives 2; for y, positive gives 2. Zero gives 1.
						alignX = (int)(-Math.signum(scaledComponent.x) + 1);
						RenderUtilities.drawAlignedString(gl, MathUtils.roundOffToPreferredSigFigures(cX) + " m/s", textPoint.x, textPoint.y, alignX, 1, null, textRenderer);
						scaledComponent = components[1].product(AppSettings.getMaximumSpeed());
						textPoint = position.copy().sum(scaledComponent);
						textPoint = SimphyFrame.instance.worldToScreen(textPoint);
						alignY = (int)(Math.signum(scaledComponent.y) + 1);
						RenderUtilities.drawAlignedString(gl, MathUtils.roundOffToPreferredSigFigures(cY) + " m/s", textPoint.x, textPoint.y, 1, alignY, null, textRenderer);
					}

					if(AppSettings.autoSave && !dualComponents)
						text = MathUtils.toVectorNotation(AppSettings.projectFromAxes(velocity), " m/s");
					else
						text = MathUtils.roundOffToPreferredSigFigures(velocity.getMagnitude()) + " m/s";

					alignX = (int)(-Math.signum(velocity.x) + 1);
					alignY = (int)(Math.signum(velocity.y) + 1);

					// Alignment on an axis is centered unless that component is at least four
					// times the other. v = (3,1) centers on both axes, because 1 < 12 and 3 < 4.
					if(Math.abs(velocity.y) < (4 * Math.abs(velocity.x)))
						alignY = 1;

					if(Math.abs(velocity.x) < (4 * Math.abs(velocity.y)))
						alignX = 1;

					textRenderer.setColor(textColor.r, textColor.g, textColor.b, textColor.a);
					RenderUtilities.drawString(gl, text, x, y, alignX, alignY, null, textRenderer);
				}

				if(showAcceleration)
				{
					textPoint = position.copy();
					textPoint.add(acceleration.product(AppSettings.getMaximumSpeed()));
					textPoint = SimphyFrame.instance.worldToScreen(textPoint);
					x = (int)textPoint.x;
					y = (int)textPoint.y;

					text = "";
					alignX = 1;
					alignY = 1;
					if(AppSettings.confirmExit)
					{
						if(AppSettings.autoSave)
							text = MathUtils.toVectorNotation(AppSettings.projectFromAxes(acceleration), " m/s\u00B2");
						else
							text = MathUtils.roundOffToPreferredSigFigures(acceleration.getMagnitude()) + " m/s" + '\u00B2';

						alignX = (int)(-Math.signum(acceleration.x) + 1);
						alignY = (int)(Math.signum(acceleration.y) + 1);

						if(Math.abs(acceleration.y) < (4 * Math.abs(acceleration.x)))
							alignY = 1;

						if(Math.abs(acceleration.x) < (4 * Math.abs(acceleration.y)))
							alignX = 1;

						textRenderer.setColor(textColor.r, textColor.g, textColor.b, textColor.a);
						RenderUtilities.drawString(gl, text, x, y, alignX, alignY, null, textRenderer);
					}
				}
				
				TextRenderer smallTextRenderer = RenderUtilities.smallTextRenderer.getTextRenderer();
				if(AppSettings.exportOnExit || showAngularVelocity)
				{
					smallTextRenderer.beginRendering(SimphyFrame.instance.glCanvas.getSurfaceWidth(),
							SimphyFrame.instance.glCanvas.getSurfaceHeight());
					smallTextRenderer.setColor(textColor.r, textColor.g, textColor.b, textColor.a);

					// By the same bound as arcRad, textDist is always 0.15 · 1.25 = 0.1875.
					double textDist = Math.max(0.15, Math.min(vectorLength, AppSettings.getMaximumSpeed() * velocity.getMagnitude() / 2)) * 1.25;
					if(showAngularVelocity && AppSettings.confirmExit)
					{
						angularVelocity = MathUtils.roundOffToPreferredSigFigures(angularVelocity); // round off to preferred sig. figs.

						Vector2 textDirection;
						alignX = 1;
						alignY = 1;
						// Beyond ±π/2 the label is placed straight up or down. Otherwise it points
						// along the vector built from ω taken as an angle.
						if(angularVelocity > Math.PI / 2)
						{
							textDirection = new Vector2(0, 1);
							alignX = 1;
							alignY = 2;
						}
						else if(angularVelocity < -Math.PI / 2)
						{
							textDirection = new Vector2(0, -1);
							alignX = 1;
							alignY = 0;
						}
						else
						{
							textDirection = new Vector2(angularVelocity);
						}
						textDirection.multiply(textDist);
						textPoint = position.sum(textDirection);
						textPoint = SimphyFrame.instance.worldToScreen(textPoint);
						RenderUtilities.drawAlignedString(gl, "" + Math.abs(angularVelocity) + " /s",
								textPoint.x, textPoint.y, alignX, alignY, null, smallTextRenderer);
					}

					// Labels the angle between the velocity and its first component: atan(cY/cX)
					// in degrees. cX 3 and cY 4 give 53.13°. When either component is zero, theta
					// is set but no label is drawn.
					if(AppSettings.confirmExit && (speed > AppSettings.getSpringDamping()))
					{
						double theta = 0;
						cX = MathUtils.roundOffToPreferredSigFigures(components[0].getMagnitude());
						cY = MathUtils.roundOffToPreferredSigFigures(components[1].getMagnitude());
						if(cX == 0)
							theta = 0;
						else if(cY == 0)
							theta = 90;
						else
						{
							theta = Math.atan(cY / cX);
							theta = MathUtils.roundOffToPreferredSigFigures(Math.toDegrees(theta));
							// label placed along the bisector of the velocity and its first component
							Vector2 textDirection = rawVelocity.getNormalized().add(components[0].getNormalized()).getNormalized();
							textDirection.multiply(textDist);

							alignX = (int)(-Math.signum(textDirection.x) + 1);
							alignY = 1;

							textPoint = position.sum(textDirection);
							textPoint = SimphyFrame.instance.worldToScreen(textPoint);
							x = (int)textPoint.x;
							y = (int)textPoint.y;
							RenderUtilities.drawAlignedString(gl, "" + theta + SymbolUtils.DEGREE_STRING, x, y, alignX, alignY, null, smallTextRenderer);
						}
					}
					smallTextRenderer.endRendering();
				}
				RenderUtilities.normalTextRenderer.getTextRenderer().endRendering();
			}
			gl.glPopMatrix();
		}
	}

	public Color getColor()
	{
		return ptColor;
	}

	/**
	 * Stores the reference, and rendering rewrites its alpha on every frame.
	 */
	public void setColor(Color c)
	{
		ptColor = c;
	}

	private boolean showVelocity = true;

	public boolean isShowVelocity()
	{
		return showVelocity;
	}

	public void setShowVelocity(boolean showVelocity)
	{
		this.showVelocity = showVelocity;
		// The body-copy trace has no stored velocities yet, so it restarts with the array allocated.
		if(showVelocity && (mode == 2) && (velocities == null))
			pts = null;
	}

	private boolean showAngularVelocity = false;

	public boolean isShowAngularVelocity()
	{
		return showAngularVelocity;
	}

	public void setShowAngularVelocity(boolean showAngularVelocity)
	{
		this.showAngularVelocity = showAngularVelocity;
		// Nulling pts makes updateTracer rebuild with angVels allocated.
		if(showAngularVelocity && (mode == 2) && (angVels == null))
			pts = null;
	}

	private boolean showAcceleration = false;

	public boolean isShowAcceleration()
	{
		return showAcceleration;
	}

	public void setShowAcceleration(boolean showAcceleration)
	{
		this.showAcceleration = showAcceleration;
	}

	/**
	 * These getters return the live objects that calculateVelAcc replaces or updates.
	 */
	public Vector2 getAcceleration()
	{
		return acceleration;
	}

	public double getAngAcceleration()
	{
		return angAcceleration;
	}

	public Vector2 getVelocity()
	{
		return velocity;
	}

	public Vector2 getPosition()
	{
		Vector2 worldPoint = getWorldPoint();
		// The traced point after SimphyFrame.toBodyLocal, the same conversion calculateVelAcc uses
		// for massless bodies.
		return SimphyFrame.instance.toBodyLocal(worldPoint);
	}

	private boolean visible = true;

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public boolean isVisible()
	{
		// Needs a non-null body, and is true only when both this tracer and the body are visible.
		return visible & body.isVisible();
	}

	/**
	 * The offset becomes the copy's bodyPt. Settings are copied but stored samples are not, so the
	 * copy starts empty. It shares the same ptColor object.
	 */
	public Tracer createCopy(SimphyBody body, Vector2 offset)
	{
		Tracer newT = new Tracer(body, offset, this.ptColor, this.ptSize, this.ptsCount, this.mode);
		newT.showAcceleration = showAcceleration;
		newT.showVelocity = showVelocity;
		newT.showAngularVelocity = showAngularVelocity;
		newT.interval = interval;
		return newT;
	}
}

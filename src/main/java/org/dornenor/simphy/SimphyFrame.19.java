package org.dornenor.simphy;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLCanvas;
import com.jogamp.opengl.util.awt.TextRenderer;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.FocusListener;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeListener;
import javax.swing.JFrame;

import org.dyn4j.Epsilon;
import org.dyn4j.collision.AxisAlignedBounds;
import org.dyn4j.dynamics.World;
import org.dyn4j.geometry.AABB;
import org.dyn4j.geometry.Circle;
import org.dyn4j.geometry.Convex;
import org.dyn4j.geometry.Rectangle;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.controls.ControlSlider;
import org.dornenor.simphy.dynamics.COMBody;
import org.dornenor.simphy.dynamics.ConvexBounds;
import org.dornenor.simphy.dynamics.PlaneBody;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.dynamics.controllers.SimphyForce;
import org.dornenor.simphy.dynamics.fields.BuoyancyField;
import org.dornenor.simphy.dynamics.fields.ElectricField;
import org.dornenor.simphy.dynamics.fields.Field;
import org.dornenor.simphy.dynamics.fields.MagneticField;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.mouseactions.MultiSelectAction;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.utilities.ColorUtilities;
import org.dornenor.simphy.utilities.MathUtils;
import org.dornenor.simphy.utilities.SymbolUtils;

public class SimphyFrame extends JFrame implements GLEventListener, ActionListener, ComponentListener, FocusListener, WindowListener, PropertyChangeListener {
	
	//app core
	public WorldSimulation simulation;
	private Dimension canvasSize;
	 
	//interface controls
	public ControlSlider[] actionButtons;
	
	//mouse actions
	private MultiSelectAction selectionGroup = new MultiSelectAction();


	//settings
	private double gridSpacing = 0.25;
	
	public SimphyBody selectedBody2;

		
	//tool identifiers
	public final int TOOL_LAYER = 40;
	public final int TOOL_NOTE = 42;
	
	/**
	 * When true, drawFieldVectors draws even with no electric fields present.
	 */
	public static boolean forceAllVectors = false;

	
	public class ScaledGLCanvas extends GLCanvas {

		public ScaledGLCanvas(GLCapabilities capabilities) {
			super(capabilities);
		}

		@Override
		public int getSurfaceWidth() {
			
			int width = super.getSurfaceWidth();
			// A surface already wider than the component is taken as pixel-scaled. Otherwise it is
			// scaled here, e.g. width 800 at factor 2 gives 1600.
			if (width > this.getWidth()) return width;
			else return (int) (super.getWidth() * RenderUtilities.PIXEL_SCALE_FACTOR);
	
		}

		@Override
		public int getSurfaceHeight() {
		
			int height = super.getSurfaceHeight();
			if (height > this.getWidth()) return height;
			else return (int) (super.getHeight() * RenderUtilities.PIXEL_SCALE_FACTOR);
			
		}
		
	}
	
	private void drawForcesOn(GL2 gl, SimphyBody body, World world) {
		
		// Composite bodies draw no arrows of their own; each member gets its forces drawn instead.
		if (body instanceof COMBody) {
			for (SimphyBody b : ((COMBody) body).getBodies())
				drawForcesOn(gl, b, world);
			return;
		}
		
		//field forces
		for (int i = 0, nFields = simulation.getAllFields().size(); i < nFields; i++) 
			
			if (simulation.getAllFields().get(i) instanceof BuoyancyField) {
				SimphyForce[] buoyancyForces = ((BuoyancyField) simulation.getAllFields().get(i)).getForces(body, world.getStep().getDeltaTime());
				for (SimphyForce f : buoyancyForces) {
					// Buoyancy arrows end at their point (tool 2) unless history is recorded.
					this.drawForceArrow(gl, body, world, f.point, f.force, 6, null, AppSettings.recordHistory ? 0 : 2);
				}
			} else {
				SimphyForce f = ((Field) simulation.getAllFields().get(i)).getForce(body, world.getStep().getDeltaTime());
				if (f != null) this.drawForceArrow(gl, body, world, f.point, f.force, 6, null, 0);			
			}
		
		//gravitational forces
		int nBodies = world.getBodyCount();
		Vector2 gravitationalForces = new Vector2();
		for (int i = 0; i < nBodies; i++) {
			
			SimphyBody b = (SimphyBody) world.getBody(i);
			if ( b == null) continue;
			if (b.getAttractionG() == 0.0) continue;
			if ( b == body ) continue;
			if (isIgnoredPair(body, b)) continue;
			
			//compute force			
			double G = b.getAttractionG();
			Vector2 direction = b.getWorldCenter().to(body.getWorldCenter());
			double distance2 = direction.getMagnitudeSquared();
			// Skips coincident centres, whose zero distance would divide by zero below.
			if (distance2 <= Epsilon.E) continue;
			
			if (b instanceof PlaneBody) {
				Vector2 normal = ((PlaneBody) b).getNormal();
				// For a plane, only the offset along its normal counts. For example, an offset of
				// (3,4) with normal (0,1) gives distance2 = 16, and the force lies along the
				// normal.
				distance2 = direction.dot(normal) * direction.dot(normal); //squared distance along the plane normal
				direction = normal;
			}
			
			// The source's assigned mass times the target's actual mass. The minus sign is needed
			// because direction points from b toward body, so a positive G pulls body toward b.
			double magnitude = -G * b.getMassData().getAssignedMass() * body.getMassData().getMass() / distance2;			
			Vector2 force = direction.getNormalized().multiply(magnitude);
			
			//add force to net gravitational
			gravitationalForces.add(force); 
			
			// With recordHistory on, single arrows are suppressed and only the summed force is
			// drawn once, after the loop.
			if (!AppSettings.recordHistory) this.drawForceArrow(gl, body, world, body.getWorldCenter(), force, 6, null, 0);
			
			
		}
		
		if (AppSettings.recordHistory) this.drawForceArrow(gl, body, world, body.getWorldCenter(), gravitationalForces, 6, null, 0);

		//electrostatic forces
		double charge = body.getCharge();
		if (charge == 0.0) return;
		Vector2 electricForces = new Vector2();
		for (int i = 0; i < nBodies; i++) {
			
			SimphyBody b = (SimphyBody) world.getBody(i);
			if ( b == null) continue;
			if ( b == body ) continue;
			if (isIgnoredPair(body, b)) continue;
			if (b.getCharge() == 0.0) continue;
						
			//compute electric force			
			Vector2 direction = b.getWorldCenter().to(body.getWorldCenter());
			double distance2 = direction.getMagnitudeSquared();
			if (distance2 <= Epsilon.E) continue;

			// A positive charge product (like charges) keeps the force along direction, away from
			// b. Opposite charges point it toward b.
			double magnitude = 0.009 * b.getCharge() * body.getCharge() / distance2;			
			Vector2 force = direction.getNormalized().multiply(magnitude);
			
			//add force to net forces vector
			electricForces.add(force);
			
			//draw arrow
			if (!AppSettings.recordHistory) this.drawForceArrow(gl, body, world, body.getWorldCenter(), force, 6, null, 0);
						
		}
		
		if (AppSettings.recordHistory) this.drawForceArrow(gl, body, world, body.getWorldCenter(), electricForces, 6, null, 0);


		
	}
	
	private boolean isIgnoredPair(SimphyBody b1, SimphyBody b2) {

		if (selectionGroup.containsBody(b1) && selectionGroup.containsBody(b2)) return true;
		
		// Not symmetric: only b1's COMBody is checked for b2.
		if (simulation.findComBody(b1) != null && simulation.findComBody(b1).containsBody(b2)) return true;						
		
		return false;
		
	}

	//draws a force arrow on the body specified in argument using the listed parameters
	//tool 0 starts the arrow at the point, 1 centers it on the point, 2 ends it at the point
	private void drawForceArrow(GL2 gl, SimphyBody body, World world, Vector2 point, Vector2 f, int forceType, String type, int tool) {
		
		//check force type
		if (forceType < 0 || forceType > 10) forceType = 7;
		
		//special handling
		if (body.getInertia() == 0.0) point = body.getWorldCenter();
		
		//don't draw if forbidden to
		if (!AppSettings.isForceShown(forceType)) return;
		
		//calculate properties
		Color color = AppSettings.getForceColor(forceType);
		// The rounded value drives both the threshold test and the label, so the text matches what
		// is tested.
		double magnitude = MathUtils.roundOffToPreferredSigFigures(f.getMagnitude());
		
		//don't draw if below threshold
		if (magnitude < AppSettings.getForceThreshold()) return;
		// Also stops forces that round to zero when the threshold is zero or negative.
		if (magnitude == 0.0) return;
		
		//find component vectors
		Vector2[] components = AppSettings.getComponents(f);
		Vector2 direction = AppSettings.toDisplayVector(f);
		// Maps the sign to 0, 1 or 2 for drawAlignedString. For example, direction.x = 3 gives
		// signum(-3) + 1 = 0.
		int labelAxis = (int) (Math.signum(-direction.x) + 1.0);
		int labelOrientation = (int) (Math.signum(direction.y) + 1.0);
		
		//draw arrow for this force
		RenderUtilities.setColor(gl, color);
		Vector2 force = f.product(AppSettings.getForceScale());
		// tool 0 leaves the point as the tail, 1 centres the arrow on it, and 2 makes it the tip.
		switch (tool) {
		
			case 1:
				point = point.sum(force.product(-0.5)); break;
				
			case 2:
				point = point.sum(force.product(-1.0)); break;
				
		}
		
		
		//draw components if appropriate
		double xMagnitude = MathUtils.roundOffToPreferredSigFigures(components[0].getMagnitude());
		double yMagnitude = MathUtils.roundOffToPreferredSigFigures(components[1].getMagnitude());
		// Components are drawn only when both exceed the threshold. A near-axial force shows just
		// its arrow.
		boolean drawComponents = AppSettings.showComponents && xMagnitude > AppSettings.getForceThreshold() && yMagnitude > AppSettings.getForceThreshold();
		if (drawComponents) {
			
			//draw x component
			Vector2 vx = components[0].product(AppSettings.getForceScale());
			if (xMagnitude > 0.0) RenderUtilities.drawVector(gl, point, point.sum(vx));
			
			//draw y component
			Vector2 vy = components[1].product(AppSettings.getForceScale());
			if (yMagnitude > 0.0) RenderUtilities.drawVector(gl, point, point.sum(vy));
			
		}

						
		//draw tip
		RenderUtilities.drawFilledArrow(gl, point, point.sum(force), color.toFloatArray());
		
		//string
		Vector2 unitDirection = AppSettings.toDisplayVector(f);
		String str = "";
		if (AppSettings.showForceNames) {
			str = AppSettings.getForceName(forceType);
			if (type != null) str = type;
		}
		
		// Component labels carry their own magnitudes, so the main label omits it when they are
		// drawn.
		if (!drawComponents && AppSettings.showMagnitudes) { 
			if (!str.isEmpty()) str += " = ";
			if (AppSettings.useVectorNotation) str += MathUtils.toVectorNotation(unitDirection," N");
			else str += magnitude + " N";
		}
		
		//angle from axes
		double angleRadius = 0.1; 
		boolean drawAngle = AppSettings.showAngles && yMagnitude > 0.0 && xMagnitude > 0.0;
		if (drawAngle) {
			// The arc radius is half the drawn arrow length, capped at gridSpacing (0.25).
			angleRadius = force.getMagnitude()/2.0;
			if (angleRadius > gridSpacing) angleRadius = gridSpacing;
			RenderUtilities.drawAngle(gl, point, components[0], unitDirection, angleRadius, true, color);
		}
				
		//draw the string if needed
		if (str.isEmpty()) return;
		
		//begin OpenGL 2D rendering
		gl.glPushMatrix();
		// Text goes to screen coordinates. The push/pop pair restores the world transform
		// afterwards.
		gl.glLoadIdentity();
		TextRenderer renderer = RenderUtilities.normalTextRenderer.getTextRenderer();
		renderer.beginRendering(canvasSize.width, canvasSize.height);
		renderer.setColor(color.r, color.g, color.b, 1.0f);
		
		Vector2 position = worldToScreen(point.sum(force));
		double x = position.x;
		double y = position.y;
		
		// Ratios over 4:1 count as axis-aligned, so the label is centred on that side.
		if (4.0 * Math.abs(unitDirection.y) < Math.abs(unitDirection.x)) labelOrientation = 1; //label horizontally
		if (4.0 * Math.abs(unitDirection.x) < Math.abs(unitDirection.y)) labelAxis = 1; //label vertically
		
		RenderUtilities.drawAlignedString(gl, str, x, y, labelAxis, labelOrientation, null, renderer);
		
		//draw component strings if needed
		if (drawComponents) {
			
			//draw x string
			String xStr = "";
			if (AppSettings.showForceNames) xStr = AppSettings.getForceName(forceType) + 'x';
			if (AppSettings.showMagnitudes) {
				if (!xStr.isEmpty()) xStr += " = ";
				xStr += MathUtils.roundOffToPreferredSigFigures(xMagnitude) + " N";
			}
			
			Vector2 vx = components[0].product(AppSettings.getForceScale());
			Vector2 positionX = worldToScreen(point.sum(vx));
			
			x = positionX.x;
			y = positionX.y;
			
			labelAxis = (int) (Math.signum(-vx.x) + 1.0);
			labelOrientation = 1;
			
			RenderUtilities.drawAlignedString(gl, xStr, x, y, labelAxis, labelOrientation, null, renderer);
			
			//draw y string
			String yStr = "";
			if (AppSettings.showForceNames) yStr = AppSettings.getForceName(forceType) + 'y';
			if (AppSettings.showMagnitudes) {
				if (!yStr.isEmpty()) yStr += " = ";
				yStr += MathUtils.roundOffToPreferredSigFigures(yMagnitude) + " N";
			}
			
			Vector2 vy = components[1].product(AppSettings.getForceScale());
			Vector2 positionY = worldToScreen(point.sum(vy));
			
			x = positionY.x;
			y = positionY.y;
			
			labelAxis = 1;	
			labelOrientation = (int) (Math.signum(vy.y) + 1.0);
			
			RenderUtilities.drawAlignedString(gl, yStr, x, y, labelAxis, labelOrientation, null, renderer);			

		}
		
		renderer.endRendering();
		
		//angle
		renderer = RenderUtilities.smallTextRenderer.getTextRenderer();
		renderer.beginRendering(canvasSize.width, canvasSize.height);
		renderer.setColor(color.r, color.g, color.b, 1.0f);

		if (drawAngle) {
			// The label sits 1.2 radii along the bisector of the force and its x component.
			Vector2 u = unitDirection.getNormalized().add(components[0].getNormalized());
			u.normalize();
			u.multiply(angleRadius * 1.2);
			
			
			//render angle number
			labelAxis = (int) (Math.signum(-u.x) + 1.0);
			labelOrientation = 1;
			
			Vector2 positionsA = worldToScreen(point.sum(u));
			x = positionsA.x;
			y = positionsA.y;
			
			//values
			double angleDegrees = MathUtils.roundOffToPreferredSigFigures(Math.toDegrees(Math.atan(yMagnitude/xMagnitude)));
			
			//draw angle number
			RenderUtilities.drawAlignedString(gl, "" + angleDegrees + SymbolUtils.DEGREE_STRING, x, y, labelAxis, labelOrientation, null, renderer);

		}
		
		// endRendering runs whether or not drawAngle is set, which keeps it paired with
		// beginRendering above.
		renderer.endRendering();
		gl.glPopMatrix();
		
	}
	

	
	//for drawing the sampled strength of the magnetic fields
	private void drawFieldSamples(GL2 gl, double minX, double minY, double maxX, double maxY) {
		
		if (simulation.getMagneticFields() == null) return;
		if (simulation.getMagneticFields().isEmpty()) return;
		
		//sample interval (side length of a grid square on screen)
		double d = AppSettings.getGridSize();
		while (d < 25.0f * RenderUtilities.PIXEL_SCALE_FACTOR/RenderUtilities.scaleFactor) d += d;
		Vector2 location = new Vector2();
		
		//set color
		double sampleField;
		Color color = AppSettings.getMagneticFieldColor();
		
		//set default intensity range
		if (simulation.intensityRange == null) simulation.intensityRange = new Vector2(0.0, 1000.0);
	
		//calculate intensity range
		double range = simulation.intensityRange.y - simulation.intensityRange.x;
		
		// Snapping the start to multiples of d keeps samples fixed in the world while the view
		// pans. The end goes one cell past the view.
		double startX = d * Math.floor(minX/d);
		double startY = d * Math.floor(minY/d);
		double endX = maxX + d;
		double endY = maxY + d;
		
		//draw points
		float lw = RenderUtilities.setLineWidth(gl, 1.0f);
		for (double i = startX; i < endX; i += d) {
			for (double j = startY; j < endY; j += d) {
			
				location.set(i, j);
				
				//sample and draw color marker if nonzero
				sampleField = simulation.sampleFieldX(location);
			
				if (sampleField != 0.0) {
					
					// Maps |sample| within the range to 0.3..1.0. For example, range 0..1000 and
					// sample 500 give 0.65 and alpha 0.755.
					float fieldSize = (simulation.intensityRange == null || range == 0.0) ? 1.0f :(float) (0.3f + 0.7f * (Math.abs(sampleField) - simulation.intensityRange.x)/ range);
					color.a = 0.3f + 0.7f * fieldSize;
					
					gl.glColor4d(color.r, color.g, color.b, color.a);
					
					// The sign picks the marker: dots for positive, crosses for negative. Zero
					// draws nothing.
					if (sampleField > 0.0) {
						RenderUtilities.drawDot(gl, location, RenderUtilities.PIXEL_SCALE_FACTOR * 6.0f * fieldSize);

					} else {
						
						RenderUtilities.drawCross(gl, location, RenderUtilities.PIXEL_SCALE_FACTOR * 8.0f * fieldSize);

					}
				}
			}
		}
		
		// Restores the line width that was in effect before.
		RenderUtilities.setLineWidth(gl, lw);
	
	}
	
	//for electric field vectors
	private void drawFieldVectors(GL2 gl, double minX, double minY, double maxX, double maxY) {
		
		// forceAllVectors draws vectors even when no electric field exists.
		if (!SimphyFrame.forceAllVectors && (simulation.getElectricFields() == null || simulation.getElectricFields().isEmpty())) return;
		
		//sample interval (side length of a grid square on screen)
		double d = AppSettings.getGridSize();
		while (d < 25.0f * RenderUtilities.PIXEL_SCALE_FACTOR/RenderUtilities.scaleFactor) d += d;
		Vector2 location = new Vector2();
		Vector2 force = new Vector2();
		
		//set color
		double field;
		Color color = AppSettings.getElectricFieldColor();
		
		//set default intensity range
		if (simulation.potentialRange == null) simulation.potentialRange = new Vector2(0.0, 1000.0);
	
		//calculate intensity range
		double range = simulation.potentialRange.y - simulation.potentialRange.x;
		
		//draw points
		float lw = RenderUtilities.setLineWidth(gl, 1.0f);
		double startX = d * Math.floor(minX/d);
		double startY = d *  Math.floor(minY/d);
		double endX = maxX + d;
		double endY = maxY + d;
		
		boolean touchingObjects = AppSettings.includeTouchingObjects();

		for (double i = startX; i < endX; i += d) {
			for (double j = startY; j < endY; j += d) {
			
				location.set(i, j);
				
				//sample and draw vector if nonzero
				force = simulation.getElectricForce(location, touchingObjects);
				if (force == null) continue;
				field = force.getMagnitude();
			
				if (field == 0.0) continue;
				
				// Maps strength to 0.1..1 and caps it at 1. For example, range 0..1000 and a field
				// of 500 give 0.55.
				float fieldSize = (simulation.potentialRange == null || range == 0.0) ? 0.85f :(float) (0.1f + 0.9f * (field - simulation.potentialRange.x)/ range);
				if (fieldSize > 1.0f) fieldSize = 1.0f;
				color.a = 0.4f + 0.6f * fieldSize;
				
				RenderUtilities.setColor(gl, color);
				force.normalize();
				// Direction is kept, but length is d times fieldSize, so no vector is longer than
				// one sample cell.
				RenderUtilities.drawVector(gl, location, location.sum(force.multiply(d * fieldSize)));
				
			}
		}
		
		RenderUtilities.setLineWidth(gl, lw);
		
	}
	
	//draw field bounds
	private void drawFieldBounds(GL2 gl, Field field) {
		
		//set color
		float[] fillColor =  ColorUtilities.toComponents(field.getColor());		
		// Caps fill alpha at 0.5 so the region stays translucent.
		fillColor[3] = Math.min(fillColor[3], 0.5f);
		
		float[] lineColor = ColorUtilities.toComponents(field.getColor().darker());
		
		//bounds
		Convex region = null;
		
		if (field.getBounds() instanceof ConvexBounds) {
			
			region = ((ConvexBounds) field.getBounds()).getBounds();
		
		}
			
					
		else if (field.getBounds() instanceof AxisAlignedBounds) {
			
			AxisAlignedBounds axisBounds = (AxisAlignedBounds) field.getBounds();
			double w = axisBounds.getWidth();
			double h = axisBounds.getHeight();
			Vector2 c = axisBounds.getTranslation();
			
			Rectangle rect = new Rectangle(w, h);
			rect.translate(c);
			
			region = rect;
			
			// Drawing has a side effect here: buoyancy bounds are updated from the current bodies,
			// but only for axis-aligned bounds.
			if (field instanceof BuoyancyField) ((BuoyancyField) field).updateBounds(simulation.world.getBodies());
			
		}
		
		//return if bounds was not compatible
		if (region == null) return;
		
		// Electric and magnetic regions get only an outline; every other field is filled too.
		if (!(field instanceof ElectricField) && !(field instanceof MagneticField)) {
			gl.glColor4fv(fillColor, 0);
			RenderUtilities.fillShape(gl, region);
		}
		
		//draw region outline
		gl.glColor4fv(lineColor, 0);
		if (region instanceof Circle) RenderUtilities.drawCircle(gl, (Circle) region, false, false);
		else RenderUtilities.drawShape(gl, region, false, false);
	}
	
	//draw a grid in the world coordinate frame in this viewing window - o stands for x or y [min, max are the world bounds]
	public void drawGrid(GL2 gl, double minX, double minY, double maxX, double maxY) {
		
		//get grid color
		Color color = AppSettings.getGridColor();
		gl.glColor4f(color.r, color.g, color.b, color.a * 0.8f);
		
		//getting grid/level for world bounds
		double d = AppSettings.getGridSize();
		
		int minimumPixelGap = 20;
		while (d < minimumPixelGap * RenderUtilities.PIXEL_SCALE_FACTOR/RenderUtilities.scaleFactor) d += d;
		
		// restrict to region of world bounds
		if (simulation.getWorld().getBounds() instanceof ConvexBounds) {
			// Grid lines stay inside the AABB of convex world bounds.
			AABB bounds = (((ConvexBounds) simulation.getWorld().getBounds()).getBounds()).createAABB();
			if (minX < bounds.getMinX()) minX = bounds.getMinX();
			if (maxX > bounds.getMaxX()) maxX = bounds.getMaxX();
			
			if (minY < bounds.getMinY()) minY = bounds.getMinY();
			if (maxY > bounds.getMaxY()) maxY = bounds.getMaxY();
		}
		
		// Floor and ceil widen the range outward to whole cells, so lines cover the view edges.
		double startX = Math.floor(minX / d) * d;
		double startY = Math.floor(minY / d) * d;
		double endX = Math.ceil(maxX / d) * d;
		double endY = Math.ceil(maxY / d) * d;
		
		//draw normal grid first at each level
		gl.glColor4f(color.r, color.g, color.b, color.a * 0.4f);
		RenderUtilities.setLineWidth(gl, 1.0f);
		
			//grid lines

			gl.glBegin(GL2.GL_LINES);
			
				for (double o = startX; o < endX; o += d) {
		
						gl.glVertex2d(o, startY);
						gl.glVertex2d(o, endY);

				}
				
				for (double o = startY; o < endY; o += d) { 
					
					//horizontal
					gl.glVertex2d(startX, o);
					gl.glVertex2d(endX, o);
				
				}
			
		gl.glEnd();

		// Picks how many minor cells make one major cell. If d divides 1 evenly, the major step is
		// 1/d, otherwise 5, then it is clamped to 4..10. For example, d = 0.25 gives 4, d = 1
		// gives 1 → 2 → 4, and d = 2 gives 5. Floating point matters: 1.0 % 0.1 is not 0, so d =
		// 0.1 gives 5.
		int gapMultiplier = (int) (1.0 % d == 0 ? 1.0 / d  : 5);	

		if (gapMultiplier <= 1) gapMultiplier = 2;
		if (gapMultiplier <= 2) gapMultiplier = gapMultiplier * 2;
		if (gapMultiplier > 10) gapMultiplier = 10;
		
		//new grid levels
		double d2 = d * gapMultiplier;

		// Re-snaps the bounds to multiples of d2 so every major line falls on a minor line.
		startX = Math.floor(startX / d2) * d2;
		startY = Math.floor(startY / d2) * d2;
		endX = Math.ceil(endX / d2) * d2;
		endY = Math.ceil(endY / d2) * d2;
		
		float lineWidth = RenderUtilities.setLineWidth(gl, 1.6f);
		
		//new grid lines
		gl.glBegin(GL2.GL_LINES);
			
	
			for (double o = startX; o < endX; o += d2) {
			
				gl.glVertex2d(o, startY);
				gl.glVertex2d(o, endY);
				
			}
			
			for (double o = startY; o < endY; o += d2) { 
				
				//horizontal
				gl.glVertex2d(startX, o);
				gl.glVertex2d(endX, o);
			}
	
		gl.glEnd();
		
		RenderUtilities.setLineWidth(gl, lineWidth);

	}

}

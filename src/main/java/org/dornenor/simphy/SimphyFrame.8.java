package org.dornenor.simphy;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLCanvas;
import com.jogamp.opengl.util.awt.AWTGLReadBufferUtil;
import com.jogamp.opengl.util.awt.TextRenderer;
import com.jogamp.opengl.util.texture.Texture;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.FocusListener;
import java.awt.event.WindowListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JToggleButton;
import org.dyn4j.dynamics.Body;
import org.dyn4j.dynamics.BodyFixture;
import org.dyn4j.dynamics.World;
import org.dyn4j.dynamics.contact.ContactPoint;
import org.dyn4j.dynamics.contact.SolvedContactPoint;
import org.dyn4j.dynamics.joint.Joint;
import org.dyn4j.dynamics.joint.PinJoint;
import org.dyn4j.geometry.AABB;
import org.dyn4j.geometry.Rectangle;
import org.dyn4j.geometry.Transform;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.input.GestureListener;
import org.dornenor.simphy.circuit.CircuitElm;
import org.dornenor.simphy.circuit.CircuitManager;
import org.dornenor.simphy.controls.ControlSlider;
import org.dornenor.simphy.controls.StatusBar;
import org.dornenor.simphy.dynamics.COMBody;
import org.dornenor.simphy.dynamics.ConvexBounds;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.dynamics.SimphyRay;
import org.dornenor.simphy.dynamics.controllers.SimphyForce;
import org.dornenor.simphy.dynamics.fields.Field;
import org.dornenor.simphy.dynamics.tracers.Tracer;
import org.dornenor.simphy.geom.Shape2D;
import org.dornenor.simphy.geom.ShapesManager;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gfx.canvas.WorldCanvas;
import org.dornenor.simphy.gui.GuiManager;
import org.dornenor.simphy.mouseactions.MultiSelectAction;
import org.dornenor.simphy.mouseactions.PointAction;
import org.dornenor.simphy.mouseactions.RotateAction;
import org.dornenor.simphy.mouseactions.SelectionAction;
import org.dornenor.simphy.panels.propertytable.PropertyPanel;
import org.dornenor.simphy.renderer.Brush;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.renderer.TextureRegion;
import org.dornenor.simphy.resources.Messages;
import org.dornenor.simphy.scripting.ScriptManager;
import org.dornenor.simphy.tests.TestSimulation;
import org.dornenor.simphy.utilities.ColorUtilities;
import org.dornenor.simphy.utilities.FrameRateCounter;
import org.dornenor.simphy.utilities.MathUtils;
import org.dornenor.simphy.utilities.SymbolUtils;

/**
 * The application frame, which also acts as the GL listener and draws the simulation each frame.
 */
public class SimphyFrame extends JFrame implements GLEventListener, ActionListener, ComponentListener, FocusListener, WindowListener, PropertyChangeListener {
	public static boolean debugMode = false;
	private static final String ORIGIN_LABEL = Messages.lookup("canvas.originLabel");
	private static final String SCALE_WHOLE_LABEL = Messages.lookup("canvas.scale.conversion.whole");
	private static final String SCALE_FRACTION_LABEL = Messages.lookup("canvas.scale.conversion.fraction");
	public WorldSimulation simulation;
	public WorldCamera camera;
	public GLCanvas glCanvas;
	public StatusBar statusBar;
	private Dimension canvasSize;
	public WorldCanvas worldCanvas = new WorldCanvas();
	/**
	 * Reports the surface size in device pixels. When the toolkit already reports a larger
	 * surface, that size is used; otherwise the logical size is scaled, so 800 wide at factor 2
	 * reports 1600.
	 */
	public class ScaledGLCanvas extends GLCanvas {

		public ScaledGLCanvas(GLCapabilities capabilities) {
			super(capabilities);
		}
		
		@Override
		public int getSurfaceWidth() {
			int surfaceWidth = super.getSurfaceWidth();
			if (surfaceWidth > this.getWidth()) {
				return surfaceWidth;
			} else {
				return (int) (super.getWidth() * RenderUtilities.PIXEL_SCALE_FACTOR);
			}
		}

		@Override
		public int getSurfaceHeight() {
			int surfaceHeight = super.getSurfaceHeight();
			if (surfaceHeight > this.getHeight()) {
				return surfaceHeight;
			} else {
				return (int) (super.getHeight() * RenderUtilities.PIXEL_SCALE_FACTOR);
			}
		}
	}

	AWTGLReadBufferUtil readBufferUtil;
	public final GestureListener inputState2;
	private FrameRateCounter fpsCounter;
	private JCheckBox curveCheckBox = new JCheckBox();
	public ControlSlider[] toolButtons;
	public ControlSlider[] actionButtons;
	private JButton addBodyButton;
	public JToggleButton toggleButton;
	private MultiSelectAction selectionGroup = new MultiSelectAction(); // selection
	private SelectionAction<SimphyBody> bodyPicker = new SelectionAction<SimphyBody>();
	private SelectionAction<Joint> jointSelection = new SelectionAction<Joint>();
	private PinJoint mouseJoint; // mouse
	private SelectionAction<SimphyBody> bodyDragSet = new SelectionAction<SimphyBody>();
	private RotateAction boxSelect = new RotateAction();
	private SimphyBody hoveredBody = null;// hovered object
	public Color backgroundColor; // background color
	/**
	 * Grid spacing in world units, which also sizes markers and the ruler and axis ticks.
	 */
	private double gridSpacing = 0.25;
	private Vector2[] curvePoints;
	private Joint hoveredJoint;
	public SimphyBody selectedBody2; 
	private SimphyForce forceArrow;
	private SimphyForce endForce;
	
	public SimphyBody cameraBody = null; // The current body attached to the camera
	public Vector2 mousePosition = new Vector2();
	public PropertyPanel propertyTable;
	private MouseInput mouseSettings;
	public final int MODE_IDLE = 0, MODE_DRAW_PLANE = 1;
	public final int TOOL_DRAW = 6, MODE_ROTATE = 10, MODE_CURVE_WIDTH = 12, MENU_CODE_13 = 13;
	public final int MENU_CODE_15 = 15;
	public final int MODE_AXIS_ANGLE = 21, MODE_FORCE = 23, MODE_FIELD = 25, ACTION_ATTACH = 26;
	public final int MODE_VELOCITY = 27, ACTION_DETACH = 29, MODE_FRICTION_IMPULSE = 30;
	public final int MODE_SPRING = 31, MODE_ARROW_SCALE = 32;
	public final int MODE_FORCE_SCALE = 35;
	public final int MODE_TEXT_TOOL = 38, MODE_GRAPH = 39;
	public final int MODE_AXIS = 41;
	private boolean bodyPicked = false;
	public int activeTool = -1;
	private Texture backgroundTexture = null;
	public String statusText = "";
	private boolean axesVisible = true;
	private Object draggingObject = null;
	/**
	 * Rectangles being painted with a brush. A non-animating brush is drawn once and then removed.
	 */
	private ConcurrentHashMap<Rectangle, Brush> brushByBounds = new ConcurrentHashMap<Rectangle, Brush>();
	public BufferedImage screenshot = null;
	private boolean autoSave = true;
	private SimphyBody snapBody = null;
	private Joint focusedJoint = null;
	private Shape2D pendingShape = null;
	
	private CircuitElm elmUnderMouse = null;
	private boolean addingShape = false;
	/**
	 * Base size of the scale handles; handles are drawn at 0.55 of it.
	 */
	private float handleScale = 0.1F;
	
	/**
	 * Renders one frame. World-space passes run inside the push at line 170; overlays run in
	 * screen space after line 651. Synchronized so no other synchronized method on this frame runs
	 * during a draw.
	 */
	private synchronized void renderScene(GL2 gl) {
		World world = simulation.getWorld();
		List rays = simulation.getRays();
		Dimension size = canvasSize;
		// This is a copy, so the follow-body adjustments below change only this frame's offset.
		// Line 207 is the only place that writes it back to the camera.
		Vector2 offset = simulation.getCamera().getOffset().copy();
		// This combines camera zoom and display pixel scale. Camera scale 50 with factor 2 gives
		// 100 pixels per world unit.
		double scaleFactor = simulation.getCamera().getScale() * RenderUtilities.PIXEL_SCALE_FACTOR;

		// Helpers called below divide by RenderUtilities.scaleFactor, as do the sizes at lines
		// 191, 383, 593 and 642. It must therefore be set before any of them run.
		RenderUtilities.setScaleFactor(scaleFactor);
		gl.glPushMatrix();
		// Scale comes before translate, so the offset is in world units and screen = (world +
		// offset) * scaleFactor. Lines 490-491 rebuild pixel positions with the same formula.
		gl.glScaled(scaleFactor, scaleFactor, scaleFactor);
		gl.glTranslated(offset.x, offset.y, 0.0);
		if (cameraBody != null) {
			if (cameraBody instanceof COMBody) {
				((COMBody) cameraBody).update();
			}
			// With headless off, the view follows the body freely. Otherwise it is kept inside the
			// world bounds.
			if (!AppSettings.isHeadless()) {
				// mousePosition is used as a point in the body's local frame. Its world position
				// becomes the view center.
				Vector2 localPoint = cameraBody.getWorldPoint(mousePosition);
				offset.add(localPoint.getNegative());
				// The view turns with the body only when showRulers is set. A zero angle skips the
				// rotate call.
				double theta = (AppSettings.showRulers) ? cameraBody.getTransform().getRotationAngle() : 0.0;
				if (theta != 0.0) {
					gl.glRotated(Math.toDegrees(-theta), 0.0, 0.0, 1.0);
				}
				gl.glTranslated(-localPoint.x, -localPoint.y, 0.0);
			} else {
				// The world bounds must be a ConvexBounds here, or the cast throws. Its AABB is
				// what the followed view is clamped to.
				AABB bounds = ((ConvexBounds) world.getBounds()).getBounds().createAABB();
				double xMin = bounds.getMinX();
				double xMax = bounds.getMaxX();
				double yMin = bounds.getMinY();
				double yMax = bounds.getMaxY();
				// This is half the visible extent in world units. An 800 px canvas at scaleFactor
				// 100 gives gridX = 4.
				double gridX = size.width / RenderUtilities.scaleFactor / 2.0d;
				double gridY = size.height / RenderUtilities.scaleFactor / 2.0d;
				Vector2 localPoint = cameraBody.getWorldPoint(mousePosition);
				Vector2 clamped = localPoint.copy();
				// The view is clamped only when it is narrower than the bounds; otherwise it is
				// pinned to offset.x. Example: bounds width 20 and view width 8 keep the center
				// within [xMin+4, xMax-4], shifted by offset.x.
				if (2.0d * gridX < bounds.getWidth()) {
					clamped.x = MathUtils.clamp(clamped.x, offset.x + xMin + gridX, offset.x + xMax - gridX);
				} else {
					clamped.x = offset.x;
				}
				if (2.0d * gridY < bounds.getHeight()) {
					clamped.y = MathUtils.clamp(clamped.y, offset.y + yMin + gridY, offset.y + yMax - gridY);
				} else {
					clamped.y = offset.y;
				}
				// When the clamp moved the view, the offset is shifted by the clamp difference and
				// written back to the camera. Later frames and screenToWorld then agree with what
				// was drawn; in the unclamped branch the camera is left untouched.
				if (!clamped.equals(localPoint)) {
					offset = offset.difference(clamped.difference(localPoint));
					simulation.getCamera().setOffset(offset.copy());
				} else {
					offset = offset.sum(localPoint.getNegative());
				}
				double theta = (AppSettings.showRulers) ? cameraBody.getTransform().getRotationAngle() : 0.0;
				if (theta != 0.0) {
					gl.glRotated(Math.toDegrees(-theta), 0.0, 0.0, 1.0);
				}
				gl.glTranslated(-clamped.x, -clamped.y, 0.0);
			}
		}
		// With a brush, the fill color is cleared first and the texture tiled over it. The texture
		// matrix is pushed and popped and the mode returned to modelview so later drawing is
		// untouched.
		if (simulation.getBrush() != null) {
			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			Brush brush = simulation.getBrush();
			Texture texture = brush.getTexture();
			Color fillColor = simulation.getFillColor();
			gl.glClearColor(fillColor.r, fillColor.g, fillColor.b, fillColor.a);
			gl.glClear(16384);
			if (texture != null) {
				gl.glMatrixMode(GL2.GL_TEXTURE);
				gl.glPushMatrix();
				gl.glLoadIdentity();
				gl.glEnable(GL2.GL_TEXTURE_2D);
				texture.bind(gl);
				texture.enable(gl);
				double gridX = size.width / scaleFactor / 2.0d;
				double gridY = size.height / scaleFactor / 2.0d;
				TextureRegion region = brush.getCurrentRegion();
				// Brush sizes use 100 pixels per world unit. A 256-px texture at brush scale 1
				// repeats every 2.56 units.
				double textureScaleX = 100.0f / texture.getWidth() / brush.getScaleX();
				double textureScaleY = 100.0f / texture.getHeight() / brush.getScaleY();
				gl.glTranslated((region.getU() + region.getU2()) / 2.0f, 1.0f - (region.getV() + region.getV2()) / 2.0f, 0.0d);
				gl.glScaled(textureScaleX, textureScaleY, 0.0d);
				Vector2 backgroundOffset = offset.product(-1.0d);
				double tileWidth = brush.getWidth() / 100.0d;
				double tileHeight = brush.getHeight() / 100.0d;
				// The origin is snapped by offset modulo the tile size. The quad spans the view
				// plus one tile on each side, so panning never exposes an edge.
				RenderUtilities.fillRectWithTextureRepeat(gl, backgroundOffset.sum(offset.x % tileWidth, offset.y % tileHeight)
						.sum(-brush.getTranslationX() / 100.0d, -brush.getTranslationY() / 100.0d), (2.0d * gridX) + (2.0d * tileWidth), (2.0d * gridY) + (2.0d * tileHeight),
						simulation.getBrush());
				gl.glPopMatrix();
				gl.glDisable(GL2.GL_TEXTURE_2D);
				gl.glMatrixMode(GL2.GL_MODELVIEW);
			}
		} else {
			Color fillColor = simulation.getFillColor();
			gl.glClearColor(fillColor.r, fillColor.g, fillColor.b, fillColor.a);
			gl.glClear(16384);
		}
		RenderUtilities.setColor(gl, AppSettings.getPanelColor());
		// All four corners are converted because camera rotation can make any of them the extreme.
		// The min/max below bound the grid, field and axis drawing.
		Vector2 pBottomLeft = screenToWorld(new Vector2(0.0d, 0.0d));
		Vector2 pBottomRight = screenToWorld(new Vector2(glCanvas.getWidth(), 0.0d));
		Vector2 pTopLeft = screenToWorld(new Vector2(0.0d, glCanvas.getHeight()));
		Vector2 pTopRight = screenToWorld(new Vector2(glCanvas.getWidth(), glCanvas.getHeight()));
		double xMin = Math.min(Math.min(pBottomLeft.x, pBottomRight.x), Math.min(pTopLeft.x, pTopRight.x));
		double yMin = Math.min(Math.min(pBottomLeft.y, pBottomRight.y), Math.min(pTopLeft.y, pTopRight.y));
		double xMax = Math.max(Math.max(pBottomLeft.x, pBottomRight.x), Math.max(pTopLeft.x, pTopRight.x));
		double yMax = Math.max(Math.max(pBottomLeft.y, pBottomRight.y), Math.max(pTopLeft.y, pTopRight.y));
		RenderUtilities.drawBounds(gl, world.getBounds(), null);
		gl.glDisable(32925);
		if (AppSettings.isShowHud()) {
			drawGrid(gl, xMin, yMin, xMax, yMax);
		}
		if (AppSettings.isShowContacts()) {
			gl.glEnable(GL2.GL_LINE_SMOOTH);
			RenderUtilities.setLineWidth(gl, 2.0f);
		} else {
			gl.glDisable(GL2.GL_LINE_SMOOTH);
			RenderUtilities.setLineWidth(gl, 1.0f);
		}
		gl.glEnable(GL2.GL_BLEND);
		if (AppSettings.isAutoScale()) {
			drawFieldVectors(gl, xMin, yMin, xMax, yMax);
		}
		if (AppSettings.isAutoRedraw()) {
			drawFieldSamples(gl, xMin, yMin, xMax, yMax);
		}
		// Bodies are drawn in world order. Fields and particles are drawn once, just before the
		// first body with a positive zOrder, so bodies with zOrder <= 0 sit beneath them. If no
		// body has a positive zOrder, the block after this loop draws them above all bodies.
		int i = 0;
		boolean isRendering = false;
		int bodyCount = world.getBodyCount();
		// setLineWidth returns the previous width, which is restored at line 324.
		float lineWidth = RenderUtilities.setLineWidth(gl, 2.0f);
		while (i < bodyCount) {
			SimphyBody body = (SimphyBody) world.getBody(i);
			// The dragged body is skipped here and drawn last at line 353, so it stays on top.
			if (body != null && body != bodyDragSet.getSelected()) {
				if (body.getzOrder() > 0 && !isRendering) {
					isRendering = true; // fields and particles go below the first body with positive z-order
					for (Field field : simulation.getAllFields()) {
						if (field.isEnabled()) {
							drawFieldBounds(gl, field);
						}
					}
					if (world.hasParticles() && (body.getzOrder() >= 0 || i == bodyCount - 1)) {
						renderParticles(gl, world.getParticleSystemList());
					}
				}
				if (body.isSelected()) {
					renderBody2(gl, body);
				} else {
					renderBody(gl, body);
				}
				// A joint is drawn only from its second body, or when that body is selectedBody2,
				// so each joint is drawn once. The mouse joint is drawn separately at line 355.
				for (Joint joint : body.getJoints()) {
					if (joint != null && joint.isVisible() && joint != mouseJoint && (joint.getBody2() == body || joint.getBody2() == this.selectedBody2)) {
						RenderUtilities.drawJoint(gl, joint, world.getStep().getInverseDeltaTime(), joint == jointSelection.getSelected());
					}
				}
			}
			i++;
		}
		// Reached only when no body has a positive zOrder, so fields and particles still appear,
		// above all bodies.
		if (!isRendering) {
			i = 1;
			for (Field field : simulation.getAllFields()) {
				if (field.isEnabled()) {
					drawFieldBounds(gl, field);
				}
			}
			if (world.hasParticles()) {
				renderParticles(gl, world.getParticleSystemList());
			}
		}
		lineWidth = RenderUtilities.setLineWidth(gl, lineWidth);
		if (AppSettings.isShowBorders()) {
			i = 0;
			while (i < bodyCount) {
				SimphyBody body = (SimphyBody) world.getBody(i);
				// Picked, dragged and group-selected bodies get handles instead of a plain AABB.
				if (body != null && body != bodyPicker.getSelected() && body != bodyDragSet.getSelected() && !selectionGroup.containsBody(body)) {
					RenderUtilities.renderAABB(gl, body);
				}
				i++;
			}
		}
		if (bodyPicker.isActive()) {
			SimphyBody body = bodyPicker.getSelected();
			if (bodyPicked && !selectionGroup.isActive()) {
				RenderUtilities.pushTransform(gl);
				RenderUtilities.applyTransform(gl, body.getTransform());
				RenderUtilities.renderScaleAABB(gl, body, null, handleScale * 0.55, true, boxSelect.handleIndex);
				RenderUtilities.popTransform(gl);
			}
		}
		RenderUtilities.setLineWidth(gl, 1.5f);
		if (selectionGroup.isActive() && selectionGroup.getBodyCount() > 0 && bodyPicked) {
			SimphyBody body = selectionGroup.getCombinedBody();
			RenderUtilities.pushTransform(gl);
			RenderUtilities.applyTransform(gl, body.getTransform());
			RenderUtilities.renderScaleAABB(gl, body, selectionGroup.getBounds(), handleScale * 0.55, false, boxSelect.handleIndex);
			RenderUtilities.popTransform(gl);
		}
		if (bodyDragSet.isActive()) {
			renderSelectedBody(gl, bodyDragSet.getSelected());
		}
		if (mouseJoint != null) {
			RenderUtilities.drawPinJoint(gl, mouseJoint, simulation.getWorld().getStep().getInverseDeltaTime(), false);
		}
		if (hoveredBody != null && activeTool != 16) {
			if (activeTool == 22) {
				renderBody2(gl, hoveredBody);
			} else {
				renderBody(gl, hoveredBody);
			}
		}
		if (hoveredJoint != null) {
			RenderUtilities.drawJoint(gl, hoveredJoint, 0.0d, false);
		}
		if (activeTool == MODE_SPRING) {
			mouseSettings.drawAll(gl);
		}
		// Tracers are drawn only for COMBody keys.
		for (SimphyBody body : simulation.getTracersByBody().keySet()) {
			if (body instanceof COMBody) {
				for (Tracer tracer : simulation.getTracers(body)) {
					if (tracer.isVisible()) {
						tracer.renderPoints(gl, cameraBody, mousePosition);
					}
				}
			}
		}
		// Curve markers show only for tools up to MODE_FORCE_SCALE. For ACTION_ATTACH they show
		// only when curveCheckBox is checked.
		if (curvePoints != null && activeTool <= MODE_FORCE_SCALE && (activeTool != ACTION_ATTACH || curveCheckBox.isSelected())) {
			lineWidth = RenderUtilities.setLineWidth(gl, 1.0f);
			// MODE_ARROW_SCALE with two or more points draws one segment from the first two
			// instead of markers.
			if (activeTool != MODE_ARROW_SCALE || curvePoints.length < 2) {
				// Marker size is converted to world units so it stays a fixed size on screen. With
				// gridSpacing >= 0.1 the side is 0.05 * 100 * PIXEL_SCALE_FACTOR / scaleFactor
				// units, which is always 5 * PIXEL_SCALE_FACTOR pixels at any zoom.
				double physicalScale = 100.0f * RenderUtilities.PIXEL_SCALE_FACTOR / RenderUtilities.scaleFactor;
				Vector2[] vector2Arr = curvePoints;
				int length = vector2Arr.length;
				i = 0;
				while (i < length) {
					Vector2 vector2 = vector2Arr[i];
					if (vector2 != null) {
						RenderUtilities.drawRectangleFromCenter(gl, vector2.x, vector2.y, Math.min(gridSpacing / 2.0d, 0.05d) * physicalScale, Math.min(gridSpacing / 2.0d, 0.05d) * physicalScale,
								false);
					}
					i++;
				}
				if (PointAction.lastPoint != null) {
					RenderUtilities.setColor(gl, AppSettings.getSelectionColor());
					RenderUtilities.drawRectangleFromCenter(gl, PointAction.lastPoint.x, PointAction.lastPoint.y, Math.min(gridSpacing / 2.0d, 0.05d) * physicalScale,
							Math.min(gridSpacing / 2.0d, 0.05d) * physicalScale, false);
				}
			} else if (curvePoints[1] != null) {
				RenderUtilities.drawLineSegment(gl, curvePoints[0], curvePoints[1], true);
			}
			RenderUtilities.setLineWidth(gl, lineWidth);
		}
		// Each rectangle is moved to the origin, drawn at its center, then moved back before any
		// removal, so the stored shape ends unchanged. Non-animating brushes are drawn once and
		// dropped; the ConcurrentHashMap lets them be removed while iterating its keys.
		for (Rectangle rectangle : brushByBounds.keySet()) {
			Brush brush = (Brush) brushByBounds.get(rectangle);
			gl.glColor3f(1.0f, 1.0f, 1.0f);
			Vector2 center = rectangle.getCenter().copy();
			rectangle.translate(center.getNegative());
			RenderUtilities.pushTransform(gl);
			gl.glTranslated(center.x, center.y, 0.0d);
			Texture texture = brush.getCurrentRegion().getPage().getTexture();
			if (texture == null) {
				RenderUtilities.fillShape(gl, rectangle);
			} else {
				texture.bind(gl);
				TextureRegion region = brush.getCurrentRegion();
				double textureScaleX = 100.0f / texture.getWidth() / brush.getScaleX();
				double textureScaleY = 100.0f / texture.getHeight() / brush.getScaleY();
				gl.glEnable(GL2.GL_TEXTURE_2D);
				texture.enable(gl);
				gl.glMatrixMode(GL2.GL_TEXTURE);
				gl.glPushMatrix();
				gl.glLoadIdentity();
				gl.glTranslated((region.getU() + region.getU2()) / 2.0f, 1.0f - (region.getV() + region.getV2()) / 2.0f, 0.0d);
				gl.glScaled(textureScaleX, textureScaleY, 0.0d);
				RenderUtilities.fillRectWithTextureRepeat(gl, new Vector2(-brush.getTranslationX() / 100.0d, -brush.getTranslationY() / 100.0d), rectangle.getWidth(), rectangle.getHeight(),
						brush);
				gl.glPopMatrix();
				gl.glDisable(GL2.GL_TEXTURE_2D);
				gl.glMatrixMode(GL2.GL_MODELVIEW);
			}
			RenderUtilities.popTransform(gl);
			rectangle.translate(center);
			if (!brush.isAnimating()) {
				brushByBounds.remove(rectangle);
			}
			brush.update();
		}
		// Force diagrams are drawn after all bodies so their arrows are never covered. COM bodies
		// are drawn from a separate list.
		int bodyCount2 = world.getBodyCount();
		i = 0;
		while (i < bodyCount2) {
			SimphyBody body = (SimphyBody) world.getBody(i);
			if (body != null && body.isVisible() && body.isFbdDrawn()) {
				drawBodyForces(gl, world, body);
			}
			i++;
		}
		for (COMBody body : simulation.getComBodies()) {
			if (body.isFbdDrawn() && body.isVisible()) {
				drawBodyForces(gl, world, body);
			}
		}
		// The tangent direction is the normal crossed with 1, which is perpendicular to it. Both
		// impulses are scaled by getMinimumSpeed for display.
		if (AppSettings.isShowContactPairs() || AppSettings.isShowAccents() || AppSettings.isShowFills() || AppSettings.isShowGlow()) {
			List contacts = simulation.getStepListener().getContacts();
			for (i = 0; i < contacts.size(); i++) {
				ContactPoint contactPoint = (ContactPoint) contacts.get(i);
				Vector2 contactPoint1 = contactPoint.getPoint();
				if (AppSettings.isShowContactPairs()) {
					RenderUtilities.setColor(gl, AppSettings.getBorderColor());
					RenderUtilities.drawLineSegment(gl, contactPoint.getBody1().getTransform().getTransformed(contactPoint.getFixture1().getShape().getCenter()),
							contactPoint.getBody2().getTransform().getTransformed(contactPoint.getFixture2().getShape().getCenter()), false);
				}
				if (AppSettings.isShowFills()) {
					RenderUtilities.setColor(gl, AppSettings.getAccentColor());
					RenderUtilities.fillRectangleFromCenter(gl, contactPoint1.x, contactPoint1.y, 0.05d, 0.05d);
				}
				if (contactPoint instanceof SolvedContactPoint) {
					SolvedContactPoint solvedContactPoint = (SolvedContactPoint) contactPoint;
					Vector2 normal = solvedContactPoint.getNormal();
					Vector2 vector22 = normal.cross(1.0d);
					double pen = solvedContactPoint.getNormalImpulse();
					double tangent = solvedContactPoint.getTangentialImpulse();
					if (AppSettings.isShowAccents()) {
						RenderUtilities.setColor(gl, AppSettings.getBodyColor(2));
						RenderUtilities.drawVector(gl, contactPoint1, normal, pen * AppSettings.getMinimumSpeed());
					}
					if (AppSettings.isShowGlow()) {
						RenderUtilities.setColor(gl, AppSettings.getBodyColor(1));
						RenderUtilities.drawVector(gl, contactPoint1, vector22, tangent * AppSettings.getMinimumSpeed());
					}
				}
			}
		}
		TextRenderer renderer = RenderUtilities.normalTextRenderer.getTextRenderer();
		if (endForce != null) {
			gl.glPushMatrix();
			gl.glLoadIdentity();
			Vector2 forceEndPoint = endForce.point.sum(endForce.force.product(AppSettings.getMaximumSpeed()));
			// The label position is computed in pixels because text is drawn with an identity
			// modelview.
			int x = (int) Math.floor((forceEndPoint.x + offset.x) * scaleFactor);
			int y = (int) Math.floor((forceEndPoint.y + offset.y) * scaleFactor);
			Vector2 force = endForce.force.copy();
			renderer.beginRendering(size.width, size.height);
			renderer.setColor(simulation.getOverlayColor().toAWTColor());
			// The sign of each component maps to an alignment of 0, 1 or 2. force.x > 0 gives
			// xShift 0 and force.x < 0 gives 2, so the label sits outside the arrow tip.
			int xShift = (int) (-Math.signum(force.x) + 1.0);
			int yShift = (int) (Math.signum(force.y) + 1.0);
			RenderUtilities.drawString(gl, new StringBuilder(String.valueOf(MathUtils.roundOffToPreferredSigFigures(force.getMagnitude()))).append(" Ns ").toString(), x, y, xShift, yShift, null,
					renderer);
			// This is the angle with the x-axis, always in [0, 90]. A zero x gives 90. A zero
			// force gives NaN, but its arc length of 0 already fails the pixel test below.
			double angle = MathUtils.roundOffToPreferredSigFigures(Math.toDegrees(Math.atan(Math.abs(force.y / force.x))));
			double arcLength = force.getMagnitude() * AppSettings.getMaximumSpeed() / 2.0d;
			TextRenderer smallRenderer = RenderUtilities.smallTextRenderer.getTextRenderer();
			// The angle is omitted at 0 or 90 degrees and when the arc would be 10 pixels or less.
			boolean drawAngle = angle != 0.0d && angle != 90.0d && arcLength * RenderUtilities.scaleFactor > 10.0d;
			if (drawAngle) {
				// The arc radius is capped at 0.8 grid spacing so long forces keep a small arc.
				arcLength = Math.min(gridSpacing * 0.8d, arcLength);
				smallRenderer.beginRendering(size.width, size.height);
				smallRenderer.setColor(simulation.getOverlayColor().brighter().toAWTColor());
				if (AppSettings.autoSave) {
					RenderUtilities.drawString(gl, new StringBuilder("[").append(MathUtils.toVectorNotation(AppSettings.projectFromAxes(force), "")).append("]").toString(), x,
							(int) (y + (yShift - 1) * AppSettings.fontSize * RenderUtilities.PIXEL_SCALE_FACTOR), xShift, yShift, null, smallRenderer);
				}
				// The degree label sits along the force direction at 1.2 times the arc radius.
				Vector2 directionVector = new Vector2(force.x / 2.0d, force.y / 2.0d).getNormalized();
				directionVector.multiply(arcLength * 1.2d);
				int xOffset = (int) (-Math.signum(directionVector.x) + 1.0);
				int i5 = 1;
				Vector2 pixelPoint = worldToScreen(endForce.point.sum(directionVector));
				RenderUtilities.drawAlignedString(gl, new StringBuilder(String.valueOf(angle)).append(SymbolUtils.DEGREE_STRING).toString(), pixelPoint.x, pixelPoint.y, xOffset, i5, null,
						smallRenderer);
				smallRenderer.endRendering();
			}
			RenderUtilities.normalTextRenderer.getTextRenderer().endRendering();
			gl.glPopMatrix();
			if (drawAngle) {
				// The reference direction is +x or -x, matching the sign of force.x, so the arc is
				// at most 90 degrees.
				RenderUtilities.drawAngle(gl, endForce.point, new Vector2(force.x >= 0.0d ? 1 : -1, 0.0d), force, arcLength, true, simulation.getOverlayColor());
			}
			RenderUtilities.drawVector(gl, endForce.point, forceEndPoint);
		}
		if (forceArrow != null) {
			gl.glPushMatrix();
			gl.glLoadIdentity();
			// This arrow scales by getMinimumSpeed, while endForce above uses getMaximumSpeed.
			Vector2 forceEndPoint = forceArrow.point.sum(forceArrow.force.product(AppSettings.getMinimumSpeed()));
			int x = (int) Math.floor((forceEndPoint.x + offset.x) * scaleFactor);
			int y = (int) Math.floor((forceEndPoint.y + offset.y) * scaleFactor);
			Vector2 force = forceArrow.force;
			renderer = RenderUtilities.normalTextRenderer.getTextRenderer();
			renderer.beginRendering(size.width, size.height);
			renderer.setColor(simulation.getOverlayColor().toAWTColor());
			int xShift = (int) (-Math.signum(force.x) + 1.0);
			int yShift = (int) (Math.signum(force.y) + 1.0);
			// Tool 37 labels the arrow in m/s² and every other tool in N.
			RenderUtilities.drawString(gl, new StringBuilder(String.valueOf(MathUtils.roundOffToPreferredSigFigures(force.getMagnitude()))).append(activeTool == 37 ? " m/s\u00B2" : " N ").toString(), x,
					y, xShift, yShift, null, renderer);
			double angle = MathUtils.roundOffToPreferredSigFigures(Math.toDegrees(Math.atan(Math.abs(force.y / force.x))));
			double arcLength = force.getMagnitude() * AppSettings.getMinimumSpeed() / 2.0d;
			boolean drawAngle = angle != 0.0d && angle != 90.0d && arcLength * RenderUtilities.scaleFactor > 10.0d;
			if (drawAngle) { // draw angle-related text information
				TextRenderer smallRenderer = RenderUtilities.smallTextRenderer.getTextRenderer();
				arcLength = Math.min(gridSpacing * 0.8d, arcLength);
				smallRenderer.beginRendering(size.width, size.height);
				smallRenderer.setColor(simulation.getOverlayColor().brighter().toAWTColor());
				RenderUtilities.drawString(gl, new StringBuilder("[").append(MathUtils.toVectorNotation(AppSettings.projectFromAxes(force), "")).append("]").toString(), x,
						(int) (y + (yShift - 1) * AppSettings.fontSize * RenderUtilities.PIXEL_SCALE_FACTOR), xShift, yShift, null, smallRenderer);
				Vector2 directionVector = new Vector2(force.x / 2.0d, force.y / 2.0d).getNormalized();
				directionVector.multiply(arcLength * 1.2d);
				int xOffset = (int) (-Math.signum(directionVector.x) + 1.0);
				int i8 = 1;
				Vector2 localPoint = worldToScreen(forceArrow.point.sum(directionVector));
				int pixelAngleX = (int) localPoint.x;
				int pixelAngleY = (int) localPoint.y;
				RenderUtilities.drawAlignedString(gl, new StringBuilder(String.valueOf(angle)).append(SymbolUtils.DEGREE_STRING).toString(), pixelAngleX, pixelAngleY, xOffset, i8, null,
						smallRenderer);
				smallRenderer.endRendering();
			}
			RenderUtilities.normalTextRenderer.getTextRenderer().endRendering();
			gl.glPopMatrix();
			if (drawAngle) {
				RenderUtilities.drawAngle(gl, forceArrow.point, new Vector2(force.x >= 0.0d ? 1 : -1, 0.0d), force, arcLength, true, simulation.getOverlayColor());
			}
			RenderUtilities.drawFilledArrow(gl, forceArrow.point, forceEndPoint, null);
		}
		for (i = 0; i < rays.size(); i++) {
			SimphyRay ray = (SimphyRay) rays.get(i);
			Vector2 rayEndPoint = ray.getStart();
			ray.getDirectionVector();
			// The ray length is the distance from the ray start to the top-right corner of the
			// view, in world units. It is set before drawRay each frame.
			double rayLength = size.getWidth() / scaleFactor * 0.5d - (rayEndPoint.x + offset.x);
			double horizontalRayWidth = size.getHeight() / scaleFactor * 0.5d - (rayEndPoint.y + offset.y);
			ray.setLength(Math.sqrt((rayLength * rayLength) + (horizontalRayWidth * horizontalRayWidth)));
			drawRay(gl, ray);
		}
		if (AppSettings.showPoints && AppSettings.hasSelection() && !ShapesManager.isActive()) {
			RenderUtilities.setColor(gl, simulation.getOverlayColor());
			double arrowLength = gridSpacing * 3.0d;
			double arrowDirectionVectorX;
			double arrowDirectionVectorY;
			double arrowBisectorVectorX;
			double arrowBisectorVectorY;
			double vectorAngle = AppSettings.selectionAngle;
			if (AppSettings.selectionFlipped) {
				arrowDirectionVectorX = -Math.sin(vectorAngle);
				arrowDirectionVectorY = Math.cos(vectorAngle);
			} else {
				arrowDirectionVectorX = Math.cos(vectorAngle);
				arrowDirectionVectorY = Math.sin(vectorAngle);
			}
			// The head length stays between 3 and 10 pixels. At scaleFactor 100 with gridSpacing
			// 0.25 it is min(0.0625, 0.1) = 0.0625 units.
			double arrowHeadLength = Math.max(3.0d / RenderUtilities.scaleFactor, Math.min(0.25d * gridSpacing, 10.0d / RenderUtilities.scaleFactor));
			RenderUtilities.drawVector(gl, AppSettings.selectionCenter.x, AppSettings.selectionCenter.y, arrowDirectionVectorX, arrowDirectionVectorY, arrowLength);
			double arrowBisectorLength = (3.0d * gridSpacing) + (2.0d * arrowHeadLength);
			double arrowBisectorEndX = AppSettings.selectionCenter.x + (arrowDirectionVectorX * arrowBisectorLength);
			double arrowBisectorEndY = AppSettings.selectionCenter.y + (arrowDirectionVectorY * arrowBisectorLength);
			gl.glBegin(1);
			// The arrow heads are at plus and minus 45 degrees (pi/4) from the shaft.
			double arrowHeadAngle = vectorAngle + 0.7853981633974483d;
			gl.glVertex2d(arrowBisectorEndX - (Math.cos(arrowHeadAngle) * arrowHeadLength), arrowBisectorEndY - (arrowHeadLength * Math.sin(arrowHeadAngle)));
			gl.glVertex2d(arrowBisectorEndX + (Math.cos(arrowHeadAngle) * arrowHeadLength), arrowBisectorEndY + (arrowHeadLength * Math.sin(arrowHeadAngle)));
			arrowHeadAngle = vectorAngle - 0.7853981633974483d;
			gl.glVertex2d(arrowBisectorEndX - (Math.cos(arrowHeadAngle) * arrowHeadLength), arrowBisectorEndY - (arrowHeadLength * Math.sin(arrowHeadAngle)));
			gl.glVertex2d(arrowBisectorEndX + (Math.cos(arrowHeadAngle) * arrowHeadLength), arrowBisectorEndY + (arrowHeadLength * Math.sin(arrowHeadAngle)));
			gl.glEnd();
			// A flipped selection swaps which axis gets the direction vector and which gets its
			// perpendicular.
			if (AppSettings.selectionFlipped) {
				arrowBisectorVectorX = Math.cos(vectorAngle);
				arrowBisectorVectorY = Math.sin(vectorAngle);
			} else {
				arrowBisectorVectorX = -Math.sin(vectorAngle);
				arrowBisectorVectorY = Math.cos(vectorAngle);
			}
			RenderUtilities.drawVector(gl, AppSettings.selectionCenter.x, AppSettings.selectionCenter.y, arrowBisectorVectorX, arrowBisectorVectorY, arrowBisectorLength);
			arrowBisectorLength = (3.0d * gridSpacing) + (4.0d * arrowHeadLength);
			arrowBisectorEndX = AppSettings.selectionCenter.x + (arrowBisectorVectorX * arrowBisectorLength);
			arrowBisectorEndY = AppSettings.selectionCenter.y + (arrowBisectorVectorY * arrowBisectorLength);
			arrowHeadAngle = -arrowHeadLength * Math.sin(vectorAngle + 0.7853981633974483d);
			double arrowHeadEndX = arrowHeadLength * Math.cos(vectorAngle + 0.7853981633974483d);
			gl.glBegin(1);
			arrowHeadAngle = -arrowHeadLength * Math.sin(vectorAngle + 0.7853981633974483d);
			arrowHeadEndX = arrowHeadLength * Math.cos(vectorAngle + 0.7853981633974483d);
			gl.glVertex2d(arrowBisectorEndX, arrowBisectorEndY);
			gl.glVertex2d(arrowBisectorEndX + arrowHeadAngle, arrowBisectorEndY + arrowHeadEndX);
			arrowHeadAngle = -arrowHeadLength * Math.sin(vectorAngle - 0.7853981633974483d);
			arrowHeadEndX = arrowHeadLength * Math.cos(vectorAngle - 0.7853981633974483d);
			gl.glVertex2d(arrowBisectorEndX, arrowBisectorEndY);
			gl.glVertex2d(arrowBisectorEndX + arrowHeadAngle, arrowBisectorEndY + arrowHeadEndX);
			arrowHeadAngle = -arrowHeadLength * Math.sin(vectorAngle);
			arrowHeadEndX = arrowHeadLength * Math.cos(vectorAngle);
			gl.glVertex2d(arrowBisectorEndX, arrowBisectorEndY);
			gl.glVertex2d(arrowBisectorEndX - arrowHeadAngle, arrowBisectorEndY - arrowHeadEndX);
			gl.glEnd();
		}
		if (simulation instanceof TestSimulation) {
			((TestSimulation) simulation).render(gl);
		}
		renderer = RenderUtilities.normalTextRenderer.getTextRenderer();
		if (AppSettings.isShowDebugInfo() && !world.getGravity().isZero()) {
			renderer.setColor(AppSettings.getBodyColor(0).r, AppSettings.getBodyColor(0).g, AppSettings.getBodyColor(0).b, AppSettings.getBodyColor(0).a);
			Vector2 g = world.getGravity();
			Vector2 origin = pixelToWorld(new Point(40, (int) (canvasSize.height - 47.0f * RenderUtilities.PIXEL_SCALE_FACTOR)), null);
			Vector2 normalG = g.getNormalized().product(10.0d / RenderUtilities.scaleFactor);
			RenderUtilities.setColor(gl, AppSettings.getBodyColor(0));
			RenderUtilities.drawVector(gl, origin.difference(normalG), origin.sum(normalG));
		}
		if (AppSettings.isShowLabels()) {
			gl.glColor4f(0.0f, 0.0f, 0.0f, 0.8f);
			Vector2 origin = AppSettings.hasSelection() ? AppSettings.selectionCenter : new Vector2();
			RenderUtilities.fillRectangleFromCenter(gl, origin.x, origin.y, 3.0d / scaleFactor, 3.0d / scaleFactor);
		}
		// The world transform ends here. What follows is in pixels with the origin at the canvas
		// center, which is why worldToScreen results get half the size added for text.
		gl.glPopMatrix();
		renderer.beginRendering(size.width, size.height);
		if (AppSettings.isShowLabels()) {
			renderer.setColor(simulation.getOverlayColor().toAWTColor());
			Vector2 origin = worldToScreen(AppSettings.hasSelection() ? AppSettings.selectionCenter : new Vector2());
			int x = (int) (origin.x + size.width / 2 - 20.0f * RenderUtilities.PIXEL_SCALE_FACTOR);
			int y = (int) (origin.y + size.height / 2 - 12.0f * RenderUtilities.PIXEL_SCALE_FACTOR);
			renderer.draw(ORIGIN_LABEL, x, y);
		}
		if (AppSettings.isShowDebugInfo()) {
			renderer.setColor(AppSettings.getBodyColor(0).r, AppSettings.getBodyColor(0).g, AppSettings.getBodyColor(0).b, AppSettings.getBodyColor(0).a);
			int x = (int) (75.0f * RenderUtilities.PIXEL_SCALE_FACTOR);
			int y = (int) (60.0f * RenderUtilities.PIXEL_SCALE_FACTOR);
			String gText;
			if (world.getGravity().isZero()) {
				gText = "GRAVITY FREE WORLD";
				x = 30;
			} else {
				gText = new StringBuilder("g =").append(MathUtils.toVectorNotation(AppSettings.projectFromAxes(world.getGravity()), "m/s\u00B2")).toString();
			}
			if (!AppSettings.wrapText) {
				y = (int) (y - 30.0f * RenderUtilities.PIXEL_SCALE_FACTOR);
			}
			renderer.draw(gText, x, y);
		}
		boolean showNames = AppSettings.isShowAxes();
		boolean showVelocities = AppSettings.isShowVelocities();
		boolean showPositions = AppSettings.isAutoFit();
		if ((showNames || showVelocities || showPositions) && !bodyDragSet.isActive()) {
			renderer.setColor(simulation.getOverlayColor().toAWTColor());
			bodyCount2 = world.getBodyCount();
			for (Body b : simulation.world.getBodies()) {
				SimphyBody simphyBody = (SimphyBody) b;
				if (simphyBody != null && simphyBody.isVisible() && !simphyBody.isStatic()) {
					Vector2 bodyCenter = simphyBody.getWorldCenter();
					int xShift;
					int yShift;
					if (showNames || showPositions) {
						Vector2 bodyScreenCenter = worldToScreen(bodyCenter);
						xShift = (int) bodyScreenCenter.x + size.width / 2;
						yShift = (int) bodyScreenCenter.y + size.height / 2;
						if (showNames) {
							renderer.draw(simphyBody.getName(), xShift, yShift);
							yShift = (int) (yShift - RenderUtilities.PIXEL_SCALE_FACTOR * AppSettings.fontSize * 1.25f);
						}
						if (showPositions) { // Display positions
							renderer.draw(RenderUtilities.formatVector2(AppSettings.worldToLocal(bodyCenter)), xShift, yShift);
						}
					}
					if (showVelocities) { // Display fixture information
						Transform transform = simphyBody.getTransform();
						int fixtureCount = simphyBody.getFixtureCount();
						for (i = 0; i < fixtureCount; i++) {
							BodyFixture fixture = simphyBody.getFixture(i);
							Vector2 fixtureCenter = transform.getTransformed(fixture.getShape().getCenter());
							Vector2 pixelPos = worldToScreen(fixtureCenter);
							xShift = (int) pixelPos.x + size.width / 2;
							yShift = (int) pixelPos.y + size.height / 2;
							renderer.draw((String) fixture.getUserData(), xShift, yShift);
							renderer.draw(RenderUtilities.formatVector2(AppSettings.worldToLocal(fixtureCenter)), xShift, yShift - 16);
						}
					}
				}
			}
		}
		if (AppSettings.isShowLegend()) {
			String timeText = new StringBuilder("Time (T): ").append(MathUtils.roundOffToPreferredSigFigures(simulation.getTime())).append("sec").toString();
			renderer.draw(timeText, (int) (size.width - AppSettings.fontSize * 10 * RenderUtilities.PIXEL_SCALE_FACTOR), (int) renderer.getBounds(timeText).getHeight());
		}
		renderer.endRendering();
		if (AppSettings.isShowMeasurements()) { // rulers along the top and left edges
			gl.glPushMatrix();
			gl.glLoadIdentity();
			RenderUtilities.setLineWidth(gl, 0.6f);
			lineWidth = RenderUtilities.setLineWidth(gl, 1.0f);
			Vector2 localPoint = worldToScreen(AppSettings.selectionCenter);
			double originX = 0.0;
			double originY = 0.0;
			double tempOffsetX = localPoint.x;
			double tempOffsetY = localPoint.y;
			double s = scaleFactor * gridSpacing;
			int spacing = Math.round(AppSettings.fontSize * RenderUtilities.PIXEL_SCALE_FACTOR * 2.0f / 10.0f) * 10;
			// The tick spacing in pixels is doubled or halved until it lies in [spacing,
			// 2*spacing]. With fontSize 12 and factor 1, spacing = round(2.4)*10 = 20. gridSpacing
			// 0.25 at scale 100 gives s = 25 and is kept; at scale 10, s = 2.5 grows to 5, 10,
			// then 20.
			while (s < spacing) {
				s += s;
			}
			while (s > spacing * 2) {
				s /= 2.0d;
			}
			// When the selection center is off screen, the ruler origin jumps to the nearest
			// visible extreme.
			if (tempOffsetX > size.width / 2) {
				tempOffsetX = size.width / 2;
				originX = xMax;
			}
			if (tempOffsetX < -size.width / 2) {
				originX = xMin;
			}
			if (tempOffsetY > size.height / 2) {
				tempOffsetY = size.height / 2;
				originY = yMax;
			}
			if (tempOffsetY < -size.height / 2) {
				originY = yMin;
			}
			// The origin snaps to a multiple of 2*s so long ticks stay aligned.
			double gridX = s * 2.0d * Math.round(originX / s / 2.0d);
			double gridY = s * 2.0d * Math.round(originY / s / 2.0d);
			localPoint = worldToScreen(localPoint.set(gridX, gridY));
			tempOffsetX = localPoint.x;
			tempOffsetY = localPoint.y;
			int extentLong = (int) (8.0f * RenderUtilities.PIXEL_SCALE_FACTOR);
			int extentShort = (int) (4.0f * RenderUtilities.PIXEL_SCALE_FACTOR);
			gl.glColor4fv(ColorUtilities.toComponents(addBodyButton.getBackground()), 0);
			RenderUtilities.fillRectangleFromStartToEnd(gl, -size.getWidth() * 0.5d, size.height * 0.5d, size.getWidth() * 0.5d, size.getHeight() / 2.0d - extentLong - 1.0d);
			RenderUtilities.fillRectangleFromStartToEnd(gl, -size.getWidth() * 0.5d, size.height * 0.5d, -size.getWidth() * 0.5d + extentLong + 1.0d,
					-size.getHeight() / 2.0d);
			gl.glColor4fv(ColorUtilities.toComponents(addBodyButton.getForeground()), 0);
			double x = tempOffsetX;
			while (x > -size.width / 2) {
				x -= 2.0d * s;
				RenderUtilities.drawLineSegment(gl, x, size.getHeight() * 0.5d, x, size.getHeight() * 0.5d - extentLong, false);
				RenderUtilities.drawLineSegment(gl, x + s, size.getHeight() * 0.5d, x + s, size.getHeight() * 0.5d - extentShort, false);
			}
			for (double x2 = tempOffsetX; x2 < size.width / 2; x2 += 2.0d * s) {
				RenderUtilities.drawLineSegment(gl, x2, size.getHeight() * 0.5d, x2, size.getHeight() * 0.5d - extentLong, false);
				RenderUtilities.drawLineSegment(gl, x2 + s, size.getHeight() * 0.5d, x2 + s, size.getHeight() * 0.5d - extentShort, false);
			}
			double y = tempOffsetY;
			while (y > -size.height / 2) {
				y -= 2.0d * s;
				RenderUtilities.drawLineSegment(gl, -size.getWidth() * 0.5d, y, -size.getWidth() * 0.5d + extentLong, y, false);
				RenderUtilities.drawLineSegment(gl, -size.getWidth() * 0.5d, y + s, -size.getWidth() * 0.5d + extentShort, y + s, false);
			}
			for (double y2 = tempOffsetY; y2 <= size.height / 2; y2 += 2.0d * s) {
				RenderUtilities.drawLineSegment(gl, -size.getWidth() * 0.5d, y2, -size.getWidth() * 0.5d + extentLong, y2, false);
				RenderUtilities.drawLineSegment(gl, -size.getWidth() * 0.5d, y2 + s, -size.getWidth() * 0.5d + extentShort, y2 + s, false);
			}
			renderer = RenderUtilities.normalTextRenderer.getTextRenderer();
			renderer.beginRendering(size.width, size.height);
			renderer.setColor(simulation.getOverlayColor().toAWTColor());
			// Labels are at least 2*s apart. With s = 20, floor(1.25)*2*20 = 40.
			double labelSpacing = (int) Math.floor(25.0d / s) * 2 * s;
			if (labelSpacing < 2.0d * s) {
				labelSpacing = 2.0d * s;
			}
			screenToWorld(localPoint.set(tempOffsetX + size.width / 2, tempOffsetY + size.height / 2));
			double labelY = tempOffsetY - 6.0f * RenderUtilities.PIXEL_SCALE_FACTOR / 2.0f + size.height / 2;
			double labelX = extentLong + 4.0f * RenderUtilities.PIXEL_SCALE_FACTOR;
			int labelIndex = (int) gridY;
			while (labelY > -size.height / 2) {
				labelIndex--;
				labelY -= labelSpacing;
				renderer.draw(new StringBuilder().append(MathUtils.roundOffTo2DecPlaces(labelIndex * labelSpacing / scaleFactor)).toString(), (int) labelX, (int) labelY);
			}
			double labelY2 = tempOffsetY - 6.0f * RenderUtilities.PIXEL_SCALE_FACTOR / 2.0f + size.height / 2;
			int labelIndex2 = (int) gridY;
			while (labelY2 <= size.height) {
				renderer.draw(new StringBuilder().append(MathUtils.roundOffTo2DecPlaces(labelIndex2 * labelSpacing / scaleFactor)).toString(), (int) labelX, (int) labelY2);
				labelY2 += labelSpacing;
				labelIndex2++;
			}
			double horizontalSpacing = labelSpacing * 2.0d;
			double labelX2 = tempOffsetX + size.width / 2;
			double rulerLabelY = size.getHeight() - 14.0f * RenderUtilities.PIXEL_SCALE_FACTOR - extentLong;
			int labelIndex3 = (int) gridX;
			while (labelX2 > -size.width / 2) {
				labelX2 -= horizontalSpacing;
				labelIndex3--;
				renderer.draw(new StringBuilder().append(MathUtils.roundOffTo2DecPlaces(labelIndex3 * horizontalSpacing / scaleFactor)).toString(), (int) labelX2, (int) rulerLabelY);
			}
			double labelX3 = tempOffsetX + size.width / 2;
			int labelIndex4 = (int) gridX;
			while (labelX3 < size.width) {
				renderer.draw(new StringBuilder().append(MathUtils.roundOffTo2DecPlaces(labelIndex4 * horizontalSpacing / scaleFactor)).toString(), (int) labelX3, (int) rulerLabelY);
				labelX3 += horizontalSpacing;
				labelIndex4++;
			}
			renderer.endRendering();
			gl.glPopMatrix();
		}
		if (AppSettings.isShowDebugInfo() && !world.getGravity().isZero()) {
			Vector2 arrowG = world.getGravity().getNormalized();
			double arrowSize = 12.0f * RenderUtilities.PIXEL_SCALE_FACTOR;
			double arrowX = (int) (58.0f * RenderUtilities.PIXEL_SCALE_FACTOR) - size.width / 2 - arrowG.x * arrowSize;
			double arrowY = (int) (65.0f * RenderUtilities.PIXEL_SCALE_FACTOR) - size.height / 2 - arrowG.y * arrowSize;
			if (!AppSettings.wrapText) {
				arrowY -= (double) (30.0f * RenderUtilities.PIXEL_SCALE_FACTOR);
			}
			RenderUtilities.drawVector(gl, arrowX, arrowY, arrowG.x, arrowG.y, 2.0d * arrowSize, true);
		}
		// The scale text shows scaleFactor / PIXEL_SCALE_FACTOR, which is the camera zoom without
		// display scaling. The bar is 100 device-independent pixels long.
		if (AppSettings.wrapText) {
			renderer.beginRendering(size.width, size.height);
			renderer.setColor(simulation.getOverlayColor().toAWTColor());
			int textX = (int) (50.0f * RenderUtilities.PIXEL_SCALE_FACTOR);
			int textY = (int) (25.0f * RenderUtilities.PIXEL_SCALE_FACTOR);
			int halfLine = (int) ((lineWidth - 1.0f) / 2.0f);
			if (scaleFactor < 1.0d) {
				renderer.draw(MessageFormat.format(SCALE_FRACTION_LABEL, Double.valueOf(scaleFactor / RenderUtilities.PIXEL_SCALE_FACTOR)), textX + 2 * halfLine + 8,
						(int) (textY + 4.0f * RenderUtilities.PIXEL_SCALE_FACTOR));
			} else {
				renderer.draw(MessageFormat.format(SCALE_WHOLE_LABEL, Double.valueOf(scaleFactor / RenderUtilities.PIXEL_SCALE_FACTOR)), textX + 2 * halfLine + 8,
						(int) (textY + 4.0f * RenderUtilities.PIXEL_SCALE_FACTOR));
			}
			renderer.draw(new StringBuilder("FPS: ").append(fpsCounter.getFormattedFps()).toString(), textX + 2 * halfLine + 22,
					(int) (textY - 2 * halfLine - 20.0f * RenderUtilities.PIXEL_SCALE_FACTOR));
			renderer.endRendering();
			int barX = (int) (50.0f * RenderUtilities.PIXEL_SCALE_FACTOR - size.getWidth() * 0.5d);
			int barY = (int) (22.0f * RenderUtilities.PIXEL_SCALE_FACTOR - size.getHeight() * 0.5d);
			int barLength = (int) (100.0f * RenderUtilities.PIXEL_SCALE_FACTOR);
			int tIntLong = (int) (15.0f * RenderUtilities.PIXEL_SCALE_FACTOR);
			int tIntShort = (int) (8.0f * RenderUtilities.PIXEL_SCALE_FACTOR);
			float previousWidth = RenderUtilities.setLineWidth(gl, 2.0f);
			gl.glBegin(1);
			gl.glVertex2i(barX + halfLine, barY - tIntLong - halfLine + tIntShort);
			gl.glVertex2i(barX + halfLine, barY);
			gl.glVertex2i(barX + halfLine, barY - halfLine);
			gl.glVertex2i(barX + barLength - halfLine, barY - halfLine);
			gl.glVertex2i(barX + barLength - halfLine, barY);
			gl.glVertex2i(barX + barLength - halfLine, barY - tIntLong - halfLine + tIntShort);
			gl.glEnd();
			RenderUtilities.setLineWidth(gl, previousWidth);
		}
		if (AppSettings.showPoints && (ShapesManager.isActive() || activeTool == MODE_AXIS)) {
			gl.glPushMatrix();
			gl.glLoadIdentity();
			float previousWidth = RenderUtilities.setLineWidth(gl, 1.0f);
			Vector2 localPoint = worldToScreen(AppSettings.selectionCenter);
			double tempOffsetX2 = localPoint.x;
			double tempOffsetY2 = localPoint.y;
			double d = scaleFactor * gridSpacing;
			int exactSpacing = Math.round(AppSettings.fontSize * RenderUtilities.PIXEL_SCALE_FACTOR * 2.0f / 10.0f) * 10;
			while (d < exactSpacing) {
				d += d;
			}
			while (d > exactSpacing * 2) {
				d /= 2.0d;
			}
			Vector2 conversionFactor = worldToScreen(AppSettings.selectionCenter);
			double gridOriginX = 0.0d;
			double gridOriginY = 0.0d;
			double originX = conversionFactor.x;
			double originY = conversionFactor.y;
			if (originX > size.width / 2) {
				originX = size.width / 2;
				gridOriginX = xMax;
			}
			if (originX < -size.width / 2) {
				gridOriginX = xMin;
			}
			if (originY > size.height / 2) {
				originY = size.height / 2;
				gridOriginY = yMax;
			}
			if (originY < -size.height / 2) {
				gridOriginY = yMin;
			}
			Vector2 gridOrigin = worldToScreen(conversionFactor.set(d * 2.0d * Math.round(gridOriginX / d / 2.0d), d * 2.0d * Math.round(gridOriginY / d / 2.0d)));
			double tX = gridOrigin.x;
			double mY = gridOrigin.y;
			int tickLong = (int) (3.0f * RenderUtilities.PIXEL_SCALE_FACTOR);
			int tickShort = (int) (2.0f * RenderUtilities.PIXEL_SCALE_FACTOR);
			// Each axis is drawn only when zero lies inside the visible range. A style of 1 draws
			// the line, above 1 adds labels, and 3 uses pi ticks.
			boolean drawXAxis = ShapesManager.xAxisStyle > 0 && yMin < 0.0d && yMax > 0.0d; // horizontal axis
			boolean drawYAxis = ShapesManager.yAxisStyle > 0 && xMin < 0.0d && xMax > 0.0d; // vertical axis
			double xStep = 0.0d;
			double yStep = 0.0d;
			int multiplesOfPi = 1;
			// This moves down to the row of the horizontal axis. The vertical axis translation at
			// line 947 undoes it.
			gl.glTranslated(0.0d, mY - glCanvas.getSurfaceHeight() / 2, 0.0d);
			if (drawXAxis) {
				RenderUtilities.setColor(gl, simulation.getOverlayColor());
				RenderUtilities.drawVector(gl, -size.getWidth() * 0.5d, size.height * 0.5d, 1.0d, 0.0d, size.getWidth(), true);
				double tick = tX;
				xStep = 2.0d * d;
				if (ShapesManager.xAxisStyle == 3) {
					// ticks at multiples or fractions of pi
					double piPerLabel = 150.0d / scaleFactor / 3.141592653589793d;
					double divisions;
					if (piPerLabel > 1.0d) {
						divisions = Math.round(piPerLabel);
						xStep = scaleFactor * divisions * 3.141592653589793d;
					} else {
						divisions = Math.round(1.0d / piPerLabel);
						xStep = scaleFactor * 3.141592653589793d / divisions;
					}
					multiplesOfPi = (int) divisions;
				}
				while (tick > -size.width / 2) {
					tick -= xStep;
					RenderUtilities.drawLineSegment(gl, tick, size.getHeight() * 0.5d + tickLong, tick, size.getHeight() * 0.5d - tickLong, false);
					if (!AppSettings.showGridLabels) {
						RenderUtilities.drawLineSegment(gl, tick + d, size.getHeight() * 0.5d + tickShort, tick + d, size.getHeight() * 0.5d - tickShort, false);
					}
				}
				for (double tick2 = tX; tick2 < size.width / 2; tick2 += xStep) {
					RenderUtilities.drawLineSegment(gl, tick2, size.getHeight() * 0.5d + tickLong, tick2, size.getHeight() * 0.5d - tickLong, false);
					if (!AppSettings.showGridLabels) {
						RenderUtilities.drawLineSegment(gl, tick2 + d, size.getHeight() * 0.5d + tickShort, tick2 + d, size.getHeight() * 0.5d - tickShort, false);
					}
				}
			}
			if (drawYAxis) {
				gl.glTranslated(tX + glCanvas.getSurfaceWidth() / 2, -mY + glCanvas.getSurfaceHeight() / 2, 0.0d);
				RenderUtilities.drawVector(gl, -size.getWidth() * 0.5d, -size.height * 0.5d, 0.0d, 1.0d, size.getHeight(), true);
				double tick = mY;
				yStep = 2.0d * d;
				if (ShapesManager.yAxisStyle == 3) {
					// ticks at multiples or fractions of pi
					double piPerLabel = 150.0d / scaleFactor / 3.141592653589793d;
					double divisions;
					if (piPerLabel > 1.0d) {
						divisions = Math.round(piPerLabel);
						yStep = scaleFactor * divisions * 3.141592653589793d;
					} else {
						divisions = Math.round(1.0d / piPerLabel);
						yStep = scaleFactor * 3.141592653589793d / divisions;
					}
					multiplesOfPi = (int) divisions;
				}
				while (tick > -size.height / 2) {
					tick -= yStep;
					RenderUtilities.drawLineSegment(gl, -size.getWidth() * 0.5d - tickLong, tick, -size.getWidth() * 0.5d + tickLong, tick, false);
					RenderUtilities.drawLineSegment(gl, -size.getWidth() * 0.5d - tickShort, tick + d, -size.getWidth() * 0.5d + tickShort, tick + d, false);
				}
				for (double tick2 = mY; tick2 <= size.height / 2; tick2 += yStep) {
					RenderUtilities.drawLineSegment(gl, -size.getWidth() * 0.5d - tickLong, tick2, -size.getWidth() * 0.5d + tickLong, tick2, false);
					RenderUtilities.drawLineSegment(gl, -size.getWidth() * 0.5d - tickShort, tick2 + d, -size.getWidth() * 0.5d + tickShort, tick2 + d, false);
				}
			}
			boolean drawXLabels = drawXAxis & ShapesManager.xAxisStyle > 1;
			boolean drawYLabels = drawYAxis & ShapesManager.yAxisStyle > 1;
			if (drawXLabels || drawYLabels) {
				TextRenderer smallRenderer = RenderUtilities.smallTextRenderer.getTextRenderer();
				smallRenderer.beginRendering(size.width, size.height);
				smallRenderer.setColor(simulation.getOverlayColor().toAWTColor());
				double conv = (int) Math.floor(25.0d / d) * 2 * d;
				if (conv < 2.0d * d) {
					conv = 2.0d * d;
				}
				int i14 = 0;
				int xShiftIntY = (int) (tX + glCanvas.getSurfaceWidth() / 2 + tickLong + 3.0f * RenderUtilities.PIXEL_SCALE_FACTOR);
				int finalY = (int) (mY - glCanvas.getSurfaceHeight() / 2);
				if (drawYLabels) {
					String multipleOfPi = "\u03C0";
					double floodTY = mY - 5.0f * RenderUtilities.PIXEL_SCALE_FACTOR + size.height / 2;
					while (floodTY > -size.height / 2) {
						i14--;
						floodTY -= conv;
						if (i14 == 0) {
							continue;
						}
						String str;
						if (ShapesManager.yAxisStyle == 3) {
							if (yStep < scaleFactor * 3.141592653589793d) {
								// These are fractional pi labels for the negative side. With
								// multiplesOfPi 2 the sequence is -pi/2, -pi, -3pi/2, -2pi. Index
								// 0 is skipped above, and the modulo tests rely on i14 never being
								// 0.
								if (i14 == -1) {
									str = new StringBuilder("-").append(multipleOfPi).append("/").append(multiplesOfPi).toString();
								} else if (i14 == -multiplesOfPi) {
									str = new StringBuilder("-").append(multipleOfPi).toString();
								} else if (i14 % multiplesOfPi == 0) {
									str = new StringBuilder(String.valueOf(i14 / multiplesOfPi)).append(multipleOfPi).toString();
								} else if (multiplesOfPi % i14 == 0) {
									str = new StringBuilder("-").append(multipleOfPi).append("/").append(-multiplesOfPi / i14).toString();
								} else {
									str = new StringBuilder(String.valueOf(i14)).append(multipleOfPi).append("/").append(multiplesOfPi).toString();
								}
							} else if (multiplesOfPi == 1) {
								str = new StringBuilder(String.valueOf(i14)).append(multipleOfPi).toString();
								if (i14 == -1) {
									str = multipleOfPi;
								}
							} else {
								str = new StringBuilder(String.valueOf(i14 * multiplesOfPi)).append(multipleOfPi).toString();
							}
						} else {
							str = new StringBuilder().append(MathUtils.roundOffTo2DecPlaces(i14 * conv / scaleFactor)).toString();
						}
						smallRenderer.draw(str, xShiftIntY, (int) floodTY);
					}
					double floodTY2 = mY - 5.0f * RenderUtilities.PIXEL_SCALE_FACTOR + size.height / 2;
					int i15 = 0;
					while (floodTY2 <= size.height) {
						// Index 0 is the origin and gets no label.
						if (i15 != 0) {
							String str;
							if (ShapesManager.yAxisStyle == 3) {
								if (yStep < scaleFactor * 3.141592653589793d) {
									if (i15 == 1) {
										str = new StringBuilder(String.valueOf(multipleOfPi)).append("/").append(multiplesOfPi).toString();
									} else if (i15 == multiplesOfPi) {
										str = multipleOfPi;
									} else if (i15 % multiplesOfPi == 0) {
										str = new StringBuilder(String.valueOf(i15 / multiplesOfPi)).append(multipleOfPi).toString();
									} else if (multiplesOfPi % i15 == 0) {
										str = new StringBuilder(String.valueOf(multipleOfPi)).append("/").append(multiplesOfPi / i15).toString();
									} else {
										str = new StringBuilder(String.valueOf(i15)).append(multipleOfPi).append("/").append(multiplesOfPi).toString();
									}
								} else if (multiplesOfPi == 1) {
									str = new StringBuilder(String.valueOf(i15)).append(multipleOfPi).toString();
									if (i15 == 1) {
										str = multipleOfPi;
									}
								} else {
									str = new StringBuilder(String.valueOf(i15 * multiplesOfPi)).append(multipleOfPi).toString();
								}
							} else {
								str = new StringBuilder().append(MathUtils.roundOffTo2DecPlaces(i15 * conv / scaleFactor)).toString();
							}
							smallRenderer.draw(str, xShiftIntY, (int) floodTY2);
						}
						floodTY2 += conv;
						i15++;
					}
				}
				if (drawXLabels) {
					double labelStep = conv * 2.0d;
					double xShift2 = tX;
					// Labels sit 12 pixels plus a long tick below the axis row.
					double floodTY = finalY + size.getHeight() - 12.0f * RenderUtilities.PIXEL_SCALE_FACTOR - tickLong;
					int i16 = 0;
					String multipleOfPi = "\u03C0";
					while (xShift2 > -size.width / 2) {
						xShift2 -= xStep;
						if (--i16 == 0) {
							continue;
						}
						String str;
						if (ShapesManager.xAxisStyle == 3) {
							if (xStep < scaleFactor * 3.141592653589793d) {
								if (i16 == -1) {
									str = new StringBuilder("-").append(multipleOfPi).append("/").append(multiplesOfPi).toString();
								} else if (i16 == -multiplesOfPi) {
									str = new StringBuilder("-").append(multipleOfPi).toString();
								} else if (i16 % multiplesOfPi == 0) {
									str = new StringBuilder(String.valueOf(i16 / multiplesOfPi)).append(multipleOfPi).toString();
								} else if (multiplesOfPi % i16 == 0) {
									str = new StringBuilder("-").append(multipleOfPi).append("/").append(-multiplesOfPi / i16).toString();
								} else {
									str = new StringBuilder(String.valueOf(i16)).append(multipleOfPi).append("/").append(multiplesOfPi).toString();
								}
							} else if (multiplesOfPi == 1) {
								str = new StringBuilder(String.valueOf(i16)).append(multipleOfPi).toString();
								if (i16 == -1) {
									str = multipleOfPi;
								}
							} else {
								str = new StringBuilder(String.valueOf(i16 * multiplesOfPi)).append(multipleOfPi).toString();
							}
						} else {
							str = new StringBuilder().append(MathUtils.roundOffTo2DecPlaces(i16 * labelStep / scaleFactor / 2.0d)).toString();
						}
						smallRenderer.draw(str, (int) (xShift2 + size.width / 2), (int) floodTY);
					}
					double xShift3 = tX;
					double floodTY2 = finalY + size.getHeight() - 12.0f * RenderUtilities.PIXEL_SCALE_FACTOR - tickLong;
					int i17 = 0;
					while (xShift3 < size.width / 2) {
						if (i17 != 0) {
							String str;
							if (ShapesManager.xAxisStyle == 3) {
								if (xStep < scaleFactor * 3.141592653589793d) {
									if (i17 == 1) {
										str = new StringBuilder(String.valueOf(multipleOfPi)).append("/").append(multiplesOfPi).toString();
									} else if (i17 == multiplesOfPi) {
										str = multipleOfPi;
									} else if (i17 % multiplesOfPi == 0) {
										str = new StringBuilder(String.valueOf(i17 / multiplesOfPi)).append(multipleOfPi).toString();
									} else if (multiplesOfPi % i17 == 0) {
										str = new StringBuilder(String.valueOf(multipleOfPi)).append("/").append(multiplesOfPi / i17).toString();
									} else {
										str = new StringBuilder(String.valueOf(i17)).append(multipleOfPi).append("/").append(multiplesOfPi).toString();
									}
								} else if (multiplesOfPi == 1) {
									str = new StringBuilder(String.valueOf(i17)).append(multipleOfPi).toString();
									if (i17 == 1) {
										str = multipleOfPi;
									}
								} else {
									str = new StringBuilder(String.valueOf(i17 * multiplesOfPi)).append(multipleOfPi).toString();
								}
							} else {
								str = new StringBuilder().append(MathUtils.roundOffTo2DecPlaces(i17 * labelStep / scaleFactor / 2.0d)).toString();
							}
							smallRenderer.draw(str, (int) (xShift3 + size.width / 2), (int) floodTY2);
						}
						xShift3 += xStep;
						i17++;
					}
				}
				smallRenderer.endRendering();
			}
			RenderUtilities.setLineWidth(gl, previousWidth);
			gl.glPopMatrix();
		}
		if (ScriptManager.isWorldCanvasActive() && worldCanvas.isActive()) {
			gl.glMatrixMode(GL2.GL_MODELVIEW);
			gl.glPushMatrix();
			gl.glLoadIdentity();
			// This gives a pixel space with the origin at the top-left, inset by 1, and y pointing
			// down.
			gl.glTranslatef((-glCanvas.getSurfaceWidth() / 2.0f) + 1.0f, (glCanvas.getSurfaceHeight() / 2.0f) - 1.0f, 0.0f);
			gl.glScalef(1.0f, -1.0f, 1.0f);
			// Exceptions from script painting are swallowed so one bad script cannot abort the
			// frame. They are printed only in debugMode.
			try {
				worldCanvas.paint(gl);
			} catch (Exception e) {
				if (debugMode) {
					e.printStackTrace();
				}
			}
			gl.glPopMatrix();
		}
		if (CircuitManager.isActive()) {
			gl.glMatrixMode(GL2.GL_MODELVIEW);
			float previousWidth = RenderUtilities.setLineWidth(gl, (float) Shape2D.DEFAULT_STROKE_WIDTH);
			gl.glPushMatrix();
			gl.glLoadIdentity();
			gl.glScaled(scaleFactor, scaleFactor, scaleFactor);
			// This uses the camera field's stored offset, not the per-frame offset adjusted above.
			gl.glTranslated(camera.getOffset().x, camera.getOffset().y, 0.0d);
			gl.glEnable(GL2.GL_LINE_SMOOTH);
			gl.glHint(GL2.GL_LINE_SMOOTH_HINT, GL2.GL_NICEST);
			gl.glHint(3155, GL2.GL_NICEST);
			CircuitManager.render(gl);
			gl.glPopMatrix();
			gl.glDisable(GL2.GL_LINE_SMOOTH);
			RenderUtilities.setLineWidth(gl, previousWidth);
		}
		
		// The paint shapes are drawn in exactly one of two passes. Here when vsync is off, or in
		// the second ShapesManager pass after the GUI when vsync is on.
		if (ShapesManager.isRenderable()) {
			gl.glMatrixMode(GL2.GL_MODELVIEW);
			float previousWidth = RenderUtilities.setLineWidth(gl, (float) Shape2D.DEFAULT_STROKE_WIDTH);
			gl.glPushMatrix();
			gl.glLoadIdentity();
			gl.glScaled(scaleFactor, scaleFactor, scaleFactor);
			gl.glTranslated(offset.x, offset.y, 0.0d);
			gl.glEnable(GL2.GL_LINE_SMOOTH);
			gl.glHint(GL2.GL_LINE_SMOOTH_HINT, GL2.GL_NICEST);
			gl.glHint(3155, GL2.GL_NICEST);
			ShapesManager.render(gl);
			float shapesWidth = RenderUtilities.setLineWidth(gl, previousWidth);
			if (!AppSettings.vsync) {
				ShapesManager.renderPaintShapes(gl);
			}
			gl.glPopMatrix();
			gl.glDisable(GL2.GL_LINE_SMOOTH);
			RenderUtilities.setLineWidth(gl, shapesWidth);
		}
		// The watermark is drawn for the first three license types. An evaluation license past 15
		// launches is switched to FREE and its userName cleared right here, during rendering, so
		// the change applies from this frame on.
		if (Version.license.ordinal() < 3) {
			TextRenderer renderer2 = RenderUtilities.largeTextRenderer.getTextRenderer();
			renderer2.beginRendering(size.width, size.height);
			renderer2.setColor(new java.awt.Color(110, 100, 100, 220));
			if (Version.launchCount > 15 && Version.license == Version.LicenseType.EVAULUATION) {
				Version.license = Version.LicenseType.FREE;
				Version.userName = null;
			}
			String license;
			String instructions;
			if (Version.license == Version.LicenseType.STUDENT) {
				license = "Student Version";
				instructions = "";
			} else if (Version.license == Version.LicenseType.FREE) {
				license = "Free Version";
				instructions = "Upgrade to unlock all features";
			} else {
				license = "Evaluation Version";
				// The remaining count is 15 - launchCount. For example, launchCount 10 shows 5.
				instructions = "Will expire in " + (15 - Version.launchCount) + " days";
			}
			license = "SimPHY:" + license;
			Rectangle2D licenseBounds = renderer2.getBounds(license);
			Rectangle2D instructionBounds = RenderUtilities.normalTextRenderer.getTextRenderer().getBounds(instructions);
			int x = (Version.license == Version.LicenseType.STUDENT)
					? (int) (size.width - Math.max(licenseBounds.getWidth(), instructionBounds.getWidth()) / 2.0d)
					: (int) (size.width / 2 - Math.max(licenseBounds.getWidth(), instructionBounds.getWidth()) / 2.0d);
			int y = (Version.license == Version.LicenseType.STUDENT) 
					? (int) (size.height + 35.0f * RenderUtilities.PIXEL_SCALE_FACTOR)
					: (int) (size.height / 2 + 35.0f * RenderUtilities.PIXEL_SCALE_FACTOR);
			renderer2.draw(license, x, y);
			renderer2.endRendering();
			y = (int) (y - (licenseBounds.getHeight() + 5.0f * RenderUtilities.PIXEL_SCALE_FACTOR));
			renderer2 = RenderUtilities.normalTextRenderer.getTextRenderer();
			renderer2.beginRendering(size.width, size.height);
			renderer2.setColor(new java.awt.Color(120, 120, 120, 210));
			renderer2.draw(instructions, x, y);
			renderer2.endRendering();
			int i16 = (int) (x - size.getWidth() / 2.0d);
			int i17 = (int) (y - (size.getHeight() / 2.0d - licenseBounds.getHeight() + 3.0d));
			float lineWidth2 = RenderUtilities.setLineWidth(gl, 1.5f);
			gl.glColor4f(0.46f, 0.46f, 0.46f, 0.85f);
			RenderUtilities.drawLine(gl, i16, i17, i16 + licenseBounds.getWidth(), i17);
			RenderUtilities.setLineWidth(gl, lineWidth2);
		}
		// The green frame marks that the view is following cameraBody.
		if (cameraBody != null) {
			lineWidth = RenderUtilities.setLineWidth(gl, 1.5f);
			gl.glColor4f(0.0f, 1.0f, 0.0f, 0.85f);
			RenderUtilities.drawRectangle(gl, -size.width / 2 + 1, -size.height / 2 + 1, size.width - 2, size.height - 2);
			RenderUtilities.setLineWidth(gl, lineWidth);
		}
		Point mouse = inputState2.getPosition();
		renderer = RenderUtilities.normalTextRenderer.getTextRenderer();
		// The tooltip takes the first of: pending shape, focused joint, snap body, circuit
		// element.
		if (activeTool == -1 && addingShape) {
			String[] info = null;
			if (pendingShape != null) {
				info = shapeInfoLines(pendingShape);
			} else if (focusedJoint != null) {
				info = jointInfoLines(focusedJoint);
			} else if (snapBody != null) {
				info = bodyInfoLines(snapBody);
			} else if (elmUnderMouse != null) {
				info = CircuitManager.getTooltipInfo(pixelToWorld(mouse, camera.getOffset()));
			}
			if (info != null) {
				RenderUtilities.drawToolTip(gl, info, (int) (mouse.x * RenderUtilities.PIXEL_SCALE_FACTOR), (int) (mouse.y * RenderUtilities.PIXEL_SCALE_FACTOR), simulation.getFillColor(),
						simulation.getOverlayColor());
			}
		} else if (statusText != null && !statusText.isEmpty() && mouse != null) {
			Rectangle2D messageBounds = renderer.getBounds(statusText);
			RenderUtilities.setColor(gl, simulation.getOverlayColor());
			RenderUtilities.fillRectangleFromTopLeft(gl, -size.width / 2 + mouse.x * RenderUtilities.PIXEL_SCALE_FACTOR + 8.0f * RenderUtilities.PIXEL_SCALE_FACTOR,
					size.height / 2 - mouse.y * RenderUtilities.PIXEL_SCALE_FACTOR, messageBounds.getWidth() + 6.0f * RenderUtilities.PIXEL_SCALE_FACTOR,
					messageBounds.getHeight() + 5.0f * RenderUtilities.PIXEL_SCALE_FACTOR);
			renderer.beginRendering(size.width, size.height);
			renderer.setColor(simulation.getFillColor().toAWTColor());
			renderer.draw(statusText, (int) (mouse.x * RenderUtilities.PIXEL_SCALE_FACTOR + 12.0f * RenderUtilities.PIXEL_SCALE_FACTOR),
					(int) (size.height - mouse.y * RenderUtilities.PIXEL_SCALE_FACTOR - messageBounds.getHeight()));
			renderer.endRendering();
		} else if ((!AppSettings.showFps || activeTool < 0 || forceArrow != null || endForce != null || draggingObject != null || mouse == null) && backgroundTexture != null) {
			backgroundTexture = null;
		}
		if (GuiManager.isActive()) {
			GuiManager.render(gl);
		}
		// This capability is turned off at the end of every frame, whatever the GUI or earlier
		// passes left on.
		if (gl.glIsEnabled(3089)) {
			gl.glDisable(3089);
		}
		// This is the second half of the vsync split: with vsync on, paint shapes are drawn here,
		// after tooltips and the GUI, so they end up on top.
		if (ShapesManager.isRenderable()) {
			gl.glMatrixMode(GL2.GL_MODELVIEW);
			float previousWidth = RenderUtilities.setLineWidth(gl, (float) Shape2D.DEFAULT_STROKE_WIDTH);
			gl.glPushMatrix();
			gl.glLoadIdentity();
			gl.glScaled(scaleFactor, scaleFactor, scaleFactor);
			gl.glTranslated(offset.x, offset.y, 0.0d);
			gl.glEnable(GL2.GL_LINE_SMOOTH);
			gl.glHint(GL2.GL_LINE_SMOOTH_HINT, GL2.GL_NICEST);
			if (AppSettings.vsync) {
				ShapesManager.renderPaintShapes(gl);
			}
			float shapesWidth = RenderUtilities.setLineWidth(gl, previousWidth);
			gl.glPopMatrix();
			gl.glDisable(GL2.GL_LINE_SMOOTH);
			RenderUtilities.setLineWidth(gl, shapesWidth);
		}
		// axesVisible acts as a one-shot flag, so onFirstRender runs once, after the first full
		// frame.
		if (axesVisible) {
			onFirstRender(gl);
			axesVisible = false;
		}
		// Setting autoSave to false requests one capture, taken here after every pass so it holds
		// the finished frame. The flag is set back to true only after a successful read, so a
		// failed capture is tried again on the next frame.
		if (!autoSave) {
			try {
				gl.glBindFramebuffer(36008, 0);
				screenshot = readBufferUtil.readPixelsToBufferedImage(gl, true);
				autoSave = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	
}

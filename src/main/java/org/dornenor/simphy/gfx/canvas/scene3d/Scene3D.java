package org.dornenor.simphy.gfx.canvas.scene3d;

import com.jogamp.opengl.GL2;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gfx.canvas.Scene;
import org.dornenor.simphy.gfx.canvas.scene3d.geom3D.Shape3D;
import org.dornenor.simphy.gfx.math.Rectangle;
import org.dornenor.simphy.gfx.math.Vector3;
import org.dornenor.simphy.input.GestureEvent;

/**
 * A 3D scene: a tree of nodes (models, lines, text, sprites) drawn by {@link Renderer3D} with the
 * sun light, point and spot lights, fog, an optional sky and shadows; geometric shapes drawn on
 * top; and a camera the mouse orbits through an {@link OrbitControl}.
 */
public class Scene3D extends Scene {
	/** AWT event ids as the canvases pass them on. */
	private static final int KEY_PRESSED = 401, MOUSE_PRESSED = 501, MOUSE_RELEASED = 502, MOUSE_MOVED = 503;
	/** Wheel units per notch, as OrbitControl counts them. */
	private static final float WHEEL_STEP = 10;

	/** The camera of the scene being drawn. */
	public static Camera renderingCamera;

	/** The GL viewport (window coordinates) the canvas gives the scene. */
	public final Rectangle viewport = new Rectangle();
	public SunLight sunLight = new SunLight(new Color(1f, 1f, 1f, 1f), new Vector3(10, 20, 15), new Vector3(), 0.8f);
	/** Root of the node tree. */
	public final ShapeGroup shapeGroup = new ShapeGroup();
	public final CopyOnWriteArrayList<Shape3D> shapeList = new CopyOnWriteArrayList<Shape3D>();
	protected final ArrayList<Light> lights = new ArrayList<Light>();
	protected Camera camera = new Camera();
	protected OrbitControl orbitControl = new OrbitControl(camera);
	protected Fog fog = new Fog();
	protected boolean renderShadows = false;
	protected boolean skyBoxEnabled = false;
	private final Light viewLight = new Light();

	public Scene3D() {
		shapeGroup.setScene(this);
	}

	/**
	 * Adds a node (with its children) to the scene.
	 */
	public SceneNode3D add(SceneNode3D node) {
		return shapeGroup.add(node);
	}

	public boolean remove(SceneNode3D node) {
		return shapeGroup.remove(node);
	}

	/**
	 * Returns the first node with the given name, or null.
	 */
	public SceneNode3D find(String name) {
		return shapeGroup.find(name);
	}

	public Shape3D addShape(Shape3D shape) {
		shape.scene = this;
		shapeList.add(shape);
		return shape;
	}

	public boolean removeShape(Shape3D shape) {
		return shapeList.remove(shape);
	}

	/**
	 * Adds a point or spot light; the shader takes at most {@link SceneShader3D#MAX_LIGHTS}.
	 */
	public Light addLight(Light light) {
		lights.add(light);
		return light;
	}

	public boolean removeLight(Light light) {
		return lights.remove(light);
	}

	public ArrayList<Light> getLights() {
		return lights;
	}

	public Camera getCamera() {
		return camera;
	}

	/**
	 * The orbit control is rebuilt for the new camera.
	 */
	public void setCamera(Camera camera) {
		boolean enabled = orbitControl == null || orbitControl.enabled;
		this.camera = camera;
		orbitControl = new OrbitControl(camera);
		orbitControl.setEnabled(enabled);
	}

	public OrbitControl getOrbitControl() {
		return orbitControl;
	}

	public SunLight getSunLight() {
		return sunLight;
	}

	public Fog getFog() {
		return fog;
	}

	public void setFog(Fog fog) {
		this.fog = fog;
	}

	public boolean isRenderShadows() {
		return renderShadows;
	}

	public void setRenderShadows(boolean renderShadows) {
		this.renderShadows = renderShadows;
	}

	public boolean isSkyBoxEnabled() {
		return skyBoxEnabled;
	}

	public void setSkyBoxEnabled(boolean skyBoxEnabled) {
		this.skyBoxEnabled = skyBoxEnabled;
	}

	@Override
	public void render(GL2 gl) {
		renderingCamera = camera;
		camera.setSize(viewport.width, viewport.height);
		gl.glDepthMask(true); // the canvas keeps depth writes off, which would keep the clear from clearing
		gl.glClear(GL2.GL_DEPTH_BUFFER_BIT);
		gl.glEnable(GL2.GL_DEPTH_TEST);
		gl.glDepthFunc(GL2.GL_LEQUAL);

		Renderer3D.render(gl, this, camera);
		Renderer3D.activeShader = null;

		// Geometric shapes use the fixed pipeline; the canvas restores both matrices afterwards.
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadMatrixf(camera.getProjectionMatrix().toGLArray(), 0);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glLoadMatrixf(camera.getViewMatrix().toGLArray(), 0);
		for (Shape3D shape : shapeList) {
			if (shape.isVisible())
				shape.render(gl);
		}
		gl.glDisable(GL2.GL_CULL_FACE);
		gl.glDisable(GL2.GL_DEPTH_TEST);
	}

	/**
	 * Moves the camera by the orbit control and updates the nodes and shapes.
	 */
	@Override
	public boolean update(float delta) {
		if (orbitControl != null && orbitControl.enabled)
			orbitControl.update();
		shapeGroup.updateAll(delta);
		for (Shape3D shape : shapeList)
			shape.update();
		return true;
	}

	@Override
	protected boolean handleGesture(GestureEvent gesture) {
		return false;
	}

	@Override
	protected boolean handleMouseWheel(int amount, int x, int y) {
		if (orbitControl == null || !orbitControl.enabled)
			return false;
		orbitControl.onMouseWheel(x, y, -amount * WHEEL_STEP);
		return true;
	}

	/**
	 * The canvases pass the mouse button as pid, and control and shift as wasJustDown and isDown.
	 */
	@Override
	protected boolean handleMouseEvent(int eventId, int x, int y, int pid, int button, boolean wasJustDown,
			boolean isEventClick, boolean isDown) {
		if (orbitControl == null || !orbitControl.enabled)
			return false;
		switch (eventId) {
		case MOUSE_PRESSED:
			orbitControl.onMouseDown(pid, x, y, wasJustDown, false, isDown);
			return true;
		case MOUSE_RELEASED:
			orbitControl.onMouseUp(pid, x, y);
			return true;
		case MOUSE_MOVED:
			orbitControl.onMouseMove(pid, x, y);
			return true;
		default:
			return false;
		}
	}

	@Override
	protected boolean handleKeyEvent(int eventId, int keyCode, int keyChar) {
		if (orbitControl == null || !orbitControl.enabled || eventId != KEY_PRESSED)
			return false;
		orbitControl.onKeyDown(keyCode);
		return true;
	}

	@Override
	protected void handleResize(int width, int height) {
		camera.setSize(width, height);
	}

	/**
	 * Root node: before drawing the nodes with the scene shader it sends the lights, converted to
	 * view coordinates.
	 */
	public class ShapeGroup extends SceneNode3D {
		@Override
		public void renderAll(GL2 gl) {
			if (Renderer3D.activeShader != null && Renderer3D.activeShader == Renderer3D.shaderProgram) {
				for (Light light : lights) {
					if (Renderer3D.lightIndex >= SceneShader3D.MAX_LIGHTS)
						break;
					viewLight.set(light);
					camera.getViewMatrix().transform(viewLight.getPosition());
					camera.getViewMatrix().transformDir(viewLight.getDirection());
					Renderer3D.shaderProgram.setUniform("lights", viewLight, Renderer3D.lightIndex++);
				}
			}
			super.renderAll(gl);
		}
	}
}

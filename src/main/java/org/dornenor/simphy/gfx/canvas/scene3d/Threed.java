package org.dornenor.simphy.gfx.canvas.scene3d;

import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gfx.Path2D;
import org.dornenor.simphy.gfx.canvas.scene3d.geom3D.Line2Points3D;
import org.dornenor.simphy.gfx.canvas.scene3d.geom3D.Point3D;
import org.dornenor.simphy.gfx.canvas.scene3d.geom3D.Text2Points3D;
import org.dornenor.simphy.gfx.canvas.scene3d.model.Curves;
import org.dornenor.simphy.gfx.canvas.scene3d.model.Line;
import org.dornenor.simphy.gfx.canvas.scene3d.model.Material;
import org.dornenor.simphy.gfx.canvas.scene3d.model.Meshes;
import org.dornenor.simphy.gfx.canvas.scene3d.model.Model;
import org.dornenor.simphy.gfx.canvas.scene3d.model.Path;
import org.dornenor.simphy.gfx.canvas.scene3d.model.Sprite;
import org.dornenor.simphy.gfx.canvas.scene3d.model.Text;
import org.dornenor.simphy.gfx.math.Vector3;

/**
 * The scripts' entry point to 3D ("Threed"): creates scenes, nodes, shapes and lights. Nodes and
 * lights are added to a scene with its add and addLight methods, shapes with addShape.
 */
public class Threed {
	private static final Threed instance = new Threed();

	protected Threed() {
	}

	public static Threed getInstance() {
		return instance;
	}

	public Scene3D createScene() {
		return new Scene3D();
	}

	public Vector3 vector(float x, float y, float z) {
		return new Vector3(x, y, z);
	}

	/** A sphere of the given radius and color. */
	public ModelNode sphere(float radius, Color color) {
		ModelNode node = new ModelNode(model(Meshes.getCachedSphereMesh()));
		node.setScale(radius, radius, radius);
		node.setMaterial(new Material(color));
		return node;
	}

	/** A width by height rectangle in the XY plane, visible from both sides. */
	public ModelNode plane(float width, float height, Color color) {
		ModelNode node = new ModelNode(model(Meshes.instance.createPlane(width, height, 1, 1)));
		node.setMaterial(new Material(color).setMaterialFaces(true, true));
		return node;
	}

	/** A line from start to end (world coordinates). */
	public Line line(Vector3 start, Vector3 end) {
		return new Line(null, start, null, end);
	}

	/** A line from start to end with an arrow head of the given radius at end. */
	public Line arrow(Vector3 start, Vector3 end, float headRadius) {
		Line line = new Line(null, start, null, end);
		((Curves.LineCurve) line.curve).addMarker(1, headRadius, Curves.LineCurve.ARROW);
		return line;
	}

	/** Text that always faces the camera. */
	public Text text(String text) {
		return new Text(text);
	}

	/** A picture (registered texture name) that always faces the camera. */
	public Sprite sprite(String image) {
		return new Sprite(image);
	}

	/** A filled 2D path in the node's XY plane. */
	public Path path(Path2D path) {
		return new Path(path);
	}

	public Point3D point(float x, float y, float z) {
		return new Point3D(x, y, z);
	}

	public Line2Points3D segment(Point3D start, Point3D end) {
		return new Line2Points3D(start, end);
	}

	/** A segment labelled with its length. */
	public Text2Points3D measure(Point3D start, Point3D end) {
		return new Text2Points3D(start, end);
	}

	public Light pointLight(Color color, float x, float y, float z, float intensity) {
		return new Light(Light.POINT, color, new Vector3(x, y, z), intensity);
	}

	/** A spot light at x, y, z shining toward dx, dy, dz within cutoff degrees of that direction. */
	public Light spotLight(Color color, float x, float y, float z, float dx, float dy, float dz, float cutoff,
			float intensity) {
		Light light = new Light(Light.SPOT, color, new Vector3(x, y, z), intensity);
		light.setDirection(dx, dy, dz);
		light.setSpotCutoff(cutoff);
		return light;
	}

	public Fog fog(Color color, float density) {
		return new Fog(true, color, density);
	}

	private static Model model(org.dornenor.simphy.gfx.canvas.scene3d.model.Mesh mesh) {
		Model model = new Model();
		model.addMesh(mesh);
		return model;
	}
}

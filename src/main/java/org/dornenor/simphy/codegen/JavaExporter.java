/*
 * Builds Java source text in one StringBuilder, and every generated statement passes through line,
 * which indents it for the method body. export writes the class header, the gravity and two locals
 * that every body reuses, then calls appendBody for each body and appendJoint for each joint.
 * Bodies are named body0, body1, ... in world order, and joints joint0, joint1, .... The body
 * names are kept in a map, so a joint is written only when both its bodies were. Joints come after
 * all bodies, so the body variables they use are already declared.
 */
package org.dornenor.simphy.codegen;

import java.util.IdentityHashMap;
import java.util.Map;

import org.dyn4j.dynamics.Body;
import org.dyn4j.dynamics.BodyFixture;
import org.dyn4j.dynamics.World;
import org.dyn4j.dynamics.joint.AngleJoint;
import org.dyn4j.dynamics.joint.DistanceJoint;
import org.dyn4j.dynamics.joint.FrictionJoint;
import org.dyn4j.dynamics.joint.Joint;
import org.dyn4j.dynamics.joint.MotorJoint;
import org.dyn4j.dynamics.joint.PrismaticJoint;
import org.dyn4j.dynamics.joint.PulleyJoint;
import org.dyn4j.dynamics.joint.RevoluteJoint;
import org.dyn4j.dynamics.joint.RopeJoint;
import org.dyn4j.dynamics.joint.WeldJoint;
import org.dyn4j.dynamics.joint.WheelJoint;
import org.dyn4j.geometry.Circle;
import org.dyn4j.geometry.Convex;
import org.dyn4j.geometry.Polygon;
import org.dyn4j.geometry.Segment;
import org.dyn4j.geometry.Transform;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.WorldSimulation;
import org.dornenor.simphy.dynamics.SimphyBody;

/**
 * Writes a simulation as the Java source of a test simulation class: its initialize() method
 * builds the same world, with the gravity, the bodies (name, fixtures and their material, mass
 * type, position, angle and velocity) and the joints between them. Circles, polygons and segments
 * are written out; a fixture or joint of any other kind is left as a comment in the source.
 */
public final class JavaExporter {

	private JavaExporter() {
	}

	/**
	 * Returns the source of a class with the given name in the package
	 * org.dornenor.simphy.tests, extending TestSimulation.
	 */
	public static String export(String className, WorldSimulation simulation) {
		StringBuilder out = new StringBuilder();
		out.append("package org.dornenor.simphy.tests;\n\n");
		out.append("import org.dyn4j.dynamics.BodyFixture;\n");
		out.append("import org.dyn4j.dynamics.joint.*;\n");
		out.append("import org.dyn4j.geometry.*;\n");
		out.append("import org.dornenor.simphy.dynamics.SimphyBody;\n\n");
		out.append("public class ").append(className).append(" extends TestSimulation {\n\n");
		out.append("\t@Override\n\tprotected void initialize() {\n");

		World world = simulation.getWorld();
		line(out, "getWorld().setGravity(" + vector(world.getGravity()) + ");");
		// Declared once, so each body's statements can assign them again without redeclaring them
		// in the generated method.
		line(out, "Convex shape;");
		line(out, "BodyFixture fixture;");

		// Keyed on identity, so two bodies stay apart even if equals would call them equal.
		Map<Body, String> names = new IdentityHashMap<Body, String>();
		for (Body body : world.getBodies()) {
			// Every body must be a SimphyBody, or the cast throws ClassCastException; bodies added
			// dynamically are not written.
			if (((SimphyBody) body).isDynamicallyAdded()) {
				continue;
			}
			// The map size gives consecutive numbers over skipped bodies: with the first of three
			// bodies skipped, the other two become body0 and body1.
			String name = "body" + names.size();
			names.put(body, name);
			appendBody(out, name, (SimphyBody) body);
		}
		int count = 0;
		for (Joint joint : world.getJoints()) {
			if (!joint.isDynamicallyAdded() && names.containsKey(joint.getBody1()) && names.containsKey(joint.getBody2())) {
				// count rises for every joint passed here, including one that appendJoint writes
				// only as a not-exported comment, so the next joint name skips a number.
				appendJoint(out, "joint" + count++, joint, names.get(joint.getBody1()), names.get(joint.getBody2()));
			}
		}
		out.append("\t}\n}\n");
		return out.toString();
	}

	private static void appendBody(StringBuilder out, String name, SimphyBody body) {
		out.append('\n');
		line(out, "SimphyBody " + name + " = new SimphyBody();");
		line(out, name + ".setName(" + string(body.getName()) + ");");
		for (BodyFixture fixture : body.getFixtures()) {
			String shape = shape(fixture.getShape());
			// A shape kind that shape() does not write leaves a comment and no addFixture call.
			if (shape == null) {
				line(out, "// " + fixture.getShape().getClass().getSimpleName() + " fixture not exported");
				continue;
			}
			line(out, "shape = " + shape + ";");
			// shape() builds circles at the origin, while polygon and segment vertices already
			// carry their position, so only a circle whose centre is off the body origin is
			// translated.
			if (fixture.getShape() instanceof Circle && !fixture.getShape().getCenter().isZero()) {
				line(out, "shape.translate(" + vector(fixture.getShape().getCenter()) + ");");
			}
			line(out, "fixture = " + name + ".addFixture(shape, " + fixture.getDensity() + ", " + fixture.getFriction() + ", "
					+ fixture.getRestitution() + ");");
			if (fixture.isSensor()) {
				line(out, "fixture.setSensor(true);");
			}
		}
		// In the generated code this comes after all fixtures are added, so the mass is computed
		// from all of them.
		line(out, name + ".setMass(MassType." + body.getMass().getType().name() + ");");
		Transform transform = body.getTransform();
		// the transform is set as it is: SimphyBody.rotate turns about the centre of mass
		line(out, name + ".getTransform().setRotation(" + transform.getRotationAngle() + ");");
		line(out, name + ".getTransform().setTranslation(" + transform.getTranslationX() + ", " + transform.getTranslationY() + ");");
		line(out, name + ".setLinearVelocity(" + vector(body.getLinearVelocity()) + ");");
		line(out, name + ".setAngularVelocity(" + body.getAngularVelocity() + ");");
		line(out, "getWorld().addBody(" + name + ");");
	}

	/**
	 * Returns the expression that builds the shape in body coordinates, a circle still to be moved
	 * to its centre, or null for a kind that is not written out.
	 */
	static String shape(Convex shape) {
		if (shape instanceof Circle) {
			return "new Circle(" + ((Circle) shape).getRadius() + ")";
		} else if (shape instanceof Polygon) {
			StringBuilder s = new StringBuilder("new Polygon(");
			Vector2[] vertices = ((Polygon) shape).getVertices();
			for (int i = 0; i < vertices.length; i++) {
				// Vertices are written in their stored order, comma separated; any Polygon
				// subclass also lands here and is written as a plain Polygon.
				s.append(i == 0 ? "" : ", ").append(vector(vertices[i]));
			}
			return s.append(")").toString();
		} else if (shape instanceof Segment) {
			Segment segment = (Segment) shape;
			return "new Segment(" + vector(segment.getPoint1()) + ", " + vector(segment.getPoint2()) + ")";
		}
		return null;
	}

	private static void appendJoint(StringBuilder out, String name, Joint joint, String body1, String body2) {
		String bodies = body1 + ", " + body2;
		String type = joint.getClass().getSimpleName();
		String create;
		// For each grouped branch the simple class name is written after new, with one anchor for
		// the first group and two for the second.
		if (joint instanceof RevoluteJoint || joint instanceof WeldJoint || joint instanceof FrictionJoint) {
			create = "new " + type + "(" + bodies + ", " + vector(joint.getAnchor1()) + ")";
		} else if (joint instanceof DistanceJoint || joint instanceof RopeJoint) {
			create = "new " + type + "(" + bodies + ", " + vector(joint.getAnchor1()) + ", " + vector(joint.getAnchor2()) + ")";
		} else if (joint instanceof PrismaticJoint) {
			create = "new PrismaticJoint(" + bodies + ", " + vector(joint.getAnchor1()) + ", " + vector(((PrismaticJoint) joint).getAxis()) + ")";
		} else if (joint instanceof WheelJoint) {
			create = "new WheelJoint(" + bodies + ", " + vector(joint.getAnchor1()) + ", " + vector(((WheelJoint) joint).getAxis()) + ")";
		} else if (joint instanceof PulleyJoint) {
			PulleyJoint pulley = (PulleyJoint) joint;
			create = "new PulleyJoint(" + bodies + ", " + vector(pulley.getPulleyAnchor1()) + ", " + vector(pulley.getPulleyAnchor2()) + ", "
					+ vector(joint.getAnchor1()) + ", " + vector(joint.getAnchor2()) + ")";
		} else if (joint instanceof AngleJoint || joint instanceof MotorJoint) {
			create = "new " + type + "(" + bodies + ")";
		} else {
			// An unsupported joint gets only a comment, with no blank line before it, and is never
			// named or added to the world.
			line(out, "// " + type + " " + string(joint.getName()) + " not exported");
			return;
		}
		out.append('\n');
		line(out, type + " " + name + " = " + create + ";");
		line(out, name + ".setName(" + string(joint.getName()) + ");");
		line(out, name + ".setCollisionAllowed(" + joint.isCollisionAllowed() + ");");
		// Only distance and wheel joints get spring frequency and damping, and only pulleys get a
		// ratio; other settings keep the constructor's defaults.
		if (joint instanceof DistanceJoint) {
			line(out, name + ".setFrequency(" + ((DistanceJoint) joint).getFrequency() + ");");
			line(out, name + ".setDampingRatio(" + ((DistanceJoint) joint).getDampingRatio() + ");");
		} else if (joint instanceof WheelJoint) {
			line(out, name + ".setFrequency(" + ((WheelJoint) joint).getFrequency() + ");");
			line(out, name + ".setDampingRatio(" + ((WheelJoint) joint).getDampingRatio() + ");");
		} else if (joint instanceof PulleyJoint) {
			line(out, name + ".setRatio(" + ((PulleyJoint) joint).getRatio() + ");");
		}
		line(out, "getWorld().addJoint(" + name + ");");
	}

	private static void line(StringBuilder out, String code) {
		// Two tabs match the indentation of the generated initialize() body.
		out.append("\t\t").append(code).append('\n');
	}

	private static String vector(Vector2 v) {
		// For example, gravity (0, -9.8) is written as new Vector2(0.0, -9.8).
		return "new Vector2(" + v.x + ", " + v.y + ")";
	}

	/**
	 * A Java string literal for the text, or null.
	 */
	static String string(String text) {
		if (text == null) {
			return "null";
		}
		StringBuilder s = new StringBuilder("\"");
		// A quote or backslash gets a backslash before it and a newline becomes \n. Other
		// characters below 32 become three-digit octal escapes, so a tab turns into \011, and
		// everything else, non-ASCII included, is copied as is. For example, a"b becomes "a\"b".
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\') {
				s.append('\\').append(c);
			} else if (c == '\n') {
				s.append("\\n");
			} else if (c < 32) {
				s.append(String.format("\\%03o", (int) c));
			} else {
				s.append(c);
			}
		}
		return s.append('"').toString();
	}
}

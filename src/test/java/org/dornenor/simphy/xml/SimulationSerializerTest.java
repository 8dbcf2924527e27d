/*
 * Round-trips worlds through SimulationSerializer and SimulationParser.loadString, then compares
 * the result piece by piece. The main test builds four bodies of different shapes, a limited hinge
 * and two fields, and reformats the XML before parsing it. It then checks positions, mass,
 * velocity, shapes, the filter, the joint and how the fields behave. The other tests cover the
 * overload for bodies and joints, and a script split over two CDATA sections. Parsing always runs
 * with applyPreferences off, and a finally block switches it back on even when loading throws.
 */
package org.dornenor.simphy.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dyn4j.collision.AxisAlignedBounds;
import org.dyn4j.collision.CategoryFilter;
import org.dyn4j.dynamics.Body;
import org.dyn4j.dynamics.World;
import org.dyn4j.dynamics.joint.Joint;
import org.dyn4j.dynamics.joint.RevoluteJoint;
import org.dyn4j.geometry.Capsule;
import org.dyn4j.geometry.Circle;
import org.dyn4j.geometry.Convex;
import org.dyn4j.geometry.Geometry;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Polygon;
import org.dyn4j.geometry.Rectangle;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.AppSettings;
import org.dornenor.simphy.WorldSimulation;
import org.dornenor.simphy.dynamics.ConvexBounds;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.dynamics.fields.BuoyancyField;
import org.dornenor.simphy.dynamics.fields.ElectricField;
import org.dornenor.simphy.dynamics.fields.Field;
import org.junit.jupiter.api.Test;

/**
 * Saves a world and opens the document again (preferences off, as when pasting, so no main window
 * is needed).
 */
class SimulationSerializerTest {

	/**
	 * Rotates before translating, so the shape turns about the origin and then moves to (x, y).
	 */
	private static SimphyBody body(String name, Convex shape, double x, double y, double angle) {
		SimphyBody b = new SimphyBody();
		b.setName(name);
		b.addFixture(shape);
		b.setMassData(MassType.NORMAL);
		b.rotate(angle);
		b.translate(x, y);
		return b;
	}

	private static WorldSimulation open(String xml) throws Exception {
		SimulationParser.applyPreferences = false;
		try {
			return SimulationParser.loadString(xml);
		} finally {
			SimulationParser.applyPreferences = true;
		}
	}

	/**
	 * Parsed bodies are separate objects from the saved ones, so they are matched by name; a
	 * missing name fails the test.
	 */
	private static SimphyBody named(World w, String name) {
		for (Body b : w.getBodies()) {
			if (name.equals(((SimphyBody) b).getName())) return (SimphyBody) b;
		}
		throw new AssertionError("no body " + name);
	}

	private static void assertVector(Vector2 expected, Vector2 actual) {
		assertEquals(expected.x, actual.x, 1e-9);
		assertEquals(expected.y, actual.y, 1e-9);
	}

	@Test
	void savedSimulationOpensToTheSameWorld() throws Exception {
		// field ranges are sampled on the main window's canvas when these are on
		AppSettings.setAutoScale(false);
		AppSettings.setAutoRedraw(false);
		WorldSimulation sim = new WorldSimulation();
		World w = sim.getWorld();
		w.setGravity(new Vector2(0, -3));
		SimphyBody ball = body("ball", Geometry.createCircle(0.5), 1, 2, 0);
		ball.setLinearVelocity(2, -1);
		ball.setAngularVelocity(0.5);
		ball.setCharge(5);
		SimphyBody box = body("box", Geometry.createRectangle(2, 1), -1, 0, 0.3);
		box.getFixture(0).setFilter(new CategoryFilter(2, 5));
		box.getFixture(0).setFriction(0.7);
		SimphyBody tri = body("tri", Geometry.createTriangle(new Vector2(0, 0), new Vector2(1, 0), new Vector2(0, 1)), 3, 3, 0);
		// The mass is changed to INFINITE after the shape is added, so the round trip must keep
		// the mass type as well as the shape.
		tri.setMassData(MassType.INFINITE);
		SimphyBody pill = body("pill", Geometry.createCapsule(1, 0.4), 0, 5, 1.0);
		for (SimphyBody b : Arrays.asList(ball, box, tri, pill)) {
			w.addBody(b);
		}
		// The anchor (0,1) is in world space. The limits -0.5 to 0.25 are enabled and the joint is
		// named, so each can be compared after opening.
		RevoluteJoint hinge = new RevoluteJoint(ball, box, new Vector2(0, 1));
		hinge.setLimits(-0.5, 0.25);
		hinge.setLimitEnabled(true);
		hinge.setName("hinge");
		w.addJoint(hinge);
		// A 4 by 3 rectangle centred at (1,1) spans x from -1 to 3 and y from -0.5 to 2.5. The
		// later checks find (2.9, 2.4) inside and (3.1, 1) outside.
		Rectangle region = new Rectangle(4, 3);
		region.translate(1, 1);
		// The field's components are the expressions x and 2*y, so at (2, 0.5) they give (2, 1),
		// which is checked after opening.
		sim.addField(new ElectricField("x", "2*y", new ConvexBounds(region)));
		// A 10 by 2 box moved to (0,-5) spans x from -5 to 5 and y from -6 to -4, so (4.9,-5.9) is
		// inside and (0,-3.9) is outside.
		AxisAlignedBounds water = new AxisAlignedBounds(10, 2);
		water.translate(0, -5);
		BuoyancyField fluid = new BuoyancyField(800, water);
		// Density 800, drag 0.3, lift 0.1 and fluid velocity (0.5,0) are each compared on the
		// reopened field's controller.
		fluid.setParams(800, 0.3, 0.1, new Vector2(0.5, 0));
		sim.addField(fluid);

		String xml = SimulationSerializer.serialize(sim);
		// XmlFormatter(2) reformats the document before parsing, so the parser must also accept
		// the whitespace it adds between elements.
		WorldSimulation back = open(new XmlFormatter(2).format(xml));
		World w2 = back.getWorld();

		assertVector(w.getGravity(), w2.getGravity());
		assertEquals(4, w2.getBodyCount());
		for (SimphyBody b : Arrays.asList(ball, box, tri, pill)) {
			SimphyBody c = named(w2, b.getName());
			assertVector(b.getWorldCenter(), c.getWorldCenter());
			// The rotation angle is compared as well as the centre, since box and pill were saved
			// turned.
			assertEquals(b.getTransform().getRotationAngle(), c.getTransform().getRotationAngle(), 1e-9);
			assertEquals(b.getMassData().getType(), c.getMassData().getType());
			assertEquals(b.getMassData().getMass(), c.getMassData().getMass(), 1e-9);
			assertVector(b.getLinearVelocity(), c.getLinearVelocity());
			assertEquals(b.getAngularVelocity(), c.getAngularVelocity(), 1e-9);
			Convex s1 = b.getFixture(0).getShape(), s2 = c.getFixture(0).getShape();
			assertEquals(s1.getClass(), s2.getClass());
			assertVector(s1.getCenter(), s2.getCenter());
			// Class, centre and radius catch a shape saved as the wrong kind or size; the lines
			// below check the sizes particular to each kind.
			assertEquals(s1.getRadius(), s2.getRadius(), 1e-9);
		}
		assertEquals(5, named(w2, "ball").getCharge(), 0);
		assertEquals(0.5, ((Circle) named(w2, "ball").getFixture(0).getShape()).getRadius(), 1e-9);
		assertEquals(3, ((Polygon) named(w2, "tri").getFixture(0).getShape()).getVertices().length);
		assertEquals(1, ((Capsule) named(w2, "pill").getFixture(0).getShape()).getLength(), 1e-9);
		CategoryFilter filter = (CategoryFilter) named(w2, "box").getFixture(0).getFilter();
		assertEquals(2, filter.getCategory());
		assertEquals(5, filter.getMask());
		assertEquals(0.7, named(w2, "box").getFixture(0).getFriction(), 1e-9);

		assertEquals(1, w2.getJointCount());
		RevoluteJoint j = assertInstanceOf(RevoluteJoint.class, w2.getJoint(0));
		assertEquals("hinge", j.getName());
		assertVector(hinge.getAnchor1(), j.getAnchor1());
		assertEquals(-0.5, j.getLowerLimit(), 1e-9);
		assertEquals(0.25, j.getUpperLimit(), 1e-9);
		assertTrue(j.isLimitEnabled());
		// The joint's first body must be the ball found in the reopened world.
		assertEquals(named(w2, "ball"), j.getBody1());

		List<Field> fields = back.getAllFields();
		assertEquals(2, fields.size());
		ElectricField e = (ElectricField) back.getElectricFields().get(0);
		assertVector(new Vector2(2, 1), e.getIntensityAtPoint(new Vector2(2, 0.5)));
		assertTrue(((ConvexBounds) e.getBounds()).getBounds().contains(new Vector2(2.9, 2.4)));
		assertTrue(!((ConvexBounds) e.getBounds()).getBounds().contains(new Vector2(3.1, 1)));
		// These checks do not fix the order of the fields, so the buoyancy field is whichever
		// entry is not e.
		BuoyancyField u = (BuoyancyField) fields.get(fields.get(0) == e ? 1 : 0);
		assertEquals(800, u.controller.density, 0);
		assertEquals(0.3, u.controller.dragMod, 0);
		assertEquals(0.1, u.controller.liftMod, 0);
		assertEquals(0.5, u.controller.fluidVelocity.x, 0);
		assertTrue(((ConvexBounds) u.getBounds()).getBounds().contains(new Vector2(4.9, -5.9)));
		assertTrue(!((ConvexBounds) u.getBounds()).getBounds().contains(new Vector2(0, -3.9)));
	}

	@Test
	void copiedBodiesAndJointsPasteBack() throws Exception {
		SimphyBody a = body("a", Geometry.createCircle(1), 0, 0, 0);
		SimphyBody b = body("b", Geometry.createSquare(1), 3, 0, 0);
		List<Joint> joints = new ArrayList<Joint>();
		joints.add(new RevoluteJoint(a, b, new Vector2(1.5, 0)));

		String xml = SimulationSerializer.serialize(Arrays.asList(a, b), joints);
		// The overload for bodies and joints writes a full document, with the declaration and a
		// Simulation root, which the same parser opens.
		assertTrue(xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Simulation"));
		World w = open(xml).getWorld();
		assertEquals(2, w.getBodyCount());
		assertEquals(1, w.getJointCount());
		// b keeps its saved position (3,0).
		assertVector(new Vector2(3, 0), named(w, "b").getWorldCenter());
	}

	@Test
	void aScriptSplitOverTwoTextPiecesOpensWhole() throws Exception {
		// "]]>" in a script ends the CDATA section, so it is written as two sections
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Simulation>"
				+ "<Script><![CDATA[if (a[b[0]]]]><![CDATA[> 1) go();]]></Script></Simulation>";
		// The first section holds if (a[b[0]] and the second holds > 1) go();. The label is the
		// two joined with nothing between them, which gives back the ]]> that the script
		// contained.
		assertEquals("if (a[b[0]]> 1) go();", open(xml).label);
	}
}

/*
 * Checks the Java exporter by round trip: a world is built in memory, exported to source, compiled
 * with the platform compiler into a temporary directory, loaded as a class and rebuilt. The steps
 * run in a fixed order: export, write the file, compile, load the class, call reload, then read
 * the world. The second test uses the same route to check a name holding a carriage return.
 */
package org.dornenor.simphy.codegen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.dyn4j.dynamics.World;
import org.dyn4j.dynamics.joint.Joint;
import org.dyn4j.dynamics.joint.RevoluteJoint;
import org.dyn4j.geometry.Circle;
import org.dyn4j.geometry.Geometry;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Segment;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.WorldSimulation;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.tests.TestSimulation;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JavaExporterTest {

	@Test
	void theExportedSourceCompilesAndBuildsTheSameWorld(@TempDir Path dir) throws Exception {
		WorldSimulation simulation = new WorldSimulation();
		SimphyBody wheel = new SimphyBody();
		// The quotes in the name check that the exporter escapes them inside the generated string
		// literal.
		wheel.setName("Wheel \"A\"");
		Circle circle = new Circle(0.5);
		// The offset circle moves the body's centre of mass, so the centre comparison below also
		// checks that the shift was exported.
		circle.translate(0.25, 0.0);
		// The three numbers are the density, friction and restitution; the sensor flag is set on
		// the returned fixture and checked on fixture 0 of the copy.
		wheel.addFixture(circle, 2.0, 0.3, 0.1).setSensor(true);
		wheel.addFixture(Geometry.createRectangle(1.0, 2.0));
		// Mass is computed only after both fixtures are added, so it covers both shapes and their
		// densities.
		wheel.setMass(MassType.NORMAL);
		wheel.rotate(0.5);
		wheel.translate(3.0, 4.0);
		wheel.setLinearVelocity(1.0, -2.0);
		SimphyBody ground = new SimphyBody();
		ground.setName("Ground");
		ground.addFixture(new Segment(new Vector2(-5, 0), new Vector2(5, 0)));
		ground.setMass(MassType.INFINITE);
		simulation.getWorld().addBody(wheel);
		simulation.getWorld().addBody(ground);
		// The anchor is the wheel's translated position, (3, 4), and the copy's first anchor x is
		// expected to be 3.
		RevoluteJoint axle = new RevoluteJoint(wheel, ground, new Vector2(3.0, 4.0));
		axle.setName("Axle");
		simulation.getWorld().addJoint(axle);

		String source = JavaExporter.export("ExportedWheel", simulation);
		Path file = dir.resolve("ExportedWheel.java");
		Files.writeString(file, source);
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		// Null streams fall back to the standard ones, and -proc:none turns off annotation
		// processing. The test's own class path lets the generated code resolve the physics and
		// simulation classes, and the return value is 0 only when compilation succeeds. The source
		// is passed as the failure message so a failed compile prints it.
		int result = compiler.run(null, null, null, "-proc:none", "-cp", System.getProperty("java.class.path"), "-d", dir.toString(), file.toString());
		assertEquals(0, result, source);

		// The loader's parent is the test's loader, so TestSimulation resolves to the same class
		// and the cast below works; closing the loader releases the directory.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { dir.toUri().toURL() }, getClass().getClassLoader())) {
			TestSimulation copy = (TestSimulation) loader.loadClass("org.dornenor.simphy.tests.ExportedWheel").getDeclaredConstructor().newInstance();
			// The world is read only after reload, and the checks below expect it to hold the
			// exported bodies.
			copy.reload();
			World world = copy.getWorld();
			assertEquals(2, world.getBodyCount());
			// Index 0 being the wheel means the exporter keeps the order in which bodies were
			// added.
			SimphyBody wheel2 = (SimphyBody) world.getBody(0);
			assertEquals("Wheel \"A\"", wheel2.getName());
			assertEquals(2, wheel2.getFixtureCount());
			assertTrue(wheel2.getFixture(0).isSensor());
			assertEquals(0.3, wheel2.getFixture(0).getFriction(), 0.0);
			// mass and centre of mass also check the densities and the circle's offset
			assertEquals(wheel.getMass().getMass(), wheel2.getMass().getMass(), 1e-9);
			assertEquals(wheel.getWorldCenter().x, wheel2.getWorldCenter().x, 1e-9);
			assertEquals(wheel.getWorldCenter().y, wheel2.getWorldCenter().y, 1e-9);
			assertEquals(0.5, wheel2.getTransform().getRotationAngle(), 1e-9);
			// A zero tolerance is enough because -2.0 is exactly representable as a double.
			assertEquals(-2.0, wheel2.getLinearVelocity().y, 0.0);
			assertEquals(MassType.INFINITE, world.getBody(1).getMass().getType());

			assertEquals(1, world.getJointCount());
			Joint joint = world.getJoint(0);
			assertTrue(joint instanceof RevoluteJoint);
			assertEquals("Axle", joint.getName());
			assertEquals(3.0, joint.getAnchor1().x, 1e-9);
		}
	}

	// A unicode escape of a carriage return would end the string literal's line in the source.
	@Test
	void aControlCharacterInANameStillCompiles(@TempDir Path dir) throws Exception {
		WorldSimulation simulation = new WorldSimulation();
		SimphyBody body = new SimphyBody();
		body.setName("Top\rBottom");
		body.addFixture(new Circle(0.5));
		body.setMass(MassType.NORMAL);
		simulation.getWorld().addBody(body);
		Path file = dir.resolve("ExportedName.java");
		Files.writeString(file, JavaExporter.export("ExportedName", simulation));
		int result = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-proc:none", "-cp", System.getProperty("java.class.path"), "-d", dir.toString(), file.toString());
		assertEquals(0, result);
		try (URLClassLoader loader = new URLClassLoader(new URL[] { dir.toUri().toURL() }, getClass().getClassLoader())) {
			TestSimulation copy = (TestSimulation) loader.loadClass("org.dornenor.simphy.tests.ExportedName").getDeclaredConstructor().newInstance();
			copy.reload();
			// The round trip must return the exact original characters, including the carriage
			// return.
			assertEquals("Top\rBottom", ((SimphyBody) copy.getWorld().getBody(0)).getName());
		}
	}
}

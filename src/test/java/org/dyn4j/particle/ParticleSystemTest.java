/*
 * Builds particle groups from ParticleGroupDef rectangles in a ParticleWorld and checks how water,
 * rigid and wall groups move against static bodies, and how momentum passes between particles and
 * a body. It also checks that the system's shared buffers keep each group in one contiguous index
 * range as particles are added, aged out and destroyed. A group's range comes from getBufferIndex
 * and getParticleCount, and positions come from the system-wide position buffer.
 */
package org.dyn4j.particle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.dornenor.simphy.dynamics.SimphyBody;
import org.dyn4j.geometry.Geometry;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Vector2;
import org.dyn4j.dynamics.World;
import org.junit.jupiter.api.Test;

class ParticleSystemTest {
	private static SimphyBody box(double w, double h, double x, double y, MassType type) {
		SimphyBody b = new SimphyBody();
		b.addFixture(Geometry.createRectangle(w, h));
		b.setMass(type);
		b.translate(x, y);
		return b;
	}

	/**
	 * flags sets the particle type and groupFlags the group type; the rectangle is centred on (x,
	 * y).
	 */
	private static ParticleGroup group(ParticleSystem system, double w, double h, double x, double y, int flags, int groupFlags) {
		ParticleGroupDef gd = new ParticleGroupDef();
		gd.shape = Geometry.createRectangle(w, h);
		gd.position.set(x, y);
		gd.flags = flags;
		gd.groupFlags = groupFlags;
		return system.createParticleGroup(gd);
	}

	/**
	 * Lowest y over every particle in the system, or Double.MAX_VALUE when the system has none.
	 */
	private static double minY(ParticleSystem s) {
		double m = Double.MAX_VALUE;
		for (int i = 0; i < s.getParticleCount(); i++) m = Math.min(m, s.getParticlePositionBuffer()[i].y);
		return m;
	}

	@Test
	void waterGroupFallsOntoABodyAndSpreads() {
		ParticleWorld world = new ParticleWorld();
		// a basin 4 m wide
		world.addBody(box(5, 1, 0, 0, MassType.INFINITE));
		// The walls are centred at x = ±2.25 with a half width of 0.25, so their inner faces are
		// at ±2.0. The floor's top is at y = 0.5.
		world.addBody(box(0.5, 3, -2.25, 2, MassType.INFINITE));
		world.addBody(box(0.5, 3, 2.25, 2, MassType.INFINITE));
		ParticleSystem system = world.createParticleSystem(null);
		ParticleGroup water = group(system, 1, 1, 0, 3, ParticleType.b2_waterParticle, 0);
		int n = water.getParticleCount();
		assertTrue(n > 100);
		// Four seconds for the water to fall about 2 m and spread out.
		for (int i = 0; i < 240; i++) world.step(1);

		assertEquals(n, system.getParticleCount());
		assertTrue(world.hasParticles());
		assertTrue(minY(system) > 0.5, "no particle passes into the body");
		Vector2 c = water.getCenter();
		assertTrue(c.y < 1.2, "the water lies on the body");
		assertTrue(water.getLinearVelocity().getMagnitude() < 0.5, "and has come to rest");
		double minX = 1e9, maxX = -1e9;
		for (int i = 0; i < n; i++) {
			minX = Math.min(minX, system.getParticlePositionBuffer()[i].x);
			maxX = Math.max(maxX, system.getParticlePositionBuffer()[i].x);
		}
		assertTrue(maxX - minX > 3.5, "water covers the floor");
		// Spread over more than 3.5 m of the 4 m floor, while staying between the walls.
		assertTrue(minX > -2.0 && maxX < 2.0, "inside the basin");
	}

	@Test
	void particlesHittingABodyPassTheirMomentumOn() {
		ParticleWorld world = new ParticleWorld();
		world.setGravity(World.ZERO_GRAVITY);
		SimphyBody target = box(1, 2, 0, 0, MassType.NORMAL);
		world.addBody(target);
		ParticleSystem system = world.createParticleSystem(null);
		ParticleGroupDef gd = new ParticleGroupDef();
		gd.shape = Geometry.createRectangle(0.5, 0.5);
		gd.position.set(-1.5, 0);
		gd.linearVelocity.set(3, 0);
		ParticleGroup jet = system.createParticleGroup(gd);
		// Total jet mass; the jet starts at 3 m/s, so p0 is the momentum before impact.
		double mp = system.getParticleMass() * jet.getParticleCount();
		double p0 = mp * 3;
		for (int i = 0; i < 120; i++) world.step(1);

		double pBody = target.getMass().getMass() * target.getLinearVelocity().x;
		double pJet = mp * jet.getLinearVelocity().x;
		assertTrue(pBody > 0.3 * p0, "the body is pushed");
		// Body plus jet momentum must stay within 5 % of p0 after two seconds.
		assertEquals(p0, pBody + pJet, 0.05 * p0);
	}

	@Test
	void groupFlagsAndParticleTypesShapeTheMotion() {
		ParticleWorld world = new ParticleWorld();
		world.addBody(box(20, 1, 0, 0, MassType.INFINITE));
		ParticleSystem system = world.createParticleSystem(null);
		// a rigid group keeps its shape when it lands
		ParticleGroup rigid = group(system, 0.6, 0.6, -4, 2, 0, ParticleGroupType.b2_rigidParticleGroup);
		// First and last particle of the rigid group; their distance stays unchanged only if the
		// group does not deform.
		int a = rigid.getBufferIndex(), b = a + rigid.getParticleCount() - 1;
		double d0 = system.getParticlePositionBuffer()[a].distance(system.getParticlePositionBuffer()[b]);
		// a wall shelf holds the water poured on it
		ParticleGroup wall = group(system, 2, 0.2, 4, 2, ParticleType.b2_wallParticle, 0);
		// copy() keeps the start centre fixed while the group steps.
		Vector2 wallStart = wall.getCenter().copy();
		ParticleGroup water = group(system, 0.4, 0.4, 4, 2.6, 0, 0);
		for (int i = 0; i < 180; i++) world.step(1);

		assertEquals(d0, system.getParticlePositionBuffer()[a].distance(system.getParticlePositionBuffer()[b]), 1e-6);
		assertTrue(rigid.getCenter().y < 1.0, "the rigid group fell onto the ground");
		assertEquals(0.0, wall.getCenter().distance(wallStart), 1e-9);
		for (int i = water.getBufferIndex(); i < water.getBufferIndex() + water.getParticleCount(); i++) {
			Vector2 p = system.getParticlePositionBuffer()[i];
			// Over the shelf, which spans x = 3 to 5, every water particle must stay above its
			// centre line at y = 2.
			assertTrue(Math.abs(p.x - 4) > 0.9 || p.y > 2.0, "no water passes through the wall");
		}
	}

	@Test
	void groupsStayContiguousAsParticlesComeAndGo() {
		ParticleWorld world = new ParticleWorld();
		ParticleSystemDef def = new ParticleSystemDef();
		// A cap of 40 particles lets the test fill the system and force destruction.
		def.maxCount = 40;
		ParticleSystem system = world.createParticleSystem(def);
		ParticleGroup first = group(system, 0.3, 0.3, 0, 0, 0, 0);
		ParticleGroup second = group(system, 0.3, 0.3, 5, 0, 0, 0);
		int n1 = first.getParticleCount(), n2 = second.getParticleCount();
		ParticleDef pd = new ParticleDef();
		pd.group = first;
		pd.position.set(0, 1);
		pd.lifetime = 0.5f;
		// A particle given a group goes at the end of that group's range, index n1, and the second
		// group shifts up by one.
		int index = system.createParticle(pd);
		assertEquals(n1, index);
		assertEquals(n1 + 1, first.getParticleCount());
		assertEquals(n1 + 1, second.getBufferIndex());
		// The second group's particles moved with it in the buffer, so they still sit near x = 5.
		for (int i = second.getBufferIndex(); i < n1 + 1 + n2; i++) {
			assertEquals(5.0, system.getParticlePositionBuffer()[i].x, 0.3);
		}
		// the full system destroys its oldest particle for a new one
		pd.group = null;
		pd.lifetime = 0;
		int free = def.maxCount - system.getParticleCount();
		// Filling every free slot plus one forces the extra creation to destroy the oldest
		// particle. The assertions expect that particle to come from the first group, and the
		// count stays at 40.
		for (int i = 0; i < free + 1; i++) system.createParticle(pd);
		assertEquals(def.maxCount, system.getParticleCount());
		// The first group now holds n1 - 1 of its original particles plus the one with a lifetime.
		assertEquals(n1 - 1 + 1, first.getParticleCount());
		// The system reads def after creation, so turning off destroyByAge takes effect and a full
		// system refuses the next particle.
		def.destroyByAge = false;
		assertEquals(ParticleSettings.invalidParticleIndex, system.createParticle(pd));
		// the particle with a lifetime is gone after it
		for (int i = 0; i < 40; i++) world.step(1);
		assertEquals(n1 - 1, first.getParticleCount());
		system.destroyParticleGroup(second);
		// Forty, less the expired particle and the second group's n2.
		assertEquals(def.maxCount - 1 - n2, system.getParticleCount());
	}
}

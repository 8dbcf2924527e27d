/*
 * Runs particle emitters attached to SimphyBody bodies in a ParticleWorld. The three cases are a
 * rate-limited emitter that pushes its body back, a group creator that turns a sensor body into an
 * elastic block the body then follows, and an emitter on a turned body. The ParticleSystem makes
 * each emitter for its body, the test configures it, and then calls setEnabled(true).
 */
package org.dyn4j.particle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.dornenor.simphy.dynamics.SimphyBody;
import org.dyn4j.dynamics.World;
import org.dyn4j.geometry.Geometry;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Vector2;
import org.junit.jupiter.api.Test;

class ParticleEmitterTest {
	private static SimphyBody box(double x, double y, MassType type) {
		SimphyBody b = new SimphyBody();
		b.addFixture(Geometry.createSquare(1));
		b.setMass(type);
		b.translate(x, y);
		return b;
	}

	@Test
	void emitterEmitsAtItsRateFromItsOriginWithRecoil() {
		ParticleWorld world = new ParticleWorld();
		world.setGravity(World.ZERO_GRAVITY);
		SimphyBody body = box(0, 0, MassType.NORMAL);
		body.setLinearVelocity(1, 0);
		world.addBody(body);
		ParticleSystem system = world.createParticleSystem(null);
		ParticleEmitter emitter = system.createParticleEmitter(body);
		emitter.setEmitRate(30);
		emitter.setSpeed(5);
		emitter.setAngles(0, 0);
		emitter.setPosition(new Vector2(0.5, 0));
		emitter.emitFromOriginOnly(true);
		emitter.setEnabled(true);
		// The body starts at 1 m/s, so its mass equals its starting momentum.
		double p0 = body.getMass().getMass();
		for (int i = 0; i < 60; i++) world.step(1);

		int n = system.getParticleCount();
		// Sixty steps make one second at 30 per second; the check accepts 29 or 30.
		assertTrue(n >= 29 && n <= 30, "30 per second: " + n);
		assertEquals(n, emitter.getGroup().getParticleCount());
		// every particle started at the emitter's origin, at 5 m/s relative to the body
		Vector2 first = system.getParticleVelocityBuffer()[0];
		// The x velocity is the body's 1 m/s plus the 5 m/s emit speed; the tolerance covers the
		// body slowing as it recoils.
		assertEquals(6.0, first.x, 0.2);
		// the body lost the momentum the particles took relative to it
		double recoil = n * system.getParticleMass() * 5;
		// Momentum balance: with 30 particles, for example, the body's momentum falls by 30 ·
		// particleMass · 5 from its start.
		assertEquals(p0 - recoil, body.getMass().getMass() * body.getLinearVelocity().x, 1e-6);

		// Capping the count at n + 3 lets exactly three more particles out, after which the
		// emitter reports itself disabled.
		emitter.setMaxParticleCount(n + 3);
		for (int i = 0; i < 60; i++) world.step(1);
		assertEquals(n + 3, system.getParticleCount());
		assertFalse(emitter.isEnabled());
	}

	@Test
	void groupCreaterTurnsTheBodyIntoParticles() {
		ParticleWorld world = new ParticleWorld();
		SimphyBody ground = box(0, -1, MassType.INFINITE);
		ground.getFixture(0).setShape(Geometry.createRectangle(10, 1));
		world.addBody(ground);
		SimphyBody body = box(0, 2, MassType.INFINITE);
		body.setSensor(true);
		world.addBody(body);
		ParticleSystem system = world.createParticleSystem(null);
		// A creator made with a particle type and a group type converts the body's shape into a
		// group once enabled; one step is enough.
		ParticleEmitter creater = system.createParticleGroup(body, ParticleType.b2_elasticParticle, ParticleGroupType.b2_solidParticleGroup);
		creater.setEnabled(true);
		world.step(1);
		ParticleGroup group = creater.getGroup();
		assertTrue(group.getParticleCount() > 100);
		for (int i = 0; i < 120; i++) world.step(1);
		// the elastic block lands on the ground and the body follows it
		double lowest = Double.MAX_VALUE;
		for (int i = 0; i < system.getParticleCount(); i++) lowest = Math.min(lowest, system.getParticlePositionBuffer()[i].y);
		// The ground is centred at y = -1 and is 1 thick, so its top is at -0.5 and the lowest
		// particle rests one particle radius above it.
		assertEquals(-0.5 + system.getParticleSystemDef().radius, lowest, 0.01);
		assertTrue(group.getCenter().y < 0.0);
		// The body is kept at the group's centre exactly.
		assertEquals(0.0, creater.getBody().getWorldCenter().distance(group.getCenter()), 1e-9);
		// Removing the emitter by its body also destroys the particles it made, leaving none.
		assertTrue(system.removeParticleEmitter(body));
		assertEquals(0, system.getParticleCount());
	}

	@Test
	void aTurnedBodyEmitsAlongItsTurnedRay() {
		ParticleWorld world = new ParticleWorld();
		world.setGravity(World.ZERO_GRAVITY);
		SimphyBody body = box(0, 0, MassType.INFINITE);
		body.rotate(Math.PI / 2);
		world.addBody(body);
		ParticleSystem system = world.createParticleSystem(null);
		ParticleEmitter emitter = system.createParticleEmitter(body);
		// Angles 0 to 0.01 keep emission close to the ray, and the quarter turn points that ray
		// along world y.
		emitter.setAngles(0, 0.01f);
		emitter.setEnabled(true);
		double[] widest = new double[1];
		// The callback reads the position at each index it is given and records the largest |x|
		// seen.
		emitter.setCallback(i -> {
			widest[0] = Math.max(widest[0], Math.abs(system.getParticlePositionBuffer()[i].x));
			return true;
		});
		for (int i = 0; i < 30; i++) world.step(1);
		assertTrue(system.getParticleCount() > 20);
		// the ray points up the world's y axis, so the particles start on it
		assertEquals(0, widest[0], 0.01);
	}
}

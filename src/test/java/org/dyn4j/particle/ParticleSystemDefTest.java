/*
 * Checks that clone copies the iteration count, radius and strict contact flag of a
 * ParticleSystemDef.
 */
package org.dyn4j.particle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ParticleSystemDefTest {
	@Test
	void cloneKeepsEverySetting() {
		ParticleSystemDef def = new ParticleSystemDef();
		// Values are changed from their defaults first, so a clone that kept defaults would fail.
		def.particeSystemIteration = 3;
		def.radius = 0.2f;
		def.strictContactCheck = true;
		ParticleSystemDef copy = def.clone();
		assertEquals(3, copy.particeSystemIteration);
		assertEquals(0.2f, copy.radius);
		assertEquals(true, copy.strictContactCheck);
	}
}

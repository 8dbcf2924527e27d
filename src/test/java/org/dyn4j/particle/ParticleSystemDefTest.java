package org.dyn4j.particle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ParticleSystemDefTest {
	@Test
	void cloneKeepsEverySetting() {
		ParticleSystemDef def = new ParticleSystemDef();
		def.particleSystemIterations = 3;
		def.radius = 0.2f;
		def.strictContactCheck = true;
		ParticleSystemDef copy = def.clone();
		assertEquals(3, copy.particleSystemIterations);
		assertEquals(0.2f, copy.radius);
		assertEquals(true, copy.strictContactCheck);
	}
}

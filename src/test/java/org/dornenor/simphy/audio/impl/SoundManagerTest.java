/*
 * Checks SoundManager's static registry using ToneAudio objects, which need no OpenAL device.
 * Tones are found under a name built from their frequency. Duplicate names gain suffixes, and
 * renames move a sound's key. The registry is static and shared, so clearAll after each test keeps
 * sounds from leaking into the next.
 */
package org.dornenor.simphy.audio.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.dornenor.simphy.audio.Audio;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The registry rules, on tones; they need no OpenAL device.
 */
class SoundManagerTest {

	@AfterEach
	void clear() {
		SoundManager.clearAll();
	}

	@Test
	void tonesAreRegisteredOnceByFrequency() {
		Audio tone = SoundManager.createNewTone(440, 1, 0);
		assertSame(tone, SoundManager.getSound("midi:440.0Hz"));
		// A second tone of the same frequency returns the registered one unchanged: it keeps
		// duration 1, not 2.
		assertSame(tone, SoundManager.createNewTone(440, 2, 0));
		assertEquals(1, tone.getDuration());
	}

	@Test
	void namesAreMadeUniqueAndKeysFollowRenames() {
		Audio a = new ToneAudio(null, 100, 1, 0);
		Audio b = new ToneAudio(null, 200, 1, 0);
		Audio c = new ToneAudio(null, 300, 1, 0);
		a.setName("Sound");
		b.setName("Sound");
		c.setName("Sound");
		assertTrue(SoundManager.addSound(a));
		// Adding the same object again is refused.
		assertFalse(SoundManager.addSound(a));
		assertTrue(SoundManager.addSound(b));
		assertTrue(SoundManager.addSound(c));
		// Suffixes pile up rather than count: Sound, Sound1, Sound12.
		assertEquals("Sound1", b.getName());
		assertEquals("Sound12", c.getName());
		assertEquals("Sound", SoundManager.getNewSoundName("", a));

		b.setName("Bell");
		// updateSound re-keys b under its new name and drops the old key.
		SoundManager.updateSound(b);
		assertSame(b, SoundManager.getSound("Bell"));
		assertNull(SoundManager.getSound("Sound1"));
		assertTrue(SoundManager.removeSound(b));
		// b is already gone, so removing it by name returns false.
		assertFalse(SoundManager.removeSound("Bell"));
		// a and c remain.
		assertEquals(2, SoundManager.getAllSounds().size());
	}
}

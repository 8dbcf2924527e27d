/*
 * Holds the shared OpenAL sound state: one AudioLoader, a name-keyed registry of Audio objects,
 * and the listener's position and orientation. initialize must run first: it starts ALUT, creates
 * the loader and sets contextValid. Most other methods return early or return null while that flag
 * is false. Sounds are created from files or as generated tones and registered under unique names.
 * They are later stopped, disposed and removed one by one or all together, and dispose also shuts
 * the loader down. All of this state is static except the listener angle, which belongs to each
 * instance.
 */
package org.dornenor.simphy.audio.impl;

import com.jogamp.openal.AL;
import com.jogamp.openal.ALException;
import com.jogamp.openal.util.ALut;

import java.io.File;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JOptionPane;

import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.audio.Audio;
import org.dornenor.simphy.logging.LoggingSetup;

public class SoundManager {

	public static String currentPath = "";

	/**
	 * These arrays are updated in place; listenerOri holds the "at" vector in its first three
	 * entries and the up vector (0, 1, 0) in its last three.
	 */
	private static float[] listenerPos = { 0.0f, 0.0f, 0.0f };
	private static float[] listenerVel = { 0.0f, 0.0f, 0.0f };
	private static float[] listenerOri = { 0.0f, 0.0f, -1.0f, 0.0f, 1.0f, 0.0f };

	private int listenerAngle = 0;
	private static boolean contextValid = false;

	/**
	 * Keys normally match each sound's name; updateSound re-keys a sound after it is renamed.
	 */
	public static ConcurrentHashMap<String, Audio> Sounds = new ConcurrentHashMap<String, Audio>();

	protected static AudioLoader audioLoader;

	private static boolean initialized;

	public static boolean isInitialised() {
		// Both checks are needed, because the loader can exist while its context is disabled.
		if (audioLoader == null)
			return false;
		if (!contextValid)
			return false;
		return true;
	}

	// Initialize context
	public static void initialize() {
		if (initialized) {
			// Already initialized. return.
			return;
		}

		// The flag is set before the attempt, so later calls do not retry a failed initialization.
		initialized = true;

		// Attempt to init
		try {
			ALut.alutInit();
			audioLoader = new AudioLoader();
			contextValid = !audioLoader.disabled;

			setListenerValues();
		} catch (ALException ex) {
			ex.printStackTrace();
			LoggingSetup.logException(ex);
			contextValid = false;
		}
	}

	public static void update() {
		if (!contextValid) {
			return;
		}
		try {
			audioLoader.update();
		} catch (Exception e) {
			if (SimphyFrame.debugMode) {
				e.printStackTrace();
			}
			LoggingSetup.logError(e);
		}
	}

	public static Audio createNewTone(float freq1, float len, float phase) {

		// Tones are looked up by the same "midi:<frequency>Hz" name that ToneAudio gives itself,
		// so a repeated frequency returns the cached tone even when its length and phase differ.
		Audio sound = getSound("midi:" + freq1 + "Hz");
		if (sound != null) {
			return sound;
		}
		ToneAudio tone = new ToneAudio(audioLoader, freq1, len, phase);
		addSound(tone);
		return tone;
	}

	public static Audio createNewSound(File file) {

		if (file == null || !file.isFile() || !contextValid)
			return null;
		try {
			// Files larger than 1,048,576 bytes go to loadBuffered and smaller ones go to
			// loadStream. Load errors are shown in a dialog and logged, and the method returns
			// null.
			if (file.length() > 1024 * 1024) {
				return audioLoader.loadBuffered(file);
			} else {
				return audioLoader.loadStream(file);
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(SimphyFrame.instance, e.getMessage());
			if (SimphyFrame.debugMode) {
				e.printStackTrace();
			}
			LoggingSetup.logError(e);
		}

		return null;
	}

	public static Collection<Audio> getAllSounds() {
		return Sounds.values();
	}

	public static Audio getSound(String name) {
		return Sounds.get(name);
	}

	public static boolean addSound(Audio audio) {
		// ConcurrentHashMap.contains checks values, so the same object is not registered twice.
		if (audio == null || Sounds.contains(audio)) {
			return false;
		}

		// The name is made unique among the other registered sounds and written back to the audio
		// before it is used as the key.
		String newName = SoundManager.getNewSoundName(audio.getName(), audio);
		audio.setName(newName);
		String key = SoundManager.getNewSoundName(newName, audio);

		Sounds.put(key, audio);
		return true;
	}

	public static void updateSound(Audio audio) {
		if (audio == null) {
			return;
		}
		String key = null;
		// The old key is found by identity, so after a rename the sound moves to its new name
		// instead of staying under the old one.
		for (String k : Sounds.keySet()) {
			if (Sounds.get(k) == audio) {
				key = k;
				break;
			}
		}
		if (key != null) {
			Sounds.remove(key);
		}
		Sounds.put(audio.getName(), audio);
	}

	public static boolean removeSound(Audio audio) {
		if (audio == null) {
			return false;
		}
		// The sound is disposed even when it is not stored under its current name; in that case
		// the method returns false.
		audio.dispose();
		if (Sounds.remove(audio.getName()) != null) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean removeSound(String name) {

		if (Sounds.get(name) == null) {
			if (SimphyFrame.debugMode) {
				System.out.println(name + "is already removed !");
			}
			return false;
		}
		Audio audio = Sounds.get(name);

		// Stop the source.
		audio.stop();
		// Clean up by deleting the buffer
		audio.dispose();

		Sounds.remove(name);
		if (SimphyFrame.debugMode) {
			System.out.println("Sound: " + name + "is removed !");
		}

		return true;
	}

	public static void stopAllSounds() {
		for (Audio a : Sounds.values()) {
			a.stop();
		}
	}

	public static void pauseAllSounds() {
		for (Audio a : Sounds.values()) {
			a.pause();
		}
	}

	public static void clearAll() {

		// Every sound is stopped and disposed before the map is cleared.
		for (Audio a : Sounds.values()) {
			// Stop the source.
			a.stop();
			// Clean up by deleting the buffer
			if (SimphyFrame.debugMode) {
				System.out.println("Deleting buffer" + a.getName());
			}
			a.dispose();
		}
		Sounds.clear();
	}

	public static String getNewSoundName(String name, Audio audio) {
		if (name == null || name.isEmpty()) {
			name = "Sound";
		}
		int counter = 0;
		// Counters are appended one after another: if "Sound" and "Sound1" are taken, the next try
		// is "Sound12", then "Sound123".
		while (!isValidSoundName(name, audio)) {
			counter++;
			name = name + counter;
		}
		return name;
	}

	private static boolean isValidSoundName(String name, Audio audio) {
		for (Audio s : Sounds.values()) {
			// The audio being named is skipped, so a sound can keep its own name when it is
			// checked again.
			if (audio != s && name.equals(s.getName())) {
				return false;
			}
		}
		return true;
	}

	private static void setListenerValues() {

		if (!contextValid) {
			return;
		}

		// Set the listener position.
		audioLoader.getAl().alListenerfv(AL.AL_POSITION, listenerPos, 0);
		// Set the listener velocity.
		audioLoader.getAl().alListenerfv(AL.AL_VELOCITY, listenerVel, 0);
		// Set the listener orientation.
		audioLoader.getAl().alListenerfv(AL.AL_ORIENTATION, listenerOri, 0);
	}

	/**
	 * Moves the listener in a specified direction.
	 * 
	 * @param x
	 *            How far to move the listener on the X axis
	 * @param z
	 *            How far to move the listener on the Z axis
	 */
	public void moveListener(float x, float z) {
		if (!contextValid)
			return;
		// The offsets are added to the stored x and z; the y coordinate is not changed here.
		setListenerPos(listenerPos[0] + x, listenerPos[2] + z);
	}

	/**
	 * Sets the position of the listener.
	 * 
	 * @param x
	 *            new X position
	 * @param z
	 *            new Z position
	 */
	public void setListenerPos(float x, float z) {
		if (!contextValid) {
			return;
		}

		// The same change in x and z is added to the "at" vector, so the point the listener faces
		// moves with it.
		float nX = x - listenerPos[0];
		float nZ = z - listenerPos[2];

		listenerPos[0] = x;
		listenerPos[2] = z;

		// Set the listener position.
		audioLoader.getAl().alListener3f(AL.AL_POSITION, listenerPos[0], listenerPos[1], listenerPos[2]);

		listenerOri[0] += nX;
		listenerOri[2] += nZ;

		// Set the listener orientation.
		audioLoader.getAl().alListenerfv(AL.AL_ORIENTATION, listenerOri, 0);
	}

	public void turnListener(int deg) {
		if (!contextValid)
			return;

		setListenerOri(listenerAngle + deg);
	}

	/**
	 * Sets the listeners orientation.
	 * 
	 * @param deg
	 *            the degrees of the way the listener should faces
	 */
	public void setListenerOri(int deg) {
		if (!contextValid) {
			return;
		}
		listenerAngle = deg;
		
		// At 0 degrees the offsets are (0, -1), facing -Z; at 90 degrees they are (-1, about 0),
		// facing -X. The "at" entries are stored as position plus offset.
		double radians = Math.toRadians(listenerAngle);
		float offsetX = -1 * (float) Math.sin(radians);
		float offsetZ = -1 * (float) Math.cos(radians);
		listenerOri[0] = listenerPos[0] + offsetX;
		listenerOri[2] = listenerPos[2] + offsetZ;
		audioLoader.getAl().alListenerfv(AL.AL_ORIENTATION, listenerOri, 0);
	}

	public int getAngle() {
		return listenerAngle;
	}

	public static void dispose() {
		if (audioLoader == null) {
			return;
		}
		// Sounds are stopped and disposed but left in the map; clearing the loader makes
		// isInitialised report false afterwards.
		for (Audio a : Sounds.values()) {
			// Stop the source.
			a.stop();
			// Clean up by deleting the buffer
			a.dispose();
		}
		audioLoader.shutdown();
		audioLoader = null;
	}
}

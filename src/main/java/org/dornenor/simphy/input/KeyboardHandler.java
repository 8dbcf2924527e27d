package org.dornenor.simphy.input;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.HashMap;
import java.util.Map;

/**
 * Keyboard event handler
 * 
 * <p>A container for key bindings allowing the state of keys
 * and hold modes to be read.
 */
public class KeyboardHandler implements KeyListener {
	/** The container for the current state of the key events of interest */
	public Map<Integer, KeyBinding> keyStates = new HashMap<Integer, KeyBinding>();

	/** Resting state */
	private boolean idle = true;
	
	/**
	 * @return the key bindings by key code
	 */
	public Map<Integer, KeyBinding> getKeyStates() {
		// Returns the live map. Other methods here lock on this map, so callers that iterate it
		// should lock on it too.
		return keyStates;
	}
	
	/**
	 * Constructor
	 */
	public KeyboardHandler() {
		
		// Codes 0 to 255 are bound up front, each with its char equal to its code. Events for
		// higher codes are ignored until addKey binds them.
		for(int i = 0;i < 256; i++) {
			keyStates.put(i, new KeyBinding((short)i, (char)i));
		}
	}
	
	/**
	 * Add a KeyBinding binding
	 * 
	 * @param keyBinding
	 */
	public void addKey(KeyBinding keyBinding) {
		synchronized(keyStates) {
			// Replaces any existing binding that has the same key code.
			keyStates.put((int) keyBinding.getKeyCode(), keyBinding);
		}
	}

	/**
	 * Remove a KeyBinding binding
	 * 
	 * @param key
	 */
	public KeyBinding removeKey(int key) {
		synchronized(keyStates) {
			return keyStates.remove(key);
		}
	}

	/**
	 * Is a key down
	 * 
	 * @param keyCode
	 * @return
	 */
	public boolean isKeyDown(int keyCode) {
		synchronized(keyStates) {
			if (keyStates.containsKey(keyCode)) {
				return keyStates.get(keyCode).isDown();
			}
		}
		return false;
	}
	
	/**
	 * Get the key count
	 * 
	 * @param keyCode
	 * @return
	 */
	public int getKeyCount(int keyCode) {
		synchronized(keyStates) {
			if (keyStates.containsKey(keyCode)) {
				return keyStates.get(keyCode).getCount();
			}
		}
		return 0;
	}
	
	/**
	 * Clear a key
	 * 
	 * @param keyCode
	 */
	public void clearKey(int keyCode) {
		synchronized(keyStates) {
			// Removes the binding entirely, so later events for this code are ignored until
			// addKey. releaseKey resets a binding but keeps it.
			keyStates.remove(keyCode);
		}
	}
	
	public void noop(){
		
	}
	
	/**
	 * Reset all keys
	 */
	public void releaseAll() {
		synchronized (keyStates) {
			for (KeyBinding kCode : keyStates.values()) {
				kCode.reset();
			}
		}
		
		idle = true;
	}
	
	/**
	 * Reset the key
	 * 
	 * @param keyCode
	 */
	public void releaseKey(int keyCode) {
		// Idle is set even when the code has no binding.
		idle = true;
		
		synchronized(keyStates) {
			if (keyStates.containsKey(keyCode)) {
				keyStates.get(keyCode).reset();
			}
		}
	}

	@Override
	public void keyPressed(KeyEvent e) {
		int keyCode = e.getKeyCode();
		// Only bound codes update state and clear idle on press.
		synchronized(keyStates) {
			if (keyStates.containsKey(keyCode)) {
				keyStates.get(keyCode).press(e.getKeyChar(),
					KeyEvent.KEY_PRESSED, 
					e.getModifiers(), e.isActionKey());
				
				idle = false;
			}
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
		int keyCode = e.getKeyCode();
		synchronized(keyStates) {
			if (keyStates.containsKey(keyCode)) {
				keyStates.get(keyCode).release(e.getKeyChar(),
					KeyEvent.KEY_RELEASED, 
					e.getModifiers(), e.isActionKey());
			}
		}
		
		// Unlike keyPressed, any release clears idle, even for an unbound code.
		idle = false;
	}

	@Override
	public void keyTyped(KeyEvent e) {
		
	}
	
	/**
	 * @return true if a key event arrived since the last release
	 */
	public boolean hasActivity(){
		// Returns the inverse of the field, so true means an event arrived since the last release.
		return !idle;
	}
} // end

package org.dornenor.simphy.gfx.canvas;

/**
 * Key event handed to script callbacks. One instance is refilled for each event, so callbacks
 * must not keep it.
 */
public class KeyEvent {
	public char key;
	public int keyCode;
	public int type;
	public boolean shiftKey;
	public boolean ctrlKey;
	public boolean consumed = false;

	public KeyEvent() {
	}

	/**
	 * Clears consumed, so an earlier preventDefault does not carry over to the next event.
	 */
	public void set(char key, int keyCode, int type, boolean shiftKey, boolean ctrlKey) {
		this.key = key;
		this.keyCode = keyCode;
		this.type = type;
		this.shiftKey = shiftKey;
		this.ctrlKey = ctrlKey;
		this.consumed = false;
	}

	// marks this event as handled
	public void preventDefault() {
		consumed = true;
	}
}

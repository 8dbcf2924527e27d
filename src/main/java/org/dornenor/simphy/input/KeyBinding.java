package org.dornenor.simphy.input;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

/**
 * State of one key: whether it is down, how many presses arrived since the last reset, and the
 * last event (type, char and modifiers) not yet polled.
 */
public class KeyBinding {

	private final short keyCode;
	private short keyChar;
	private boolean down = false;
	private int count = 0;
	/** KeyEvent.KEY_PRESSED or KEY_RELEASED of the last event, 0 when there is none */
	private int eventType = 0;
	private int modifiers = 0;
	private boolean actionKey = false;
	/** true while there is no press that a consumer has not yet taken */
	private boolean consumed = true;

	public KeyBinding(short keyCode, char keyChar) {
		this.keyCode = keyCode;
		this.keyChar = (short) keyChar;
	}

	public void press(char keyChar, int eventType, int modifiers, boolean actionKey) {
		// auto-repeat sends presses while held; only the first one counts
		if (!down)
			count++;
		down = true;
		set(keyChar, eventType, modifiers, actionKey);
		consumed = false;
	}

	public void release(char keyChar, int eventType, int modifiers, boolean actionKey) {
		down = false;
		set(keyChar, eventType, modifiers, actionKey);
	}

	private void set(char keyChar, int eventType, int modifiers, boolean actionKey) {
		if (keyChar != KeyEvent.CHAR_UNDEFINED)
			this.keyChar = (short) keyChar;
		this.eventType = eventType;
		this.modifiers = modifiers;
		this.actionKey = actionKey;
	}

	/** Up, no presses and no pending event. */
	public void reset() {
		down = false;
		count = 0;
		eventType = 0;
		modifiers = 0;
		consumed = true;
	}

	public boolean isDown() {
		return down;
	}

	public int getCount() {
		return count;
	}

	public void consume() {
		consumed = true;
	}

	public boolean isConsumed() {
		return consumed;
	}

	public short getKeyCode() {
		return keyCode;
	}

	public short getKeyChar() {
		return keyChar;
	}

	public int getEventType() {
		return eventType;
	}

	public int getModifiers() {
		return modifiers;
	}

	public boolean isActionKey() {
		return actionKey;
	}

	public boolean isShiftDown() {
		return (modifiers & InputEvent.SHIFT_MASK) != 0;
	}

	public boolean isControlDown() {
		return (modifiers & InputEvent.CTRL_MASK) != 0;
	}

	public boolean isMetaDown() {
		return (modifiers & InputEvent.META_MASK) != 0;
	}

	public boolean isAltDown() {
		return (modifiers & InputEvent.ALT_MASK) != 0;
	}

	/** Name of the key, e.g. "Enter" or "A". */
	public static String getKeyText(int keyCode) {
		return KeyEvent.getKeyText(keyCode);
	}
}

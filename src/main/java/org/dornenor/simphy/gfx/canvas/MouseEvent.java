package org.dornenor.simphy.gfx.canvas;

/**
 * Mouse event handed to script callbacks: position in logical pixels, button, click count, event
 * type (500 click, 501 down, 502 up, 503 move, 507 wheel, 508 context menu) and wheel amount.
 */
public class MouseEvent {
	public int x;
	public int y;
	public int button;
	public int clickCount;
	public int type;
	public boolean shiftKey;
	public boolean ctrlKey;
	public int wheel;
	public boolean consumed = false;

	public MouseEvent() {
	}

	public MouseEvent(int x, int y, int button, int clickCount, int type, boolean shiftKey, boolean ctrlKey,
			int wheel) {
		set(x, y, button, clickCount, type, shiftKey, ctrlKey, wheel);
	}

	/**
	 * Clears consumed, so one instance can be reused for each event.
	 */
	public void set(int x, int y, int button, int clickCount, int type, boolean shiftKey, boolean ctrlKey,
			int wheel) {
		this.x = x;
		this.y = y;
		this.button = button;
		this.clickCount = clickCount;
		this.type = type;
		this.shiftKey = shiftKey;
		this.ctrlKey = ctrlKey;
		this.wheel = wheel;
		this.consumed = false;
	}

	// marks this event as handled
	public void preventDefault() {
		consumed = true;
	}
}

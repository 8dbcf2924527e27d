/*
 * Holds one pointer event's position, pointer id and event id, and is reused through set, which
 * also clears the consumed flag so a recycled event starts unhandled.
 */
package org.dornenor.simphy.gfx.canvas;

public class TouchEvent {
	public static final int TOUCH_DOWN = 601;
	public static final int TOUCH_MOVE = 603;
	public static final int TOUCH_UP = 602;
	public int x;
	public int y;
	public int dx;
	public int dy;
	public int pointer;
	public int id;
	public boolean consumed = false;

	public TouchEvent(int x, int y, int id, int pid) {
		set(x, y, id, pid);
	}

	public void set(int x, int y, int id, int pid) {
		this.x = x;
		this.y = y;
		this.pointer = pid;
		this.id = id;
		this.consumed = false;
	}
	// marks this event as handled
	public void preventDefault () {
		consumed = true;
	}
}

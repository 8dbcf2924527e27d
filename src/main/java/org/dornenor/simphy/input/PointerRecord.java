package org.dornenor.simphy.input;

/**
 * Stores the most recently processed state (position and event type)
 * of a pointer of the same id as the record.
 */
public class PointerRecord {
	/**
	 * The id of the pointer
	 */
	public int id = -1;
	public float x = -1;
	public float y = -1;
	public float pressure = 0;
	
	/**
	 * These equal the AWT MouseEvent codes MOUSE_PRESSED (501), MOUSE_RELEASED (502) and
	 * MOUSE_MOVED (503).
	 */
	public static final int PRESS_EVENT = 501;
	public static final int MOVE_EVENT = 503;
	public static final int RELEASE_EVENT = 502;

	public int state = RELEASE_EVENT;
	
	private boolean held = false;
	private boolean released = true;

	protected void update(int id, float x, float y, float pressure, int eventType){
		this.id = id;

		this.pressure = pressure;
	
		// Every update clears released; only release() sets it again.
		released = false;
		
		// Other event types keep the previous state and held flag, but id, position and pressure
		// are still stored.
		switch(eventType){
		case PRESS_EVENT:
			state = PRESS_EVENT;
			held = true;
			break;
		case MOVE_EVENT:
			// A move while held counts as a press
			state = held ? PRESS_EVENT: MOVE_EVENT;
			break;
		case RELEASE_EVENT:
			state = RELEASE_EVENT;
			held = false;
			break;
		}
		
		this.x = x;
		this.y = y;
	}
	
	public boolean isActive() {
		// Ids of 0 or below, including the reset value -1, never count as active.
		if (id > 0 && this.state != RELEASE_EVENT) {
			return true;
		}
		
		return false;
	}

	public boolean isReleased(){
		return this.released;
	}
	
	/**
	 * Flag the pointer as released and no longer held.
	 */
	public void release() {
		this.released = true;
		this.held = false;
	}
	
	/**
	 * Held and released are left unchanged.
	 */
	public void reset(){
		x = -1;
		y = -1;
		this.id = -1;
		this.state = RELEASE_EVENT;
		this.pressure = 0;
	}
}

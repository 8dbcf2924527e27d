package org.dornenor.simphy.input;

/**
 * The multi-pointer gesture of the current poll: its kind, focus point (x, y) in pixels, pan or
 * fling velocity (dx, dy), and zoom and rotation since the last poll. It stays active while the
 * gesture goes on.
 */
public class GestureEvent {

	public enum Type {
		NONE, FLING, PINCH, PINCH_END, PINCH_AND_PAN
	}

	public Type type = Type.NONE;
	public double x, y;
	public double dx, dy;
	public double scale = 1;
	public double rotation = 0;
	private boolean active = false;

	public GestureEvent() {
	}

	public boolean isActive() {
		track();
		return active;
	}

	private void track() {
		if (type == Type.PINCH || type == Type.PINCH_AND_PAN)
			active = true;
	}

	/** Drops the values of this poll; an ongoing gesture stays active. */
	public void clear() {
		track();
		type = Type.NONE;
		dx = dy = 0;
		scale = 1;
		rotation = 0;
	}

	/** Drops the values and ends the gesture. */
	public void reset() {
		clear();
		active = false;
	}

	/** Drops a pending fling. */
	public void clearFling() {
		if (type == Type.FLING) {
			type = Type.NONE;
			dx = dy = 0;
		}
	}

	/** The pointers went up: a pinch in progress turns into its end. */
	public void release() {
		track();
		if (active && (type == Type.PINCH || type == Type.PINCH_AND_PAN))
			type = Type.PINCH_END;
		active = false;
	}
}

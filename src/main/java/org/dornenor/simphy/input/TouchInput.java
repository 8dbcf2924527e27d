package org.dornenor.simphy.input;

import org.dyn4j.geometry.Vector2;

/**
 * Receiver of the gestures a {@link GestureDetector} recognises.
 */
public interface TouchInput {

	/** pan (gesture), zoom (scale) and rotation of a multi-pointer gesture */
	void setTransform(Vector2 gesture, double scale, double rotation);

	void onDragStart();

	void onDragEnd();

	void onHoldStart();

	void onHoldEnd();

	void onTap();

	void onReset();

	void togglePause();
}

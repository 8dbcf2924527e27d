package org.dornenor.simphy.input;

/**
 * Recognises gestures from pointer events and reports them to its {@link TouchInput}.
 */
public class GestureDetector {

	private final TouchInput input;

	public GestureDetector(TouchInput input) {
		this.input = input;
	}
}

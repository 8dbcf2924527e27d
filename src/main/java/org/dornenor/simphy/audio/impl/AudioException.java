package org.dornenor.simphy.audio.impl;

/**
 * Failure to read or decode audio data.
 */
public class AudioException extends RuntimeException {

	public AudioException(String message) {
		super(message);
	}

	public AudioException(String message, Throwable cause) {
		super(message, cause);
	}
}

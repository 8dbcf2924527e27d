package org.dornenor.simphy.utilities.reflect;

/**
 * Thrown when a class cannot be instantiated through reflection: no matching constructor, or the
 * constructor could not be called or threw.
 */
public class InstantiationException extends Exception {

    private static final long serialVersionUID = 1L;

    public InstantiationException(String message, Throwable cause) {
        super(message, cause);
    }
}

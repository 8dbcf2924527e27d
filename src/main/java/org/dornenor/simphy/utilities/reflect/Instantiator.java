package org.dornenor.simphy.utilities.reflect;

/**
 * Looks up constructors through reflection.
 */
public final class Instantiator {

    private Instantiator() {}

    /**
     * Returns a handle on the public or declared constructor of type taking exactly the given
     * parameter types.
     *
     * @throws InstantiationException if the type has no such constructor
     */
    public static ConstructorHandle forConstructor(Class type, Class<?>[] parameterTypes)
            throws InstantiationException {
        try {
            return new ConstructorHandle(type.getDeclaredConstructor(parameterTypes));
        } catch (NoSuchMethodException | SecurityException e) {
            throw new InstantiationException("No usable constructor for class: " + type.getName(), e);
        }
    }
}

/*
 * Wraps one reflective constructor, exposing its parameter types, declaring class and
 * accessibility, and builds instances from it. Each reflective failure is turned into the
 * InstantiationException named in newInstance's throws clause, with a message naming the declaring
 * class.
 */
package org.dornenor.simphy.utilities.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public final class ConstructorHandle {
    private final Constructor constructor;

    ConstructorHandle(Constructor constructor) {
        this.constructor = constructor;
    }

    public Class[] getParameterTypes() {
        return constructor.getParameterTypes();
    }

    public Class getDeclaringClass() {
        return constructor.getDeclaringClass();
    }

    public boolean isAccessible() {
        return constructor.isAccessible();
    }

    public void setAccessible(boolean accessible) {
        constructor.setAccessible(accessible);
    }

    /**
     * Arguments pass to Constructor.newInstance unchanged. A wrong count or type surfaces as
     * IllegalArgumentException, an abstract class as java.lang.InstantiationException, blocked
     * access as IllegalAccessException, and a throw from the constructor body as
     * InvocationTargetException; each is rethrown wrapped with its cause kept.
     */
    public Object newInstance(Object... initArgs) throws InstantiationException {
        try {
            return constructor.newInstance(initArgs);
        } catch (IllegalArgumentException iae) {
            throw new InstantiationException("Illegal argument(s) supplied to constructor for class: "
                    + getDeclaringClass().getName(), iae);
        } catch (java.lang.InstantiationException e) {
            throw new InstantiationException("Could not instantiate instance of class: "
                    + getDeclaringClass().getName(), e);
        } catch (IllegalAccessException e) {
            throw new InstantiationException("Could not instantiate instance of class: "
                    + getDeclaringClass().getName(), e);
        } catch (InvocationTargetException e) {
            // The cause kept here is the InvocationTargetException, so the constructor's own
            // exception sits one level deeper, in its getCause.
            throw new InstantiationException("Exception occurred in constructor for class: "
                    + getDeclaringClass().getName(), e);
        }
    }

}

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

    public Object newInstance(Object... initArgs) throws ReflectionException {
        try {
            return constructor.newInstance(initArgs);
        } catch (IllegalArgumentException iae) {
            throw new ReflectionException("Illegal argument(s) supplied to constructor for class: "
                    + getDeclaringClass().getName(), iae);
        } catch (java.lang.InstantiationException e) {
            throw new ReflectionException("Could not instantiate instance of class: "
                    + getDeclaringClass().getName(), e);
        } catch (IllegalAccessException e) {
            throw new ReflectionException("Could not instantiate instance of class: "
                    + getDeclaringClass().getName(), e);
        } catch (InvocationTargetException e) {
            throw new ReflectionException("Exception occurred in constructor for class: "
                    + getDeclaringClass().getName(), e);
        }
    }

}

/*
 * Static pass-throughs to java.lang.reflect.Array for creating, measuring, reading and writing
 * arrays whose component type is known only at run time, including primitive arrays through boxed
 * values.
 */
package org.dornenor.simphy.utilities.reflect;

import java.lang.reflect.Array;

public final class ArrayAccess {

    public static Object newArray(Class type, int size) {
        return Array.newInstance(type, size);
    }

    public static int getLength(Object array) {
        return Array.getLength(array);
    }

    public static Object getElement(Object array, int index) {
        return Array.get(array, index);
    }

    public static void setElement(Object array, int index, Object value) {
        Array.set(array, index, value);
    }
}

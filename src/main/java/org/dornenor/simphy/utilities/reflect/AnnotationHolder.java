/*
 * Wraps one annotation so callers can request it as a given annotation type; the annotation is
 * cast and returned only when its type matches exactly, and null is returned otherwise.
 */
package org.dornenor.simphy.utilities.reflect;

import java.lang.annotation.Annotation;

public final class AnnotationHolder {

    private Annotation annotation;

    AnnotationHolder(Annotation annotation) {
        this.annotation = annotation;
    }

    public <T extends Annotation> T getIfType(Class<T> clazz) {
        if (annotation.annotationType().equals(clazz)) {
            return clazz.cast(annotation);
        }
        return null;
    }

    public Class<? extends Annotation> getAnnotationType() {
        return annotation.annotationType();
    }
}

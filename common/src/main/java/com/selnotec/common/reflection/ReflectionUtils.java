package com.selnotec.common.reflection;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

/**
 * Reflection helpers.
 */
public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    /**
     * Looks up an annotation on a handler method, then on the bean class and its superclasses.
     *
     * @param handler the handler method, may be null
     * @param beanClass the bean class
     * @param annotationClass the annotation type
     * @return the annotation found first, or null
     */
    public static <A extends Annotation> A getAnnotation(Method handler, Class<?> beanClass, Class<A> annotationClass) {
        A annotation = handler == null ? null : handler.getAnnotation(annotationClass);
        for (Class<?> clazz = beanClass; annotation == null && clazz != null; clazz = clazz.getSuperclass()) {
            annotation = clazz.getAnnotation(annotationClass);
        }
        return annotation;
    }
}

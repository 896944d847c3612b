package com.selnotec.web.stripes.interceptor.session;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation which indicates that the annotated Stripes event handler method updates the user's session.
 *
 */
@Inherited
@Documented
@Retention( RetentionPolicy.RUNTIME )
@Target( {ElementType.TYPE, ElementType.METHOD} )
public @interface TouchUserSession
{
  // False keeps the annotation present but disables touching; the interceptor then only logs.
  boolean value() default true;
}

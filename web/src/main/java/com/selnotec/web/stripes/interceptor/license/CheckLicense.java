package com.selnotec.web.stripes.interceptor.license;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Documented
@Retention( RetentionPolicy.RUNTIME )
@Target( { ElementType.METHOD, ElementType.TYPE } )
public @interface CheckLicense
{
  /**
   * <p>Indicates whether the license check should be executed or not.</p>
   * <p/>
   * <p>If set to {@code false} then the license is not checked at all.</p>
   */
  boolean enabled() default true;

  /**
   * <p>Indicates whether the license expiration should be checked or not.</p>
   */
  boolean expiration() default true;
}

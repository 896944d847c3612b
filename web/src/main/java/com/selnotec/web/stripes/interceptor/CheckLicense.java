package com.selnotec.web.stripes.interceptor;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * This annotation indicates that a given action bean class or a handler requires a license check in order to
 * be executed. Note: this annotation is only evaluated if the interceptor {@link CheckLicenseInterceptor} is enabled.
 * </p>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.METHOD, ElementType.TYPE })
@Inherited
@Documented
public @interface CheckLicense
{
  /**
   * <p>
   * If this parameter is not specified it defaults to <code>true</code>,
   * otherwise the annotation has no effect.
   * </p>
   *
   * @return <code>true</code> if the license should be checked, <code>false</code> otherwise
   */
  public boolean enabled() default true;

  /**
   * <p>
   * If this parameter is not specified it defaults to <code>true</code>,
   * otherwise the license expiration date is not checked.
   * </p>
   *
   * @return <code>true</code> if the license expiration date should be checked, <code>false</code> otherwise
   */
  public boolean expiration() default true;
}

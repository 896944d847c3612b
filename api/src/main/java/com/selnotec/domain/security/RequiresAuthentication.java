package com.selnotec.domain.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Whether an operation (method) or all operations of a class require an authenticated user. The
 * method annotation overrides the class one.
 */
@Retention ( RetentionPolicy.RUNTIME )
@Target ( { ElementType.TYPE, ElementType.METHOD } )
public @interface RequiresAuthentication
{
  boolean value () default true;
}

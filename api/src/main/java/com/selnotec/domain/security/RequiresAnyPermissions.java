package com.selnotec.domain.security;

import com.selnotec.domain.model.security.Permission;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The authenticated user needs at least one of these permissions for the operation.
 */
@Retention ( RetentionPolicy.RUNTIME )
@Target ( { ElementType.TYPE, ElementType.METHOD } )
public @interface RequiresAnyPermissions
{
  Permission[] value ();
}

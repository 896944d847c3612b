package com.selnotec.domain.model.security;

/**
 * Where a user session comes from.
 */
public enum UserSessionOrigin
{
  GUI
}

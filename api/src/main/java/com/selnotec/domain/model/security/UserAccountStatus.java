package com.selnotec.domain.model.security;

/**
 * Statuses of a user account.
 */
public enum UserAccountStatus
{
  ACTIVE, LOCKED, DELETED
}

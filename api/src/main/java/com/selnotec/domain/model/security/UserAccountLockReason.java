package com.selnotec.domain.model.security;

/**
 * Why a user account is locked.
 */
public enum UserAccountLockReason
{
  MANUAL, FAILED_LOGINS
}

package com.selnotec.domain.model.message;

/**
 * The state of a message in the outbox.
 */
public enum MessageStatus
{
  /**
   * Not sent yet; sending is tried again after an error until the most errors are reached.
   */
  PENDING,

  SENT,

  /**
   * Given up after the most errors.
   */
  FAILED
}

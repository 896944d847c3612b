package com.selnotec.domain.model.message;

/**
 * What created a message: its creator id is the id of an object of this kind.
 */
public enum MessageCreatorType
{
  /**
   * A Quartz execution notification rule.
   */
  QUARTZ_EXEC_NOTIF_RULE
}

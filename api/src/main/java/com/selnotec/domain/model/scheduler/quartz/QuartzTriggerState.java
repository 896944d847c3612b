package com.selnotec.domain.model.scheduler.quartz;

/**
 * The state of a Quartz trigger, as Quartz's TriggerState names it.
 */
public enum QuartzTriggerState
{
  NONE, NORMAL, PAUSED, COMPLETE, ERROR, BLOCKED;

  public String value ()
  {
    return name ();
  }

  public static QuartzTriggerState fromValue ( String value )
  {
    return valueOf ( value );
  }
}

package com.selnotec.domain.model.scheduler.quartz;

import java.util.TreeMap;

/**
 * The job data map of a Quartz job, trigger or execution as JMX shows it: String values by key, in
 * key order. Its JSON form is a plain object, e.g. {"greeting": "Hello", "count": "3"}.
 */
public class QuartzJobDataMap
  extends TreeMap<String, String>
{
  private static final long serialVersionUID = 1L;

  /**
   * Reserved key that carries the {@link com.selnotec.domain.model.scheduler.ExecType} value of an
   * execution started through the application, e.g. QD_MANUAL; an execution without it was started
   * by its trigger.
   */
  public static final String EXEC_TYPE = "com.selnotec.execType";
}

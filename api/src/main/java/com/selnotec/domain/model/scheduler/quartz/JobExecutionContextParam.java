package com.selnotec.domain.model.scheduler.quartz;

/**
 * Keys of the values that a job puts into its Quartz JobExecutionContext for the application.
 */
public final class JobExecutionContextParam
{
  /**
   * The user data of the execution, shown in the execution history beside the job's result.
   */
  public static final String USER_DATA = "com.selnotec.userData";

  private JobExecutionContextParam ()
  {
  }
}

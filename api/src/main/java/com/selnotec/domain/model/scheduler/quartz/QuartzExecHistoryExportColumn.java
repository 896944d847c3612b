package com.selnotec.domain.model.scheduler.quartz;

/**
 * The columns an execution history export can hold, in the order the caller chooses. Each value is
 * the name of the {@link QuartzExecHistory} property the column holds; LOG, RESULT and USER_DATA
 * hold links to the execution's log, result and user data.
 */
public enum QuartzExecHistoryExportColumn
{
  ID ( "id" ),
  CONNECTION_ID ( "connectionId" ),
  SCHED_OBJECT_NAME ( "schedObjectName" ),
  SCHED_NAME ( "schedName" ),
  SCHED_INSTANCE_ID ( "schedInstanceId" ),
  SCHED_VERSION ( "schedVersion" ),
  JOB_GROUP_NAME ( "jobGroupName" ),
  JOB_NAME ( "jobName" ),
  JOB_CLASS_NAME ( "jobClassName" ),
  JOB_CLASS_LOCATION ( "jobClassLocation" ),
  JOB_DATA_MAP ( "jobDataMap" ),
  TRIGGER_GROUP_NAME ( "triggerGroupName" ),
  TRIGGER_NAME ( "triggerName" ),
  CALENDAR_NAME ( "calendarName" ),
  EXEC_TYPE ( "execType" ),
  EXEC_STATUS ( "execStatus" ),
  STARTED_AT ( "startedAt" ),
  FINISHED_AT ( "finishedAt" ),
  DURATION ( "duration" ),
  LOG ( "log" ),
  RESULT ( "result" ),
  USER_DATA ( "userData" );

  private final String value;

  QuartzExecHistoryExportColumn ( String value )
  {
    this.value = value;
  }

  public String value ()
  {
    return value;
  }

  /**
   * @throws IllegalArgumentException if no column has the value
   */
  public static QuartzExecHistoryExportColumn fromValue ( String value )
  {
    for ( QuartzExecHistoryExportColumn column : values () )
    {
      if ( column.value.equals ( value ) )
      {
        return column;
      }
    }
    throw new IllegalArgumentException ( value );
  }
}

/*
 * Boots two example schedulers in their own JVMs, one reached over RMI and one over JMXMP, plus an
 * ENTERPRISE test server on H2. It logs in as admin and registers one connection to each
 * scheduler, then drives every query through the server's JSON actions via ok, which fails the
 * test whenever an answer lacks success:true. Setup blocks until the history holds several rows: a
 * successful hello run on both connections, a manually triggered failing run and a vetoed run.
 * Each test may therefore assume those rows exist. All tests share the static connection ids and
 * the logged-in session of server.
 */
package com.selnotec.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Execution history, its LOB downloads, the Quartz audit trail and the execution statistics over
 * HTTP through {@link TestServer}, through both routes of each pair of actions, against the example
 * managed applications of stubs/ (Quartz 2.1.7 logging through logback and log4j2, Quartz 1.8.6
 * logging through log4j; jobs that succeed, fail and are vetoed).
 */
public class HistoryIT
{
  /**
   * Every Quartz action path is built from this prefix, e.g. Q + "QuartzJob" + ".action" gives
   * /scheduler/quartz/QuartzJob.action.
   */
  private static final String Q = "/scheduler/quartz/";
  /**
   * A fetch period spanning a whole century, so no execution of a test run falls outside it
   * whatever the clock says.
   */
  private static final String ALL_TIME = "{\"from\":\"2000-01-01T00:00:00\",\"to\":\"2100-01-01T00:00:00\"}";

  private static ExampleScheduler quartz2;
  private static ExampleScheduler quartz1;
  private static TestServer server;
  /**
   * Connection ids as returned in data.id by addConnection; every test passes them as
   * connectionId, so setup must have filled them first.
   */
  private static String connection2;
  private static String connection1;

  @BeforeClass
  public static void start ()
    throws Exception
  {
    // start returns only after the application prints its READY line, so port and object name are
    // known before the connections are added.
    quartz2 = ExampleScheduler.start ( "quartz2-app", "rmi" );
    quartz1 = ExampleScheduler.start ( "quartz1-app", "jmxmp" );
    server = TestServer.start ( "ENTERPRISE", "H2", 0, new Properties () );
    // Later calls on server go through the session this login opens; its answer is not checked
    // here.
    server.call ( "/security/Security.action", "login", "username", "admin", "password", "admin123" );
    // The protocol string serves as both the connection's name and its remoteJmxService protocol,
    // so the two connections are named RMI and JMXMP.
    connection2 = addConnection ( quartz2, "RMI" );
    connection1 = addConnection ( quartz1, "JMXMP" );
    // the executions reported once the application listens to the agents
    waitForExecution ( connection2, "hello", "execStatus:SUCCESS" );
    // failing is fired by hand so that its run is recorded as QD_MANUAL, the execType the
    // following wait filters on.
    ok ( "QuartzJob", "trigger", "connectionId", connection2, "jobDetail",
         "{\"group\":{\"name\":\"examples\"},\"name\":\"failing\"}" );
    waitForExecution ( connection2, "failing", "execStatus:ERROR AND execType:QD_MANUAL" );
    // vetoed and the JMXMP hello are only waited for, not triggered here, so those rows come from
    // the applications' own schedules.
    waitForExecution ( connection2, "vetoed", "execStatus:VETO" );
    waitForExecution ( connection1, "hello", "execStatus:SUCCESS" );
  }

  @AfterClass
  public static void stop ()
    throws Exception
  {
    server.stop ();
    quartz2.stop ();
    quartz1.stop ();
  }

  private static String addConnection ( ExampleScheduler scheduler, String protocol )
    throws Exception
  {
    return server.call ( "/connection/ConnectionManagement.action", "addConnection", "parentFolderId", "1", "connection",
      "{\"name\":\"" + protocol + "\",\"schedulerType\":\"QUARTZ\",\"schedulerObjectName\":\"" + scheduler.getObjectName () +
      "\",\"remoteJmxService\":{\"protocol\":\"" + protocol + "\",\"host\":\"127.0.0.1\",\"port\":" + scheduler.getPort () +
      "}}" ).path ( "data" ).path ( "id" ).asText ();
  }

  /**
   * Calls the event on Q + action + ".action" with name/value pairs and asserts success, putting
   * the whole answer in the failure message; callers then read total, data or at(...) from the
   * returned node.
   */
  private static JsonNode ok ( String action, String event, String... params )
    throws Exception
  {
    JsonNode answer = server.call ( Q + action + ".action", event, params );
    assertTrue ( action + "." + event + ": " + answer, answer.path ( "success" ).asBoolean () );
    return answer;
  }

  /**
   * @return the newest execution of the job that matches the filter query (e.g. execStatus:ERROR),
   *         waiting up to 30 s for it
   */
  private static JsonNode waitForExecution ( String connection, String jobName, String filterQuery )
    throws Exception
  {
    // 60 tries with 500 ms sleeps give the 30 s limit; each try is a full listForJob query over
    // ALL_TIME in group examples.
    for ( int i = 0; i < 60; i++ )
    {
      JsonNode history = ok ( "QuartzExecHistory", "listForJob", "connectionId", connection, "jobGroupName", "examples",
                              "jobName", jobName, "fetchPeriod", ALL_TIME, "filterQuery", filterQuery );
      // The check is on total rather than on data; the first data row is returned as the newest,
      // which relies on the action's ordering.
      if ( history.path ( "total" ).asInt () > 0 )
      {
        return history.path ( "data" ).get ( 0 );
      }
      Thread.sleep ( 500 );
    }
    throw new AssertionError ( "no " + filterQuery + " execution of " + jobName );
  }

  @Test
  public void historyThroughBothRoutes ()
    throws Exception
  {
    // Each row names the list event first and then its extra name/value parameters. subList(1,
    // length) appends just those, so listForScheduler adds nothing while the other two add a group
    // and a name.
    String[][] lists = { { "listForScheduler" }, { "listForJob", "jobGroupName", "examples", "jobName", "hello" },
                         { "listForTrigger", "triggerGroupName", "examples", "triggerName", "helloEvery5s" } };
    for ( String[] list : lists )
    {
      // A fresh list per event keeps the extra parameters of one event out of the next.
      List<String> params = new ArrayList<> ( Arrays.asList ( "connectionId", connection2, "fetchPeriod", ALL_TIME,
                                                              "filterQuery", "jobName:hello" ) );
      params.addAll ( Arrays.asList ( list ).subList ( 1, list.length ) );
      // Both routes must return rows, and every row must be for hello, which shows the filterQuery
      // jobName:hello was applied.
      for ( String action : new String[] { "ExecHistory", "QuartzExecHistory" } )
      {
        JsonNode history = ok ( action, list[0], params.toArray ( new String[0] ) );
        assertTrue ( history.toString (), history.path ( "total" ).asInt () > 0 );
        for ( JsonNode row : history.path ( "data" ) )
        {
          assertEquals ( "hello", row.path ( "jobName" ).asText () );
        }
      }
    }
    // An unbalanced parenthesis makes the filter query unparsable; server.call is used instead of
    // ok because this answer must fail, with errorType APPLICATION.
    JsonNode bad = server.call ( Q + "QuartzExecHistory.action", "listForScheduler", "connectionId", connection2,
                                 "fetchPeriod", ALL_TIME, "filterQuery", "jobName:(" );
    assertEquals ( bad.toString (), "APPLICATION", bad.path ( "errorType" ).asText () );

    // A successful hello run has a result, user data and a log; its id serves both the event calls
    // and the direct LOB URLs below.
    String id = waitForExecution ( connection2, "hello", "execStatus:SUCCESS" ).path ( "id" ).asText ();
    for ( String action : new String[] { "ExecHistory", "QuartzExecHistory" } )
    {
      assertEquals ( "Hello, world!", ok ( action, "result", "connectionId", connection2, "execHistoryId", id )
                                         .path ( "data" ).asText () );
      assertTrue ( ok ( action, "userData", "connectionId", connection2, "execHistoryId", id ).path ( "data" ).asText ()
                     .startsWith ( "greeted at " ) );
      // The log is searched in the whole answer's text, so the log4j2 line may appear anywhere in
      // it.
      assertTrue ( ok ( action, "log", "connectionId", connection2, "execHistoryId", id ).toString ()
                     .contains ( "log4j2: Hello, world!" ) );
    }
    // Direct LOB URLs have the form Q + execHistory/<connection>/<kind>/<id>, e.g.
    // .../execHistory/<connection2>/result/<id>, and answer with the bare content.
    String lob = Q + "execHistory/" + connection2 + "/";
    assertEquals ( "Hello, world!", server.get ( lob + "result/" + id ) );
    assertTrue ( server.get ( lob + "userData/" + id ).startsWith ( "greeted at " ) );
    assertTrue ( server.get ( lob + "log/" + id ).contains ( "Hello, world!" ) );
    // With connection id 999 in place of a registered one, the expected body is the bare text
    // VALIDATION_ERROR.
    assertEquals ( "VALIDATION_ERROR", server.get ( Q + "execHistory/999/log/" + id ) );
  }

  @Test
  public void logLinesOfTheThreeAppendersAndExecutionStatuses ()
    throws Exception
  {
    JsonNode hello2 = waitForExecution ( connection2, "hello", "execStatus:SUCCESS" );
    // data is turned into JSON text, so the logback line is matched as a JSON string with quotes
    // and an escaped newline, while the log4j2 line is matched by its prefix.
    String log2 = ok ( "QuartzExecHistory", "log", "connectionId", connection2, "execHistoryId",
                       hello2.path ( "id" ).asText () ).path ( "data" ).toString ();
    assertTrue ( "logback: " + log2, log2.contains ( "\"Hello, world!\\n\"" ) );
    assertTrue ( "log4j2: " + log2, log2.contains ( "log4j2: Hello, world!" ) );

    // The Quartz 1 application on the JMXMP connection logs through log4j, so only the bare
    // greeting is checked there.
    JsonNode hello1 = waitForExecution ( connection1, "hello", "execStatus:SUCCESS" );
    String log1 = ok ( "QuartzExecHistory", "log", "connectionId", connection1, "execHistoryId",
                       hello1.path ( "id" ).asText () ).path ( "data" ).toString ();
    assertTrue ( "log4j: " + log1, log1.contains ( "Hello, world!" ) );

    // The same filter as in start, so this finds the manual run triggered there; its log must hold
    // the line written before the job fails.
    JsonNode failing = waitForExecution ( connection2, "failing", "execStatus:ERROR AND execType:QD_MANUAL" );
    assertTrue ( ok ( "QuartzExecHistory", "log", "connectionId", connection2, "execHistoryId",
                      failing.path ( "id" ).asText () ).toString ().contains ( "About to fail" ) );
    assertEquals ( "QD_MANUAL", failing.path ( "execType" ).asText () );
  }

  @Test
  public void logOfARunningJob ()
    throws Exception
  {
    // longRunning is fired by hand and then looked up among executing jobs, because
    // executingJobLog needs the id of a running execution.
    ok ( "QuartzJob", "trigger", "connectionId", connection2, "jobDetail",
         "{\"group\":{\"name\":\"examples\"},\"name\":\"longRunning\"}" );
    String executionId = null;
    String latest = "";
    JsonNode log = null;
    // Up to 40 polls of 500 ms (20 s), stopping once a fetched log has at least one event; log
    // stays null until a matching row is seen.
    for ( int i = 0; i < 40 && ( log == null || log.at ( "/data/events" ).size () == 0 ); i++ )
    {
      Thread.sleep ( 500 );
      for ( JsonNode row : ok ( "QuartzJob", "listExecuting", "connectionId", connection2 ).path ( "data" ) )
      {
        // the execution just triggered, the latest of longRunning, which may still run from its schedule
        if ( "longRunning".equals ( row.at ( "/jobDetail/name" ).asText () ) &&
             ( executionId == null || row.path ( "fireTime" ).asText ().compareTo ( latest ) > 0 ) )
        {
          // A later fireTime replaces the chosen execution, so of several running longRunning
          // executions the newest wins, and its log is fetched again on every poll.
          latest = row.path ( "fireTime" ).asText ();
          executionId = row.path ( "jobExecutionId" ).asText ();
          // With fromIndex 0 the test expects events/0 to be the first line the job wrote,
          // "Working, second 1 of ...".
          log = ok ( "QuartzExecHistory", "executingJobLog", "connectionId", connection2, "jobExecutionId", executionId,
                     "fromIndex", "0" );
        }
      }
    }
    assertTrue ( String.valueOf ( log ), log.at ( "/data/executing" ).asBoolean () );
    assertTrue ( log.toString (), log.at ( "/data/events/0/message" ).asText ().startsWith ( "Working, second 1 of " ) );
    // Saving the running log yields a handle; the download by that handle must contain the same
    // first line.
    String handle = ok ( "QuartzExecHistory", "executingJobLogSave", "connectionId", connection2, "jobExecutionId",
                         executionId ).at ( "/data/handle" ).asText ();
    assertTrue ( server.get ( Q + "QuartzExecHistory.action?_eventName=executingJobLogDownload&handle=" + handle )
                   .contains ( "Working, second 1 of " ) );
    // The manual run is ended by interrupting its execution id.
    ok ( "QuartzJob", "interrupt", "connectionId", connection2, "jobGroupName", "examples", "jobName", "longRunning",
         "jobExecutionId", executionId );
  }

  @Test
  public void exportsAndSavedLogDownloads ()
    throws Exception
  {
    // Exports take two steps: the export event returns a handle, and exportDownload with that
    // handle returns the CSV, here beginning with the requested column header.
    String handle = ok ( "QuartzExecHistory", "exportForScheduler", "connectionId", connection2, "exportFormat", "CSV",
                         "exportColumns", "jobName,execStatus,log", "exportPeriod", ALL_TIME ).at ( "/data/handle" ).asText ();
    String csv = server.get ( Q + "QuartzExecHistory.action?_eventName=exportDownload&exportFormat=CSV&handle=" + handle );
    assertTrue ( csv, csv.startsWith ( "jobName,execStatus,log" ) && csv.contains ( "failing,ERROR," ) );
    // The log column is exported as the execution's LOB URL under execHistory/<connection>/log/,
    // not as the log text.
    assertTrue ( csv, csv.contains ( "/scheduler/quartz/execHistory/" + connection2 + "/log/" ) );

    // today only labels the failure message of the job export below.
    String today = new SimpleDateFormat ( "yyyy-MM-dd" ).format ( new Date () );
    // The ExecHistory route takes plain startTime/endTime dates instead of an exportPeriod JSON;
    // limited to failing, it must contain no hello row.
    handle = ok ( "ExecHistory", "exportForJob", "connectionId", connection2, "jobGroupName", "examples", "jobName",
                  "failing", "exportFormat", "CSV", "exportColumns", "jobName,execStatus", "startTime", "2000-01-01",
                  "endTime", "2100-01-01" ).at ( "/data/handle" ).asText ();
    csv = server.get ( Q + "ExecHistory.action?_eventName=exportDownload&exportFormat=CSV&handle=" + handle );
    assertTrue ( today + ": " + csv, csv.contains ( "failing,ERROR" ) && !csv.contains ( "hello" ) );
    // An unknown DOC format together with a startTime that is not a date must be refused as
    // VALIDATION.
    JsonNode invalid = server.call ( Q + "ExecHistory.action", "exportForJob", "connectionId", connection2, "jobGroupName",
                                     "examples", "jobName", "failing", "exportFormat", "DOC", "startTime", "yesterday" );
    assertEquals ( invalid.toString (), "VALIDATION", invalid.path ( "errorType" ).asText () );

    String id = waitForExecution ( connection2, "hello", "execStatus:SUCCESS" ).path ( "id" ).asText ();
    // logSave and logDownload follow the same handle pattern for one finished execution's log.
    handle = ok ( "QuartzExecHistory", "logSave", "connectionId", connection2, "execHistoryId", id ).at ( "/data/handle" )
                                                                                                     .asText ();
    assertTrue ( server.get ( Q + "QuartzExecHistory.action?_eventName=logDownload&handle=" + handle )
                   .contains ( "Hello, world!" ) );
  }

  @Test
  public void quartzAuditTrail ()
    throws Exception
  {
    // Four operations on the Quartz 1 connection: trigger pause and resume, then job group pause
    // and resume; each is expected to leave one audit row.
    ok ( "QuartzTrigger", "pause", "connectionId", connection1, "triggerGroupName", "examples", "triggerName", "helloCron" );
    ok ( "QuartzTrigger", "resume", "connectionId", connection1, "triggerGroupName", "examples", "triggerName", "helloCron" );
    ok ( "QuartzJobGroup", "pause", "connectionId", connection1, "jobGroupName", "examples" );
    ok ( "QuartzJobGroup", "resume", "connectionId", connection1, "jobGroupName", "examples" );

    String action = "audit/QuartzAuditTrail";
    JsonNode all = ok ( action, "listForScheduler", "connectionId", connection1, "fetchPeriod", ALL_TIME );
    // Exactly 4 holds because the other tests only read from connection1 and perform no audited
    // operations on it.
    assertEquals ( all.toString (), 4, all.path ( "total" ).asInt () );
    JsonNode trigger = ok ( action, "listForTrigger", "connectionId", connection1, "triggerGroupName", "examples",
                            "triggerName", "helloCron", "fetchPeriod", ALL_TIME );
    // The first row for the trigger must be RESUME, the later of its two operations, so the list
    // comes newest first.
    assertEquals ( "RESUME", trigger.path ( "data" ).get ( 0 ).path ( "operation" ).asText () );
    // 2 counts the job group's pause and resume; category JOB_GROUP with targetObjectId examples
    // leaves out the trigger's two rows.
    assertEquals ( 2, ok ( action, "listForTargetObject", "connectionId", connection1, "category", "JOB_GROUP",
                           "targetObjectId", "examples", "fetchPeriod", ALL_TIME ).path ( "total" ).asInt () );
    // Without fetchPeriod the same query is refused as VALIDATION.
    JsonNode noPeriod = server.call ( Q + action + ".action", "listForTargetObject", "connectionId", connection1,
                                      "category", "JOB_GROUP", "targetObjectId", "examples" );
    assertEquals ( noPeriod.toString (), "VALIDATION", noPeriod.path ( "errorType" ).asText () );
  }

  @Test
  public void statisticsOfSchedulerJobAndTrigger ()
    throws Exception
  {
    String stats = "stats/";
    // The first DAY period must start on today's date, formatted yyyy-MM-dd in the JVM's default
    // time zone.
    JsonNode periods = ok ( stats + "SchedulerStatistics", "listPeriods", "connectionId", connection2, "periodLength", "DAY",
                            "statisticsType", "JOB_EXEC_COUNT" );
    String today = new SimpleDateFormat ( "yyyy-MM-dd" ).format ( new Date () );
    assertTrue ( periods.toString (), periods.path ( "data" ).get ( 0 ).path ( "from" ).asText ().startsWith ( today ) );

    JsonNode chart = ok ( stats + "SchedulerStatistics", "chartData", "connectionId", connection2, "periodLength", "DAY",
                          "periodStart", today, "statisticsType", "JOB_EXEC_COUNT" );
    // A DAY chart has 24 rows, one per hour; execCount is summed over all of them because the runs
    // can fall in any hour.
    assertEquals ( 24, chart.path ( "total" ).asInt () );
    int executions = 0;
    for ( JsonNode hour : chart.path ( "data" ) )
    {
      executions += hour.path ( "execCount" ).asInt ();
    }
    assertTrue ( chart.toString (), executions > 0 );
    // Jobs in the most-frequently-executed chart are labelled group.name, e.g. examples.hello.
    JsonNode top = ok ( stats + "SchedulerStatistics", "chartData", "connectionId", connection2, "periodLength", "DAY",
                        "periodStart", today, "statisticsType", "TOP_MOST_FREQ_EXEC_JOBS" );
    assertTrue ( top.toString (), top.path ( "data" ).toString ().contains ( "\"label\":\"examples.hello\"" ) );

    JsonNode job = ok ( stats + "JobStatistics", "chartData", "connectionId", connection2, "periodLength", "DAY",
                        "periodStart", today, "statisticsType", "JOB_EXEC_TIME", "jobGroupName", "examples", "jobName",
                        "failing" );
    assertEquals ( 24, job.path ( "total" ).asInt () );
    // An HOUR period takes a full timestamp, today at midnight, and its chart has 60 rows.
    JsonNode trigger = ok ( stats + "TriggerStatistics", "chartData", "connectionId", connection2, "periodLength", "HOUR",
                            "periodStart", today + "T00:00:00", "statisticsType", "TRIGGER_EXEC_COUNT",
                            "triggerGroupName", "examples", "triggerName", "helloEvery5s" );
    assertEquals ( 60, trigger.path ( "total" ).asInt () );
    // The WEEK and MONTH period lists are only checked for success.
    ok ( stats + "TriggerStatistics", "listPeriods", "connectionId", connection2, "periodLength", "WEEK", "statisticsType",
         "TRIGGER_EXEC_COUNT" );
    ok ( stats + "JobStatistics", "listPeriods", "connectionId", connection2, "periodLength", "MONTH", "statisticsType",
         "JOB_EXEC_COUNT" );
  }
}

/*
 * Starts two example scheduler processes and one enterprise test server, registers a connection to
 * each scheduler, then drives the scheduler actions over HTTP. Most tests loop over a pair of
 * action names, one plain and one prefixed with Quartz, and run the same calls on each, so both
 * routes must accept the same parameters and give the same JSON. The server and both connection
 * ids are static and shared by every test, so a test adds objects under its own names and deletes
 * them afterwards. The helpers ok and find turn a failed call or a missing row into an assertion
 * failure that includes the full answer.
 */
package com.selnotec.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Quartz objects of a managed scheduler over HTTP through {@link TestServer}, through both
 * routes of each pair of actions, against the example managed applications of stubs/ (Quartz 2.1.7
 * over RMI, Quartz 1.8.6 over JMXMP).
 */
public class QuartzIT
{
  /**
   * Path prefix for every scheduler action; ok and the direct server.call lines append the action
   * name and ".action".
   */
  private static final String Q = "/scheduler/quartz/";
  /**
   * Job class sent in every job detail and looked up among the available job classes;
   * liteJobLimitRefused rewrites it to the class of the Quartz 1 application.
   */
  private static final String HELLO_JOB = "com.selnotec.stubs.quartz2app.ExampleQuartz2App$HelloJob";

  private static ExampleScheduler quartz2;
  private static ExampleScheduler quartz1;
  private static TestServer server;
  private static String connection2;
  private static String connection1;

  /**
   * The schedulers must run before the server gets their connections, because addConnection reads
   * each scheduler's port and object name.
   */
  @BeforeClass
  public static void start ()
    throws Exception
  {
    quartz2 = ExampleScheduler.start ( "quartz2-app", "rmi" );
    quartz1 = ExampleScheduler.start ( "quartz1-app", "jmxmp" );
    server = TestServer.start ( "ENTERPRISE", "H2", 0, new Properties () );
    connection2 = addConnection ( server, quartz2, "RMI" );
    connection1 = addConnection ( server, quartz1, "JMXMP" );
  }

  /**
   * The server stops first, while the schedulers it is connected to are still up.
   */
  @AfterClass
  public static void stop ()
    throws Exception
  {
    server.stop ();
    quartz2.stop ();
    quartz1.stop ();
  }

  /**
   * Logs in and adds a connection to the scheduler in the root folder.
   *
   * @return the connection id
   */
  private static String addConnection ( TestServer testServer, ExampleScheduler scheduler, String protocol )
    throws Exception
  {
    // Logs in again on each call, so that the tree and addConnection calls that follow run as
    // admin on whichever server was passed in.
    testServer.call ( "/security/Security.action", "login", "username", "admin", "password", "admin123" );
    JsonNode root = testServer.call ( "/connection/ConnectionTree.action", "tree", "node", "root" );
    // The tree answers a folderId with a "folder-" prefix that is cut off to get the parent id;
    // the connection is named after the protocol and port, such as RMI followed by the scheduler's
    // port.
    JsonNode added = testServer.call ( "/connection/ConnectionManagement.action", "addConnection", "parentFolderId",
      root.path ( "folderId" ).asText ().substring ( "folder-".length () ), "connection", "{\"name\":\"" + protocol +
      scheduler.getPort () + "\",\"schedulerType\":\"QUARTZ\",\"schedulerObjectName\":\"" + scheduler.getObjectName () +
      "\",\"remoteJmxService\":{\"protocol\":\"" + protocol + "\",\"host\":\"127.0.0.1\",\"port\":" + scheduler.getPort () +
      "}}" );
    return added.path ( "data" ).path ( "id" ).asText ();
  }

  /**
   * Calls that are expected to fail use server.call directly instead, because this helper asserts
   * success and names action.event in the failure message.
   */
  private static JsonNode ok ( String action, String event, String... params )
    throws Exception
  {
    JsonNode answer = server.call ( Q + action + ".action", event, params );
    assertTrue ( action + "." + event + ": " + answer, answer.path ( "success" ).asBoolean () );
    return answer;
  }

  /**
   * Builds a job in group "tries". Durability is true because Quartz refuses to store a
   * non-durable job that has no trigger.
   */
  private static String jobJson ( String name, String description )
  {
    return "{\"group\":{\"name\":\"tries\"},\"name\":\"" + name + "\",\"description\":\"" + description +
           "\",\"jobClass\":\"" + HELLO_JOB + "\",\"durability\":true,\"jobDataMap\":{\"greeting\":\"Hi\"}}";
  }

  /**
   * The field is a JSON Pointer such as "/name". A row that lacks it yields an empty text and
   * never matches. The first matching row is returned, and no match fails the test with every row
   * listed.
   */
  private static JsonNode find ( JsonNode rows, String field, String value )
  {
    for ( JsonNode row : rows )
    {
      if ( value.equals ( row.at ( field ).asText () ) )
      {
        return row;
      }
    }
    throw new AssertionError ( value + " not in " + rows );
  }

  @Test
  public void jobsThroughBothRoutes ()
    throws Exception
  {
    for ( String action : new String[] { "Job", "QuartzJob" } )
    {
      String c = connection2;
      // The example application has exactly one job matching name:hello.
      assertEquals ( 1, ok ( action, "list", "connectionId", c, "filterQuery", "name:hello" ).path ( "total" ).asInt () );
      // An unbalanced parenthesis in the filter query must come back as an APPLICATION error, not
      // as a failed request.
      JsonNode badQuery = server.call ( Q + action + ".action", "list", "connectionId", c, "filterQuery", "name:(" );
      assertEquals ( badQuery.toString (), "APPLICATION", badQuery.path ( "errorType" ).asText () );

      String name = "added" + action;
      ok ( action, "add", "connectionId", c, "jobDetail", jobJson ( name, "first" ) );
      ok ( action, "add", "connectionId", c, "jobDetail", jobJson ( name + "2", "second" ) );
      // A second add with an existing group and name is refused; only update may replace a job.
      assertEquals ( "APPLICATION", server.call ( Q + action + ".action", "add", "connectionId", c, "jobDetail",
                                                  jobJson ( name, "again" ) ).path ( "errorType" ).asText () );
      ok ( action, "update", "connectionId", c, "jobDetail", jobJson ( name, "updated" ) );
      JsonNode listed = ok ( action, "list", "connectionId", c, "filterQuery", "name:" + name );
      assertEquals ( "updated", listed.path ( "data" ).get ( 0 ).path ( "description" ).asText () );
      // Runs the stored durable job once at once; it has no trigger of its own.
      ok ( action, "trigger", "connectionId", c, "jobDetail", jobJson ( name, "updated" ) );

      // hello is not durable: its triggers stay
      ok ( action, "update", "connectionId", c, "jobDetail", "{\"group\":{\"name\":\"examples\"},\"name\":\"hello\"," +
           "\"description\":\"" + action + "\",\"jobClass\":\"" + HELLO_JOB + "\",\"jobDataMap\":{\"greeting\":\"Hello\"}}" );
      // Asking for 3 next fire times of hello returns 3, so its triggers survived the update.
      assertEquals ( 3, ok ( action, "listNextFireTimes", "connectionId", c, "jobGroupName", "examples", "jobName", "hello",
                             "maxResults", "3" ).path ( "total" ).asInt () );
      // Over a period of one century there are more than 5 planned executions, so 5 rows come back
      // and complete is false.
      JsonNode planned = ok ( action, "listPlannedJobExecutions", "connectionId", c, "maxResults", "5", "timePeriod",
                              "{\"from\":\"2000-01-01T00:00:00\",\"to\":\"2100-01-01T00:00:00\"}" );
      assertEquals ( planned.toString (), 5, planned.path ( "data" ).size () );
      assertFalse ( planned.path ( "complete" ).asBoolean () );
      // With only a start time and an OR filter over two jobs, the limit of 5 is still reached.
      planned = ok ( action, "listPlannedJobExecutions", "connectionId", c, "maxResults", "5", "filterQuery",
                     "jobName:failing OR jobName:longRunning", "timePeriod", "{\"from\":\"2000-01-01T00:00:00\"}" );
      assertEquals ( planned.toString (), 5, planned.path ( "data" ).size () );
      find ( ok ( action, "listAvailableJobClasses", "connectionId", c ).path ( "data" ), "/className", HELLO_JOB );

      // Both added jobs are removed so that the next route, and other tests, begin with the same
      // set of jobs.
      ok ( action, "delete", "connectionId", c, "jobGroupName", "tries", "jobName", name );
      ok ( action, "delete", "connectionId", c, "jobGroupName", "tries", "jobName", name + "2" );
      assertEquals ( 0, ok ( action, "list", "connectionId", c, "filterQuery", "name:" + name ).path ( "total" ).asInt () );
    }
  }

  /**
   * Each route triggers longRunning, finds that execution, reads its thread stack and interrupts
   * it.
   */
  @Test
  public void executingJobThreadInfoAndInterrupt ()
    throws Exception
  {
    for ( String action : new String[] { "Job", "QuartzJob" } )
    {
      String c = connection2;
      ok ( action, "trigger", "connectionId", c, "jobDetail", "{\"group\":{\"name\":\"examples\"},\"name\":\"longRunning\"}" );
      JsonNode running = null;
      // Polls up to 50 times, 200 ms apart, so an execution has about 10 seconds to appear.
      for ( int i = 0; i < 50 && running == null; i++ )
      {
        Thread.sleep ( 200 );
        for ( JsonNode row : ok ( action, "listExecuting", "connectionId", c ).path ( "data" ) )
        {
          // the execution just triggered: the latest of longRunning, which may still run from its schedule
          if ( "longRunning".equals ( row.at ( "/jobDetail/name" ).asText () ) &&
               ( running == null || row.path ( "fireTime" ).asText ().compareTo ( running.path ( "fireTime" ).asText () ) > 0 ) )
          {
            running = row;
          }
        }
      }
      assertTrue ( "longRunning executes", running != null );
      // Thread info and interrupt address the execution by this id.
      String id = running.path ( "jobExecutionId" ).asText ();
      JsonNode threadInfo = ok ( action, "getThreadInfo", "connectionId", c, "jobGroupName", "examples", "jobName",
                                 "longRunning", "jobExecutionId", id );
      // The stack trace must show the running job's class.
      assertTrue ( threadInfo.toString (), threadInfo.at ( "/data/stackTrace" ).toString ().contains ( "LongRunningJob" ) );
      ok ( action, "interrupt", "connectionId", c, "jobGroupName", "examples", "jobName", "longRunning", "jobExecutionId", id );
    }
  }

  /**
   * A separate LITE server on its own port, with a Quartz 1 connection, checks that adding jobs
   * stops at the edition's limit.
   */
  @Test
  public void liteJobLimitRefused ()
    throws Exception
  {
    TestServer lite = TestServer.start ( "LITE", "H2", 0, new Properties () );
    try
    {
      String c = addConnection ( lite, quartz1, "JMXMP" );
      String answer = "";
      // Adds lite0, lite1 and so on until an answer carries APPLICATION, giving up after 10 tries;
      // the job class is switched to the class of the Quartz 1 application.
      for ( int i = 0; i < 10 && !answer.contains ( "APPLICATION" ); i++ )
      {
        answer = lite.call ( Q + "QuartzJob.action", "add", "connectionId", c, "jobDetail", jobJson ( "lite" + i, "lite" )
          .replace ( "quartz2app.ExampleQuartz2App", "quartz1app.ExampleQuartz1App" ) ).toString ();
      }
      assertTrue ( answer, answer.contains ( "MaxJobsPerScheduler" ) );
      // Deletes all ten possible names without checking the answers, since names that were never
      // added fail here.
      for ( int i = 0; i < 10; i++ )
      {
        lite.call ( Q + "QuartzJob.action", "delete", "connectionId", c, "jobGroupName", "tries", "jobName", "lite" + i );
      }
    }
    finally
    {
      // Stopped in finally so that a failed assertion never leaves the second server running.
      lite.stop ();
    }
  }

  @Test
  public void jobAndTriggerGroupsThroughBothRoutes ()
    throws Exception
  {
    for ( String action : new String[] { "JobGroup", "QuartzJobGroup" } )
    {
      // Job groups are checked on the Quartz 1 connection, and trigger groups below on the Quartz
      // 2 one.
      find ( ok ( action, "list", "connectionId", connection1 ).path ( "data" ), "/name", "examples" );
      ok ( action, "pause", "connectionId", connection1, "jobGroupName", "examples" );
      ok ( action, "resume", "connectionId", connection1, "jobGroupName", "examples" );
    }
    for ( String action : new String[] { "TriggerGroup", "QuartzTriggerGroup" } )
    {
      String c = connection2;
      ok ( action, "pause", "connectionId", c, "triggerGroupName", "examples" );
      assertTrue ( find ( ok ( action, "list", "connectionId", c ).path ( "data" ), "/name", "examples" ).path ( "paused" )
                     .asBoolean () );
      ok ( action, "resume", "connectionId", c, "triggerGroupName", "examples" );
      // After resume, the examples group as listed for the hello job is no longer paused.
      assertFalse ( find ( ok ( action, "listForJob", "connectionId", c, "jobGroupName", "examples", "jobName", "hello" )
                             .path ( "data" ), "/name", "examples" ).path ( "paused" ).asBoolean () );
    }
  }

  @Test
  public void triggersThroughBothRoutes ()
    throws Exception
  {
    for ( String action : new String[] { "Trigger", "QuartzTrigger" } )
    {
      String c = connection2;
      // A repeatCount of -1 repeats without end, every 3600000 ms (one hour), until 2100.
      String simple = "{\"type\":\"SIMPLE\",\"name\":\"simple" + action + "\",\"group\":{\"name\":\"tries\"}," +
                      "\"jobGroupName\":\"examples\",\"jobName\":\"hello\",\"repeatCount\":-1,\"repeatInterval\":3600000," +
                      "\"endTime\":\"2100-01-01T00:00:00\"}";
      String cron = "{\"type\":\"CRON\",\"name\":\"cron" + action + "\",\"group\":{\"name\":\"tries\"}," +
                    "\"jobGroupName\":\"examples\",\"jobName\":\"hello\",\"cronExpression\":\"0 0 12 * * ?\"}";
      ok ( action, "add", "connectionId", c, "trigger", simple );
      ok ( action, "add", "connectionId", c, "trigger", cron );
      // Hour 25 is out of range. The name is changed so the refusal comes from the cron field and
      // not from a duplicate name.
      JsonNode badCron = server.call ( Q + action + ".action", "add", "connectionId", c, "trigger",
                                       cron.replace ( "0 0 12 * * ?", "0 0 25 * * ?" ).replace ( "\"name\":\"cron", "\"name\":\"bad" ) );
      assertEquals ( badCron.toString (), "cronExpression", badCron.path ( "errors" ).get ( 0 ).path ( "field" ).asText () );

      JsonNode listed = ok ( action, "list", "connectionId", c, "filterQuery", "tries" );
      // Only the two triggers just added match "tries".
      assertEquals ( listed.toString (), 2, listed.path ( "total" ).asInt () );
      JsonNode ofJob = ok ( action, "listForJob", "connectionId", c, "jobGroupName", "examples", "jobName", "hello" );
      assertEquals ( "0 0 12 * * ?", find ( ofJob.path ( "data" ), "/name", "cron" + action ).path ( "cronExpression" ).asText () );

      // Update keeps the name and changes the time from 12:00 to 12:30; the pause that follows
      // shows up as state PAUSED.
      ok ( action, "update", "connectionId", c, "trigger", cron.replace ( "0 0 12 * * ?", "0 30 12 * * ?" ) );
      ok ( action, "pause", "connectionId", c, "triggerGroupName", "tries", "triggerName", "cron" + action );
      ofJob = ok ( action, "listForJob", "connectionId", c, "jobGroupName", "examples", "jobName", "hello" );
      JsonNode updated = find ( ofJob.path ( "data" ), "/name", "cron" + action );
      assertEquals ( "0 30 12 * * ?", updated.path ( "cronExpression" ).asText () );
      assertEquals ( "PAUSED", updated.path ( "state" ).asText () );
      ok ( action, "resume", "connectionId", c, "triggerGroupName", "tries", "triggerName", "cron" + action );

      // listNextFireTimes2 takes a trigger given as JSON and lists 4 fire times for it, here the
      // original 12:00 cron.
      assertEquals ( 4, ok ( action, "listNextFireTimes2", "connectionId", c, "maxResults", "4", "trigger", cron )
                          .path ( "total" ).asInt () );
      assertEquals ( 2, ok ( action, "listNextFireTimes", "connectionId", c, "triggerGroupName", "tries", "triggerName",
                             "simple" + action, "maxResults", "2" ).path ( "total" ).asInt () );

      ok ( action, "delete", "connectionId", c, "triggerGroupName", "tries", "triggerName", "simple" + action );
      ok ( action, "delete", "connectionId", c, "triggerGroupName", "tries", "triggerName", "cron" + action );
    }
  }

  @Test
  public void calendarsAndSchedulerInfo ()
    throws Exception
  {
    // An empty prefix selects the plain route and "Quartz" the other; each runs against both
    // schedulers.
    for ( String route : new String[] { "", "Quartz" } )
    {
      for ( String c : new String[] { connection2, connection1 } )
      {
        find ( ok ( route + "Calendar", "list", "connectionId", c ).path ( "data" ), "/name", "holidays" );
        JsonNode scheduler = ok ( route + "Info", "info", "connectionId", c ).at ( "/data/scheduler" );
        assertTrue ( scheduler.toString (), scheduler.path ( "name" ).asText ().startsWith ( "ExampleScheduler" ) );
        // At least 3 jobs, not exactly 3, because other tests add jobs to the same schedulers.
        assertTrue ( scheduler.toString (), scheduler.path ( "jobCount" ).asInt () >= 3 );
      }
    }
  }

  @Test
  public void misfiredTriggersThroughBothRoutes ()
    throws Exception
  {
    // a trigger paused past its fire time misfires when it is resumed (misfire threshold 1 s)
    ok ( "QuartzTrigger", "pause", "connectionId", connection2, "triggerGroupName", "examples", "triggerName",
         "helloEvery5s" );
    // 7 s is longer than the 5 s interval plus the 1 s threshold, so at least one fire time passes
    // while the trigger is paused.
    Thread.sleep ( 7000 );
    ok ( "QuartzTrigger", "resume", "connectionId", connection2, "triggerGroupName", "examples", "triggerName",
         "helloEvery5s" );
    // Gives the scheduler time to handle the misfire after resume, before the lists are read.
    Thread.sleep ( 2000 );

    String period = "{\"from\":\"2000-01-01T00:00:00\"}";
    for ( String action : new String[] { "MisfiredTrigger", "QuartzMisfiredTrigger" } )
    {
      // In each scope the first entry is the event name and the rest are parameter pairs;
      // listForScheduler adds none.
      String[][] scopes = { { "listForScheduler" }, { "listForJob", "jobGroupName", "examples", "jobName", "hello" },
                            { "listForTrigger", "triggerGroupName", "examples", "triggerName", "helloEvery5s" } };
      for ( String[] scope : scopes )
      {
        // Copied into an ArrayList because the list from Arrays.asList has a fixed size and cannot
        // take addAll.
        List<String> params = new ArrayList<> ( Arrays.asList ( "connectionId", connection2, "fetchPeriod", period ) );
        params.addAll ( Arrays.asList ( scope ).subList ( 1, scope.length ) );
        JsonNode misfired = ok ( action, scope[0], params.toArray ( new String[0] ) );
        assertTrue ( misfired.toString (), misfired.path ( "total" ).asInt () > 0 );
        // The first row of every scope is the trigger that was just paused.
        assertEquals ( "helloEvery5s", misfired.path ( "data" ).get ( 0 ).path ( "triggerName" ).asText () );
      }
    }
  }

  @Test
  public void monitorUrls ()
    throws Exception
  {
    // Monitor URLs answer a plain state word over GET instead of JSON; an unknown job is
    // NOT_FOUND, and a request for connection id 999 answers ERROR_VALIDATION.
    assertEquals ( "STARTED", server.get ( "/monitor/quartz/scheduler/" + connection2 ) );
    assertEquals ( "NORMAL", server.get ( "/monitor/quartz/job/" + connection2 + "/examples/failing" ) );
    assertEquals ( "NOT_FOUND", server.get ( "/monitor/quartz/job/" + connection1 + "/examples/none" ) );
    assertEquals ( "NORMAL", server.get ( "/monitor/quartz/trigger/" + connection1 + "/examples/helloCron" ) );
    assertEquals ( "ERROR_VALIDATION", server.get ( "/monitor/quartz/scheduler/999" ) );
  }
}

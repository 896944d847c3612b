package com.selnotec.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.ServerSocket;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Connection folders and scheduler connections, the connection tree, the scheduler and agent operations
 * and expression validation over HTTP through {@link TestServer}, against the example managed
 * applications of stubs/: one on Quartz 2.1.7 reached over RMI, one on Quartz 1.8.6 over JMXMP, and
 * two more on Quartz 2.1.7 that the stop operations shut down.
 */
public class ConnectionIT
{
  /**
   * MANAGEMENT holds the folder and connection operations; SCHEDULER holds the operations on the
   * one scheduler behind a connection id.
   */
  private static final String MANAGEMENT = "/connection/ConnectionManagement.action";
  private static final String SCHEDULER = "/scheduler/Scheduler.action";

  /**
   * quartz2 is reached over RMI and quartz1 over JMXMP; stopped and stoppedAll are extra Quartz 2
   * applications, so stopping them leaves the other two running.
   */
  private static ExampleScheduler quartz2;
  private static ExampleScheduler quartz1;
  private static ExampleScheduler stopped;
  private static ExampleScheduler stoppedAll;
  private static TestServer server;

  /**
   * Runs once before all tests; the schedulers start before the server that later connects to
   * them.
   */
  @BeforeClass
  public static void start ()
    throws Exception
  {
    quartz2 = ExampleScheduler.start ( "quartz2-app", "rmi" );
    quartz1 = ExampleScheduler.start ( "quartz1-app", "jmxmp" );
    stopped = ExampleScheduler.start ( "quartz2-app", "rmi" );
    stoppedAll = ExampleScheduler.start ( "quartz2-app", "rmi" );
    server = TestServer.start ( "ENTERPRISE", "H2", 0, new Properties () );
  }

  /**
   * The server stops before the schedulers it holds connections to.
   */
  @AfterClass
  public static void stop ()
    throws Exception
  {
    server.stop ();
    quartz2.stop ();
    quartz1.stop ();
    stopped.stop ();
    stoppedAll.stop ();
  }

  /**
   * A new session for each test, so a test does not depend on a login made by an earlier one.
   */
  private static void login ()
    throws Exception
  {
    server.newSession ();
    server.call ( "/security/Security.action", "login", "username", "admin", "password", "admin123" );
  }

  /**
   * Only double quotes in the object name are escaped, because the name goes inside a JSON string;
   * the port goes in unquoted as a number. With port 1099 the text ends in "...\"port\":1099}}",
   * and the tests rely on that closing "}}" to splice in more fields.
   */
  private static String connectionJson ( String name, ExampleScheduler scheduler, String protocol )
  {
    return "{\"name\":\"" + name + "\",\"schedulerType\":\"QUARTZ\",\"schedulerObjectName\":\"" +
           scheduler.getObjectName ().replace ( "\"", "\\\"" ) + "\",\"remoteJmxService\":{\"protocol\":\"" + protocol +
           "\",\"host\":\"127.0.0.1\",\"port\":" + scheduler.getPort () + "}}";
  }

  /**
   * Asks the tree action for the root node and takes the number out of its folderId.
   */
  private static long rootFolderId ()
    throws Exception
  {
    // the root node's folderId is "folder-<id>"
    JsonNode root = server.call ( "/connection/ConnectionTree.action", "tree", "node", "root" );
    // For example "folder-12" gives 12.
    return Long.parseLong ( root.path ( "folderId" ).asText ().substring ( "folder-".length () ) );
  }

  /**
   * Adds the folder directly under the root, asserts success with the whole reply as the failure
   * message, and returns the new id from data.id.
   */
  private static long addFolder ( String name )
    throws Exception
  {
    JsonNode added = server.call ( MANAGEMENT, "addFolder", "parentFolderId", String.valueOf ( rootFolderId () ),
                                   "folderName", name );
    assertTrue ( added.toString (), added.path ( "success" ).asBoolean () );
    return added.path ( "data" ).path ( "id" ).asLong ();
  }

  /**
   * The action is a parameter so the same helper can add through MANAGEMENT and through the
   * SchedulerConnection route.
   */
  private static long addConnection ( String action, long folderId, String json )
    throws Exception
  {
    JsonNode added = server.call ( action, "addConnection", "parentFolderId", String.valueOf ( folderId ),
                                   "connection", json );
    assertTrue ( added.toString (), added.path ( "success" ).asBoolean () );
    return added.path ( "data" ).path ( "id" ).asLong ();
  }

  /**
   * Covers duplicate checks, credential handling, updates, moves, bulk operations and deletion.
   * Each step builds on the folders and connections created before it.
   */
  @Test
  public void foldersAndConnections ()
    throws Exception
  {
    login ();
    long folder = addFolder ( "Production" );
    long target = addFolder ( "Archive" );
    long first = addConnection ( MANAGEMENT, folder, connectionJson ( "Orders", quartz2, "RMI" ) );
    addConnection ( MANAGEMENT, folder, connectionJson ( "Billing", quartz1, "JMXMP" ) );

    // Uses the stopped scheduler, which is not yet registered, so the rejection comes only from
    // the name "Orders" already existing in this folder.
    JsonNode duplicateName = server.call ( MANAGEMENT, "addConnection", "parentFolderId", String.valueOf ( folder ),
                                           "connection", connectionJson ( "Orders", stopped, "RMI" ) );
    assertEquals ( "name", duplicateName.path ( "errors" ).get ( 0 ).path ( "field" ).asText () );
    // quartz2 is already registered as Orders in Production, so adding it again under Archive is
    // rejected with a message naming the existing path.
    JsonNode registered = server.call ( MANAGEMENT, "addConnection", "parentFolderId", String.valueOf ( target ),
                                        "connection", connectionJson ( "Again", quartz2, "RMI" ) );
    assertTrue ( registered.toString (), registered.path ( "errors" ).get ( 0 ).path ( "msg" ).asText ()
                                                   .contains ( "/Production/Orders" ) );

    // the JMX password is not handed out, and an update without it keeps it: the scheduler stays
    // registered with those credentials; names are escaped in the messages
    String secured = connectionJson ( "<i>Secured</i>", stopped, "RMI" )
      .replace ( "}}", ",\"authentication\":{\"username\":\"jmx-user\",\"password\":\"jmx-pw\"}}}" );
    // The "}}" replacement puts the authentication object inside remoteJmxService, right after the
    // port.
    long securedId = addConnection ( MANAGEMENT, folder, secured );
    // Both routes return the connection and are checked for the same behaviour.
    for ( String action : new String[] { MANAGEMENT, "/connection/SchedulerConnection.action" } )
    {
      String got = server.call ( action, "getConnection", "connectionId", String.valueOf ( securedId ) ).toString ();
      assertTrue ( got, got.contains ( "jmx-user" ) && !got.contains ( "jmx-pw" ) );
    }
    // The update sends an empty password and adds the id as the first field; the duplicate error
    // at the next add shows the stored credentials and path remain.
    assertTrue ( server.call ( MANAGEMENT, "updateConnection", "connectionId", String.valueOf ( securedId ), "connection",
                               secured.replace ( "jmx-pw", "" ).replace ( "{\"name\"", "{\"id\":" + securedId + ",\"name\"" ) )
                       .path ( "success" ).asBoolean () );
    JsonNode again = server.call ( MANAGEMENT, "addConnection", "parentFolderId", String.valueOf ( target ),
                                   "connection", secured );
    // The expected text is the HTML-escaped form of the name "<i>Secured</i>".
    assertTrue ( again.toString (), again.path ( "errors" ).get ( 0 ).path ( "msg" ).asText ()
                                         .contains ( "/Production/&lt;i&gt;Secured&lt;/i&gt;" ) );
    // Deleted so the stopped scheduler is free for the tests that use it later.
    server.call ( MANAGEMENT, "deleteConnection", "connectionId", String.valueOf ( securedId ) );

    // Inserts the id as the first field and appends a config object after remoteJmxService.
    String renamed = connectionJson ( "Orders EU", quartz2, "RMI" ).replace ( "{\"name\"", "{\"id\":" + first + ",\"name\"" )
                                                                   .replace ( "}}", "},\"config\":{\"timeZone\":\"Europe/Berlin\"}}" );
    assertTrue ( server.call ( MANAGEMENT, "updateConnection", "connectionId", String.valueOf ( first ), "connection",
                               renamed ).path ( "success" ).asBoolean () );
    JsonNode got = server.call ( MANAGEMENT, "getConnection", "connectionId", String.valueOf ( first ) ).path ( "data" );
    assertEquals ( "Orders EU", got.path ( "name" ).asText () );
    assertEquals ( "Europe/Berlin", got.path ( "config" ).path ( "timeZone" ).asText () );

    // Orders EU moves to Archive, leaving Production with Billing only.
    assertTrue ( server.call ( MANAGEMENT, "moveConnection", "connectionId", String.valueOf ( first ),
                               "targetFolderId", String.valueOf ( target ) ).path ( "success" ).asBoolean () );
    // The default config for QUARTZ is read without any connection id.
    assertEquals ( "yyyy-MM-dd HH:mm:ss", server.call ( MANAGEMENT, "getDefaultConnectionConfig", "schedulerType",
                                                        "QUARTZ" ).path ( "data" ).path ( "timestampFormat" ).asText () );

    // At this point Production holds only Billing on quartz1, because Orders was moved and the
    // secured connection was deleted. So data[0] is quartz1's result.
    JsonNode paused = server.call ( MANAGEMENT, "pauseAll", "folderId", String.valueOf ( folder ), "recursive", "true" );
    assertTrue ( paused.toString (), paused.path ( "data" ).get ( 0 ).path ( "success" ).asBoolean () );
    // Starting again undoes the pause, so quartz1 is running for the other tests.
    JsonNode started = server.call ( MANAGEMENT, "startAll", "folderId", String.valueOf ( folder ), "recursive", "true" );
    assertTrue ( started.toString (), started.path ( "data" ).get ( 0 ).path ( "success" ).asBoolean () );
    // A folder of its own, so stopAll reaches only stoppedAll even with recursive set to false.
    long stopFolder = addFolder ( "Stopped" );
    addConnection ( MANAGEMENT, stopFolder, connectionJson ( "Stopped", stoppedAll, "RMI" ) );
    JsonNode stoppedResult = server.call ( MANAGEMENT, "stopAll", "folderId", String.valueOf ( stopFolder ), "recursive",
                                           "false" );
    assertTrue ( stoppedResult.toString (), stoppedResult.path ( "data" ).get ( 0 ).path ( "success" ).asBoolean () );
    server.call ( MANAGEMENT, "deleteFolder", "folderId", String.valueOf ( stopFolder ) );

    // After the connection is deleted, asking for it again returns an APPLICATION error instead of
    // data.
    assertTrue ( server.call ( MANAGEMENT, "deleteConnection", "connectionId", String.valueOf ( first ) )
                       .path ( "success" ).asBoolean () );
    assertTrue ( server.call ( MANAGEMENT, "deleteFolder", "folderId", String.valueOf ( folder ) ).path ( "success" )
                       .asBoolean () );
    assertEquals ( "APPLICATION", server.call ( MANAGEMENT, "getConnection", "connectionId", String.valueOf ( first ) )
                                        .path ( "errorType" ).asText () );
  }

  /**
   * The same lifecycle through the SchedulerConnection route. Its getConnection returns protocol
   * and timestampFormat directly under data, where MANAGEMENT nests settings under config.
   */
  @Test
  public void schedulerConnectionRoute ()
    throws Exception
  {
    login ();
    String action = "/connection/SchedulerConnection.action";
    long folder = addFolder ( "Old route" );
    long id = addConnection ( action, folder, connectionJson ( "Legacy", stopped, "RMI" ) );
    JsonNode got = server.call ( action, "getConnection", "connectionId", String.valueOf ( id ) ).path ( "data" );
    assertEquals ( "RMI", got.path ( "protocol" ).asText () );
    assertEquals ( "yyyy-MM-dd HH:mm:ss", got.path ( "timestampFormat" ).asText () );
    String renamed = connectionJson ( "Legacy 2", stopped, "RMI" ).replace ( "{\"name\"", "{\"id\":" + id + ",\"name\"" );
    assertTrue ( server.call ( action, "updateConnection", "connectionId", String.valueOf ( id ), "connection", renamed )
                       .path ( "success" ).asBoolean () );
    long target = addFolder ( "Old route target" );
    assertTrue ( server.call ( action, "moveConnection", "connectionId", String.valueOf ( id ), "targetFolderId",
                               String.valueOf ( target ) ).path ( "success" ).asBoolean () );
    assertEquals ( "Legacy 2", server.call ( action, "getConnection", "connectionId", String.valueOf ( id ) )
                                     .path ( "data" ).path ( "name" ).asText () );
    assertTrue ( server.call ( action, "deleteConnection", "connectionId", String.valueOf ( id ) ).path ( "success" )
                       .asBoolean () );
    assertTrue ( server.call ( action, "deleteFolder", "folderId", String.valueOf ( target ) ).path ( "success" )
                       .asBoolean () );
    assertTrue ( server.call ( action, "deleteFolder", "folderId", String.valueOf ( folder ) ).path ( "success" )
                       .asBoolean () );
  }

  /**
   * The deleteFolder in finally removes the folder and its connection even when an assertion
   * fails.
   */
  @Test
  public void connectionTreeWithStatusAndAgent ()
    throws Exception
  {
    login ();
    long folder = addFolder ( "Tree" );
    try
    {
      addConnection ( MANAGEMENT, folder, connectionJson ( "Tree 2", quartz2, "RMI" ) );

      // Loads the children of one folder only; the single connection added is data[0], and its
      // live status and agent readiness come with the node.
      JsonNode lazy = server.call ( "/connection/ConnectionTree.action", "tree", "node", "folder-" + folder );
      JsonNode node = lazy.path ( "data" ).get ( 0 );
      assertEquals ( lazy.toString (), "STARTED", node.path ( "schedulerStatus" ).asText () );
      assertTrue ( node.toString (), node.path ( "jvmAgentInfo" ).path ( "ready" ).asBoolean () );

      // An eager load from the root includes the nested connection, so the whole reply text is
      // searched for its name.
      JsonNode eager = server.call ( "/connection/ConnectionTree.action", "tree", "node", "root", "eagerLoad", "true" );
      assertTrue ( eager.toString (), eager.toString ().contains ( "\"connectionName\":\"Tree 2\"" ) );
    }
    finally
    {
      server.call ( MANAGEMENT, "deleteFolder", "folderId", String.valueOf ( folder ) );
    }
  }

  /**
   * Runs on the stopped scheduler because the test ends by stopping it.
   */
  @Test
  public void schedulerOperationsAndDiagnosis ()
    throws Exception
  {
    login ();
    long folder = addFolder ( "Lifecycle" );
    String id = String.valueOf ( addConnection ( MANAGEMENT, folder, connectionJson ( "Lifecycle", stopped, "RMI" ) ) );

    // get reports the status as an upper-case constant, while schedulerInfo reports it as a
    // display word.
    assertEquals ( "STARTED", server.call ( SCHEDULER, "get", "connectionId", id ).path ( "data" ).path ( "status" ).asText () );
    assertEquals ( "Started", server.call ( SCHEDULER, "schedulerInfo", "connectionId", id ).path ( "data" )
                                    .path ( "displayStatus" ).asText () );
    // Only the leading date is checked against the default yyyy-MM-dd format; the rest of the
    // formatted time is left open.
    assertTrue ( server.call ( SCHEDULER, "currentTime", "connectionId", id ).path ( "data" ).path ( "formatted" )
                       .asText ().matches ( "\\d{4}-\\d\\d-\\d\\d .*" ) );
    assertTrue ( server.call ( SCHEDULER, "testConnection", "connectionId", id ).path ( "success" ).asBoolean () );
    assertTrue ( server.call ( SCHEDULER, "agentInfo", "connectionId", id ).path ( "data" ).path ( "ready" ).asBoolean () );
    JsonNode agent = server.call ( "/agent/Agent.action", "info", "connectionId", id ).path ( "data" );
    assertTrue ( agent.toString (), agent.path ( "jvmAgentAvailable" ).asBoolean () );
    assertTrue ( server.call ( "/agent/Agent.action", "availability", "connectionId", id ).path ( "data" )
                       .path ( "jvmAgentAvailable" ).asBoolean () );

    // After pause the status reads PAUSED; start brings it back before stop shuts down the
    // application.
    assertTrue ( server.call ( SCHEDULER, "pause", "connectionId", id ).path ( "success" ).asBoolean () );
    assertEquals ( "PAUSED", server.call ( SCHEDULER, "get", "connectionId", id ).path ( "data" ).path ( "status" ).asText () );
    assertTrue ( server.call ( SCHEDULER, "start", "connectionId", id ).path ( "success" ).asBoolean () );
    assertTrue ( server.call ( SCHEDULER, "stop", "connectionId", id ).path ( "success" ).asBoolean () );
    // Once the application has stopped, the test connection fails with an APPLICATION error.
    JsonNode gone = server.call ( SCHEDULER, "testConnection", "connectionId", id );
    assertEquals ( gone.toString (), "APPLICATION", gone.path ( "errorType" ).asText () );
    // The folder is deleted here; the rest of the test needs no saved connection.
    server.call ( MANAGEMENT, "deleteFolder", "folderId", String.valueOf ( folder ) );

    // Discovery takes a JMXMP service description and no saved connection, and should find
    // quartz1's scheduler by its object name.
    JsonNode discovered = server.call ( SCHEDULER, "discover", "schedulerType", "QUARTZ", "remoteJmxService",
      "{\"protocol\":\"JMXMP\",\"host\":\"127.0.0.1\",\"port\":" + quartz1.getPort () + "}" );
    assertEquals ( discovered.toString (), quartz1.getObjectName (),
                   discovered.path ( "schedulers" ).get ( 0 ).path ( "objectName" ).asText () );
    assertTrue ( discovered.path ( "jvmAgentDetected" ).asBoolean () );

    // Tests a connection posted as JSON without saving it.
    JsonNode posted = server.call ( SCHEDULER, "testConnectionData", "connection",
                                    connectionJson ( "Posted", quartz1, "JMXMP" ) );
    assertTrue ( posted.toString (), posted.path ( "success" ).asBoolean () );

    // The socket binds a free port and closes it at once, so nothing listens there and the connect
    // is refused.
    int closedPort;
    try ( ServerSocket socket = new ServerSocket ( 0 ) )
    {
      closedPort = socket.getLocalPort ();
    }
    String refused = server.call ( SCHEDULER, "testConnectionData", "connection", connectionJson ( "Refused", quartz1,
      "JMXMP" ).replace ( String.valueOf ( quartz1.getPort () ), String.valueOf ( closedPort ) ) ).toString ();
    assertTrue ( refused, refused.contains ( "refused" ) );
    // the RMI port never answers the JMXMP handshake
    String timedOut = server.call ( SCHEDULER, "testConnectionData", "connection",
                                    connectionJson ( "Wrong protocol", quartz2, "JMXMP" ) ).toString ();
    // The RMI port accepts the TCP connection but never answers, so
    // RemoteJmxConnector.connectJmxmp closes the socket after CONNECT_TIMEOUT and throws the
    // timed-out ConnectException. This check therefore takes about 10 seconds.
    assertTrue ( timedOut, timedOut.contains ( "timed out" ) );
    // Host names under .invalid do not resolve, and the reply is expected to name the host.
    String unknownHost = server.call ( SCHEDULER, "testConnectionData", "connection", connectionJson ( "Unknown",
      quartz1, "JMXMP" ).replace ( "127.0.0.1", "unknown-host.invalid" ) ).toString ();
    assertTrue ( unknownHost, unknownHost.contains ( "unknown-host.invalid" ) );
    // Gives a full serviceUrl instead of protocol, host and port. The service is reachable, but no
    // scheduler there has the object name quartz:name=None.
    String notFound = server.call ( SCHEDULER, "testConnectionData", "connection", "{\"name\":\"Url\",\"schedulerType\":" +
      "\"QUARTZ\",\"schedulerObjectName\":\"quartz:name=None\",\"remoteJmxService\":{\"serviceUrl\":" +
      "\"service:jmx:rmi:///jndi/rmi://127.0.0.1:" + quartz2.getPort () + "/jmxrmi\"}}" ).toString ();
    assertTrue ( notFound, notFound.contains ( "No Quartz scheduler with object name quartz:name=None found" ) );
  }

  /**
   * Checks that a valid cron expression passes and that a bad cron expression and a bad filter
   * query fail with a message.
   */
  @Test
  public void expressionValidation ()
    throws Exception
  {
    login ();
    long folder = addFolder ( "Expressions" );
    try
    {
      String id = String.valueOf ( addConnection ( MANAGEMENT, folder, connectionJson ( "Expr", quartz2, "RMI" ) ) );
      String action = "/expression/Expression.action";
      assertTrue ( server.call ( action, "validate", "connectionId", id, "type", "CRON", "expression",
                                 "{\"text\":\"0 0/5 * * * ?\"}" ).path ( "success" ).asBoolean () );
      JsonNode badCron = server.call ( action, "validate", "connectionId", id, "type", "CRON", "expression",
                                       "{\"text\":\"0 0/5 * * * X\"}" );
      assertFalse ( badCron.path ( "success" ).asBoolean () );
      assertTrue ( badCron.toString (), badCron.path ( "errors" ).get ( 0 ).path ( "msg" ).asText ().contains ( "[1:" ) );
      // The unclosed parenthesis makes the filter query fail to parse, and the parser's
      // ParseException shows up in the message.
      JsonNode badQuery = server.call ( action, "validate", "connectionId", id, "type", "FILTER_QUERY", "expression",
                                        "{\"text\":\"jobName:(\"}" );
      assertTrue ( badQuery.toString (), badQuery.path ( "errors" ).get ( 0 ).path ( "msg" ).asText ().contains ( "ParseException" ) );
    }
    finally
    {
      server.call ( MANAGEMENT, "deleteFolder", "folderId", String.valueOf ( folder ) );
    }
  }
}

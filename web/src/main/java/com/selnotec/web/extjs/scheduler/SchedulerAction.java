/*
 * Serves the JSON requests of a scheduler management page as a Stripes action: Stripes binds the
 * request parameters into the annotated fields, then calls the handler named by the event. Most
 * handlers resolve a stored SchedulerConnection from connectionId through SchedulerActionUtils,
 * answer connectionNotFound when it is missing, and otherwise call commonSchedulerService to read,
 * start, stop or pause the scheduler. The discover and connection-test paths check the JMX service
 * URL, fetch schedulers, add JVM agent details through setJvmAgentAttributes, and turn failures
 * into localized error keys. Those error keys are chosen from the root cause's type, the protocol
 * and fragments of its message.
 */
package com.selnotec.web.extjs.scheduler;

import com.selnotec.common.CommonUtils;
import com.selnotec.common.json.JsonDataMap;
import com.selnotec.common.text.StringUtils;
import com.selnotec.common.web.stripes.action.ActionException;
import com.selnotec.core.IAgentService;
import com.selnotec.core.ServiceException;
import com.selnotec.core.connection.IConnectionConfigService;
import com.selnotec.core.connection.IConnectionManagementService;
import com.selnotec.core.scheduler.common.ICommonSchedulerService;
import com.selnotec.domain.convert.common.VersionConverter;
import com.selnotec.domain.model.agent.AgentInfo;
import com.selnotec.domain.model.common.Version;
import com.selnotec.domain.model.connection.SchedulerConnection;
import com.selnotec.domain.model.jmx.Authentication;
import com.selnotec.domain.model.jmx.JmxProtocol;
import com.selnotec.domain.model.jmx.RemoteJmxService;
import com.selnotec.domain.model.scheduler.Scheduler;
import com.selnotec.domain.model.scheduler.SchedulerType;
import com.selnotec.domain.model.security.Permission;
import com.selnotec.domain.security.RequiresAnyPermissions;
import com.selnotec.domain.security.RequiresAuthentication;
import com.selnotec.domain.type.FormattedTimestamp;
import com.selnotec.jmx_connector.JmxServiceUrlUtils;
import com.selnotec.web.SelnoTecExtJsAjaxActionBase;
import com.selnotec.web.convert.JsonRemoteJmxServiceTypeConverter;
import com.selnotec.web.convert.JsonSchedulerConnectionTypeConverter;
import com.selnotec.web.stripes.interceptor.license.CheckLicense;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.nio.channels.ClosedChannelException;
import java.rmi.ConnectIOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.management.MalformedObjectNameException;
import javax.management.remote.JMXServiceURL;

import net.sourceforge.stripes.action.HandlesEvent;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.UrlBinding;
import net.sourceforge.stripes.integration.spring.SpringBean;
import net.sourceforge.stripes.validation.Validate;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * These class-level annotations cover every handler below; only pause, start and stop add a
 * per-method permission requirement on top of them.
 */
@RequiresAuthentication
@CheckLicense
@UrlBinding( "/scheduler/Scheduler.action" )
public class SchedulerAction
    extends SelnoTecExtJsAjaxActionBase
{
  /**
   * Used only by doConnectionTest, which logs the unexpected runtime failure before turning it
   * into a user message.
   */
  private static final Logger log = LoggerFactory.getLogger( SchedulerAction.class );

  /**
   * Queried both by onAgentInfo and by setJvmAgentAttributes, which publish the same agent checks
   * under different JSON key names.
   */
  @SpringBean( "agentService" )
  private IAgentService agentService;

  @SpringBean( "commonSchedulerService" )
  private ICommonSchedulerService commonSchedulerService;

  /**
   * Connection data sent in the request as JSON and converted by the converter, so
   * testConnectionData can test a connection that has not been stored and has no id to look up.
   */
  @Validate( required = true, on = "testConnectionData", converter = JsonSchedulerConnectionTypeConverter.class )
  private SchedulerConnection connection;

  @SpringBean( "connectionConfigService" )
  private IConnectionConfigService connectionConfigService;

  /**
   * Required for every event that works on a stored connection, so Stripes validation stops a
   * request without it before a handler runs; this is why the handlers can call
   * connectionId.toString() in their not-found branches without a null check.
   */
  @Validate( required = true, on = { "get", "start", "stop", "pause", "agentInfo", "schedulerInfo", "testConnection", "currentTime" } )
  private Long connectionId;

  @SpringBean( "connectionManagementService" )
  private IConnectionManagementService connectionManagementService;

  /**
   * Required only for discover, together with schedulerType; the converter builds it from the JSON
   * request parameter.
   */
  @Validate( required = true, on = "discover", converter = JsonRemoteJmxServiceTypeConverter.class )
  private RemoteJmxService remoteJmxService;

  @Validate( required = true, on = "discover" )
  private SchedulerType schedulerType;

  /**
   * The public accessors expose the bound fields as bean properties of the action.
   */
  public SchedulerConnection getConnection( )
  {
    return connection;
  }

  public void setConnection( SchedulerConnection connection )
  {
    this.connection = connection;
  }

  public Long getConnectionId( )
  {
    return connectionId;
  }

  public void setConnectionId( Long connectionId )
  {
    this.connectionId = connectionId;
  }

  public RemoteJmxService getRemoteJmxService( )
  {
    return remoteJmxService;
  }

  public void setRemoteJmxService( RemoteJmxService remoteJmxService )
  {
    this.remoteJmxService = remoteJmxService;
  }

  public SchedulerType getSchedulerType( )
  {
    return schedulerType;
  }

  public void setSchedulerType( SchedulerType schedulerType )
  {
    this.schedulerType = schedulerType;
  }

  // ---------------------------------------------------------------------------------------------
  // Event handlers
  // ---------------------------------------------------------------------------------------------

  @HandlesEvent( "agentInfo" )
  public Resolution onAgentInfo( )
  {
    // The lookup goes through SchedulerActionUtils and returns null when no scheduler connection
    // has the given id, which is the only case handled here.
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService,
                                                                                  connectionId );

    if ( connection == null )
    {
      // The id is passed as the single message argument so the error text can name the connection
      // that was not found.
      return createJsonApplicationErrorResolution( "connectionNotFound",
                                                   new Object[] { connectionId.toString() } );
    }

    // connection test
    commonSchedulerService.getScheduler( connection );

    // The scheduler returned by the connection test above is discarded; the call only has to
    // succeed, and any exception it throws leaves this handler before any JSON is built, because
    // nothing here catches it.
    JsonDataMap jsRoot = new JsonDataMap( );
    jsRoot.put( "success", Boolean.TRUE );

    JsonDataMap jsData = new JsonDataMap( );

    // Agent details are nested under "data" here, while setJvmAgentAttributes puts similar values
    // at the root with a jvmAgent prefix, so client code reading the two events must use different
    // keys.
    boolean jvmAgentDetected = agentService.isAgentDetected( connection.getRemoteJmxService( ) );
    jsData.put( "detected", jvmAgentDetected );
    // The default false makes sure "ready" is always present, even when no agent is detected and
    // the block below is skipped.
    jsData.put( "ready", false );

    if ( jvmAgentDetected )
    {
      // Agent info is fetched only after detection succeeded, so it is not requested from a JVM
      // without an agent.
      AgentInfo agentInfo = agentService.getAgentInfo( connection.getRemoteJmxService( ) );

      boolean compatibleVersion = agentService.isCompatibleAgentVersion( agentInfo.getVersion( ) );
      jsData.put( "compatibleVersion", compatibleVersion );

      boolean compatibleEdition = agentService.isCompatibleAgentEdition( agentInfo.getEdition( ) );
      jsData.put( "compatibleEdition", compatibleEdition );

      // Ready requires both checks; for example, a compatible version with an incompatible edition
      // gives true and false and so ready is false.
      jsData.put( "ready", compatibleVersion && compatibleEdition );
      jsData.put( "version", agentInfo.getVersion( ) );
      jsData.put( "edition", agentInfo.getEdition( ) );
      jsData.put( "nameAndVersion", agentInfo.getNameAndVersion( ) );
      // The raw version object is sent for comparisons and the converter's string form for
      // display.
      jsData.put( "displayVersion", VersionConverter.INSTANCE.toString( agentInfo.getVersion( ) ) );
      jsData.put( "timeZone", agentInfo.getTimeZone( ) );
      jsData.put( "availableTimeZones", agentInfo.getAvailableTimeZone( ) );
      // Only the property collection of the agent configuration is sent, not the configuration
      // object itself.
      jsData.put( "configuration", agentInfo.getConfiguration( ).getProperty( ) );
    }

    jsRoot.put( "data", jsData );

    return createJsonResolution( jsRoot );
  }

  @HandlesEvent( "currentTime" )
  public Resolution onCurrentTime( )
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService,
                                                                                  connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    // get the current time in the time zone of the connection's timestamp format
    Locale locale = getLocale( );

    // The format is looked up by the "timestampFormat" key for this connection and the request
    // locale, and the same object both supplies the time zone and formats the result.
    DateFormat timestampFormat = connectionConfigService.getDateFormat( "timestampFormat",
                                                                        locale,
                                                                        connection.getId( ) );
    // The calendar is built in the format's time zone rather than the server default, so "now" is
    // expressed in the zone configured for the connection.
    Calendar now = Calendar.getInstance( timestampFormat.getTimeZone( ) );

    JsonDataMap jsRoot = new JsonDataMap( );
    jsRoot.put( "success", Boolean.TRUE );
    // The calendar and format are combined into one FormattedTimestamp value for the response.
    jsRoot.put( "data", FormattedTimestamp.create( now, timestampFormat ) );

    return createJsonResolution( jsRoot );
  }

  @HandlesEvent( "discover" )
  public Resolution onDiscover( )
  {
    // The try covers the URL check, the scheduler lookup and the agent probing, so a
    // RuntimeException from any of them becomes a diagnostic message instead of propagating.
    try
    {
      // validate the service URL unless a structured one was provided
      if ( remoteJmxService.getProtocol( ) == null )
      {
        try
        {
          // The JMXServiceURL is built only to check the URL syntax and is thrown away; this check
          // runs only when no protocol was given, that is when the service is described by a URL
          // string rather than by protocol, host and port.
          new JMXServiceURL( remoteJmxService.getServiceUrl( ) );
        }
        catch ( MalformedURLException e )
        {
          // The URL typed by the user is HTML-escaped because the message shows it back to the
          // user.
          return createJsonApplicationErrorResolution( "invalidServiceUrl",
                                                       new Object[] { StringEscapeUtils.escapeHtml4( remoteJmxService.getServiceUrl( ) ) } );
        }
      }

      // The schedulers of the requested type found at the remote JMX service are sent as a list
      // under "schedulers".
      List<? extends Scheduler> schedulers = commonSchedulerService.getSchedulers( schedulerType,
                                                                                   remoteJmxService );

      JsonDataMap jsRoot = new JsonDataMap( );
      jsRoot.put( "success", Boolean.TRUE );
      jsRoot.put( "schedulers", schedulers );

      // The agent attributes are added at the root of the same response, next to "success" and
      // "schedulers".
      setJvmAgentAttributes( jsRoot, remoteJmxService );

      return createJsonResolution( jsRoot );
    }
    catch ( RuntimeException e )
    {
      // Any runtime failure is mapped by exception type and message to a specific error key,
      // falling back to a generic connect error.
      return createRemoteJmxServiceErrorResolution( remoteJmxService,
                                                    e );
    }
  }

  @HandlesEvent( "get" )
  public Resolution onGet( )
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService,
                                                                                  connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    // The whole scheduler object is sent under "data"; onSchedulerInfo sends a flattened subset
    // instead.
    Scheduler scheduler = commonSchedulerService.getScheduler( connection );

    JsonDataMap jsRoot = new JsonDataMap( );
    jsRoot.put( "success", Boolean.TRUE );
    jsRoot.put( "data", scheduler );

    return createJsonResolution( jsRoot );
  }

  /**
   * On top of the class-level checks, this event also requires the scheduler pause permission.
   */
  @RequiresAnyPermissions( Permission.SCHEDULER_PAUSE )
  @HandlesEvent( "pause" )
  public Resolution onPause( )
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService,
                                                                                  connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    // No catch surrounds the service call, so a failure leaves the handler as an exception and the
    // success response below is only built after the pause call returns.
    commonSchedulerService.pauseScheduler( connection );

    JsonDataMap jsRoot = new JsonDataMap( );
    jsRoot.put( "success", Boolean.TRUE );

    return createJsonResolution( jsRoot );
  }

  @HandlesEvent( "schedulerInfo" )
  public Resolution onSchedulerInfo( )
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService,
                                                                                  connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    Scheduler scheduler = commonSchedulerService.getScheduler( connection );

    JsonDataMap jsRoot = new JsonDataMap( );
    jsRoot.put( "success", Boolean.TRUE );

    JsonDataMap jsData = new JsonDataMap( );
    // Both raw values and display strings are sent: version with displayVersion, and status with a
    // localized displayStatus.
    jsData.put( "objectName", scheduler.getObjectName( ) );
    jsData.put( "type", SchedulerActionUtils.getSchedulerTypeAsString( scheduler ) );
    jsData.put( "version", scheduler.getVersion( ) );
    jsData.put( "displayVersion", SchedulerActionUtils.getSchedulerVersionAsString( scheduler ) );
    jsData.put( "status", scheduler.getStatus( ) );
    // The display status comes from the localized message key built in getSchedulerStatusAsString.
    jsData.put( "displayStatus", getSchedulerStatusAsString( scheduler ) );

    jsRoot.put( "data", jsData );

    return createJsonResolution( jsRoot );
  }

  /**
   * On top of the class-level checks, this event also requires the scheduler start permission.
   */
  @RequiresAnyPermissions( Permission.SCHEDULER_START )
  @HandlesEvent( "start" )
  public Resolution onStart( )
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService,
                                                                                  connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    // As with pause, a failure of the start call propagates and no success response is produced.
    commonSchedulerService.startScheduler( connection );

    JsonDataMap jsRoot = new JsonDataMap( );
    jsRoot.put( "success", Boolean.TRUE );

    return createJsonResolution( jsRoot );
  }

  /**
   * On top of the class-level checks, this event also requires the scheduler stop permission.
   */
  @RequiresAnyPermissions( Permission.SCHEDULER_STOP )
  @HandlesEvent( "stop" )
  public Resolution onStop( )
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService,
                                                                                  connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    // As with pause, a failure of the stop call propagates and no success response is produced.
    commonSchedulerService.stopScheduler( connection );

    JsonDataMap jsRoot = new JsonDataMap( );
    jsRoot.put( "success", Boolean.TRUE );

    return createJsonResolution( jsRoot );
  }

  @HandlesEvent( "testConnection" )
  public Resolution onTestConnection( )
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService,
                                                                                  connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    // Stored and unsaved connections share one test path; only the way the connection is obtained
    // differs.
    return doConnectionTest( connection );
  }

  @HandlesEvent( "testConnectionData" )
  public Resolution onTestConnectionData( )
  {
    // The connection here is the one converted from the request, so no not-found check applies.
    return doConnectionTest( connection );
  }

  // ---------------------------------------------------------------------------------------------
  // Helper methods
  // ---------------------------------------------------------------------------------------------

  /**
   * Creates a JSON resolution based on the given {@link RemoteJmxService}.
   * This method tries to detect common connection to remote JMX agent problems
   * and produce an error message with instructions on how to fix the problem.
   *
   * @param remoteJmxService {@link RemoteJmxService} used to produce the error message
   * @param e an exception to transform to a user-friendly error message
   *
   * @return a JSON resolution containing an error message describing the connection error
   */
  private Resolution createRemoteJmxServiceErrorResolution( RemoteJmxService remoteJmxService,
                                                            Exception e )
  {
    //
    // extract info about the remote JMX server

    JmxProtocol remoteJmxServiceProtocol;
    // Host and port, like the protocol, are assigned in exactly one of the two branches below, so
    // every later use sees a value that has been set.
    String remoteJmxServiceHost;
    Integer remoteJmxServicePort;

    // The classification works on the root cause, because the exception that reaches this method
    // usually wraps the low-level network or security failure.
    Throwable rootCause = CommonUtils.getRootCause( e );
    // The message is lowercased so the substring checks below ignore case; a null message becomes
    // empty, so every contains check fails and the generic message is used.
    String rootCauseMessage = rootCause.getMessage( ) == null ? "" : rootCause.getMessage( ).toLowerCase( );

    // A blank service URL means the service was given as separate fields; otherwise protocol, host
    // and port are parsed from the URL so the message shows what was actually tried.
    if ( StringUtils.isBlank( remoteJmxService.getServiceUrl( ) ) )
    {
      remoteJmxServiceProtocol = remoteJmxService.getProtocol( );
      remoteJmxServiceHost = remoteJmxService.getHost( );
      remoteJmxServicePort = remoteJmxService.getPort( );
    }
    else
    {
      remoteJmxServiceProtocol = JmxServiceUrlUtils.getProtocolFromServiceUrl( remoteJmxService.getServiceUrl( ) );
      remoteJmxServiceHost = JmxServiceUrlUtils.getHostFromServiceUrl( remoteJmxService.getServiceUrl( ) );
      remoteJmxServicePort = JmxServiceUrlUtils.getPortFromServiceUrl( remoteJmxService.getServiceUrl( ) );
    }

    Authentication remoteJmxServiceAuth = remoteJmxService.getAuthentication( );
    // Without an Authentication object both username and password are null, which counts as no
    // credentials below.
    String remoteJmxServiceUsername = remoteJmxServiceAuth == null ? null : remoteJmxServiceAuth.getUsername( );
    String remoteJmxServicePassword = remoteJmxServiceAuth == null ? null : remoteJmxServiceAuth.getPassword( );
    // Credentials count as provided only when both username and password are non-blank; this flag
    // is read only in the REMOTING_JMX branch.
    boolean remoteJmxServiceAuthCredentialsProvided = StringUtils.isNotBlank( remoteJmxServiceUsername ) &&
                                                      StringUtils.isNotBlank( remoteJmxServicePassword );

    //
    // try to distill a meaningful error message

    if ( rootCause instanceof UnknownHostException )
    {
      // Only the host is passed to this message, since the port and protocol are not the problem
      // when the name cannot be resolved.
      return createJsonApplicationErrorResolution( "errorUnknownHost",
                                                   new Object[] { StringEscapeUtils.escapeHtml4( remoteJmxServiceHost ) } );
    }

    // A malformed URL as root cause gets the same key and arguments as the generic message at the
    // end.
    if ( rootCause instanceof MalformedURLException )
    {
      // the user entered a badly formatted URL
      return createJsonApplicationErrorResolution( "errorConnect",
                                                   new Object[] { getJmxProtocolName( remoteJmxServiceProtocol ),
                                                   StringEscapeUtils.escapeHtml4( remoteJmxServiceHost ),
                                                   String.valueOf( remoteJmxServicePort ) } );
    }

    // ConnectException and ConnectIOException are both subclasses of IOException, so they must be
    // tested before the IOException branch; because this is an if/else-if chain, a
    // ConnectException whose message matches nothing goes straight to the generic message and
    // never enters the IOException branch.
    if ( rootCause instanceof ConnectException )
    {
      // For example, a root cause message "Connection refused" lowercases to contain "refused" and
      // selects the refused message.
      if ( rootCauseMessage.contains( "refused" ) )
      {
        // the host name is valid, but a JMX agent is not running under the given host and port
        return createJsonApplicationErrorResolution( "errorConnectionRefused",
                                                     new Object[] { getJmxProtocolName( remoteJmxServiceProtocol ),
                                                     StringEscapeUtils.escapeHtml4( remoteJmxServiceHost ),
                                                     String.valueOf( remoteJmxServicePort ) } );
      }

      // Both spellings are checked, so "connect timed out" and a message containing "timeout" lead
      // to the same timeout error.
      if ( rootCauseMessage.contains( "timed out" ) || rootCauseMessage.contains( "timeout" ) )
      {
        // connection attempt to the host timed out, this usually happens if there is a firewall blocking the connection attempts
        return createJsonApplicationErrorResolution( "errorConnectTimeout",
                                                     new Object[] { getJmxProtocolName( remoteJmxServiceProtocol ),
                                                     StringEscapeUtils.escapeHtml4( remoteJmxServiceHost ),
                                                     String.valueOf( remoteJmxServicePort ) } );
      }

      // fall-through to a generic error message
    }
    else if ( rootCause instanceof SecurityException )
    {
      // Security failures are read per protocol because each protocol reports bad credentials with
      // different wording.
      switch ( remoteJmxServiceProtocol )
      {
        case RMI:
        {
          // An RMI security failure whose message mentions credentials is reported as invalid
          // credentials; any other RMI security failure gets the generic message.
          if ( rootCauseMessage.contains( "credentials" ) )
          {
            // authentication credentials are invalid
            return createJsonApplicationErrorResolution( "errorRmiInvalidAuthCredentials",
                                                         new Object[] { getJmxProtocolName( remoteJmxServiceProtocol ),
                                                         StringEscapeUtils.escapeHtml4( remoteJmxServiceHost ),
                                                         String.valueOf( remoteJmxServicePort ) } );
          }

          // fall-through to a generic error message
          break;
        }

        case JMXMP:
        {
          // Both phrases mean the credentials were rejected; this message also takes the escaped
          // username as a fourth argument.
          if ( rootCauseMessage.contains( "user not authorized" ) || rootCauseMessage.contains( "invalid response" ) )
          {
            // authentication credentials (user, password) are invalid

            return createJsonApplicationErrorResolution( "errorJmxmpInvalidAuthCredentials",
                                                         new Object[] { getJmxProtocolName( remoteJmxServiceProtocol ),
                                                         StringEscapeUtils.escapeHtml4( remoteJmxServiceHost ),
                                                         String.valueOf( remoteJmxServicePort ),
                                                         StringEscapeUtils.escapeHtml4( remoteJmxServiceUsername ) } );
          }
          else if ( rootCauseMessage.contains( "username not found" ) )
          {
            // username not found

            return createJsonApplicationErrorResolution( "errorJmxmpUsernameNotFound",
                                                         new Object[] { getJmxProtocolName( remoteJmxServiceProtocol ),
                                                         StringEscapeUtils.escapeHtml4( remoteJmxServiceHost ),
                                                         String.valueOf( remoteJmxServicePort ) } );
          }

          // fall-through to a generic error message
          break;
        }

        // No REMOTING_JMX security message is recognized, so it always gets the generic message.
        case REMOTING_JMX:
        {
          // fall-through to a generic error message
          break;
        }

        // A protocol not listed above ends the request with an ActionException instead of an error
        // response.
        default:
          throw new ActionException( "Unsupported JMX protocol: " + remoteJmxServiceProtocol );
      }
    }
    else if ( rootCause instanceof ConnectIOException )
    {
      // ConnectIOException is handled only for RMI; the other protocols go straight to the generic
      // message.
      switch ( remoteJmxServiceProtocol )
      {
        case RMI:
        {
          // A "non-jrmp server at remote endpoint" message selects the message saying a secure RMI
          // connection is required.
          if ( rootCauseMessage.contains( "non-jrmp server at remote endpoint" ) )
          {
            return createJsonApplicationErrorResolution( "errorRmiSecureConnectionRequired",
                                                         new Object[] { getJmxProtocolName( remoteJmxServiceProtocol ),
                                                         StringEscapeUtils.escapeHtml4( remoteJmxServiceHost ),
                                                         String.valueOf( remoteJmxServicePort ) } );
          }

          //  checkstyle: fall-through
        }

        // RMI without that message falls through into this shared case and then to the generic
        // message.
        case JMXMP:
        case REMOTING_JMX:
        {
          // fall-through to a generic error message
          break;
        }

        // As above, an unlisted protocol throws an ActionException.
        default:
          throw new ActionException( "Unsupported JMX protocol: " + remoteJmxServiceProtocol );
      }
    }
    else if ( rootCause instanceof IOException )
    {
      // JMXMP server responds with an I/O ex in case secure JMXMP connection is not accepted by the server
      switch ( remoteJmxServiceProtocol )
      {
        // A plain I/O failure over RMI has no specific message here.
        case RMI:
        {
          // fall-through to a generic error message
          break;
        }

        case JMXMP:
        {
          // The three JMXMP messages cover a secure client facing a plain server, a plain client
          // facing a secure server, and a secure server that requires an id and password.
          if ( rootCauseMessage.contains( "the server does not support any profile but the client requires one" ) )
          {
            // JMXMP client requires secure connection, but the server does not accept it
            return createJsonApplicationErrorResolution( "errorJmxmpSecureConnectionNotAccepted",
                                                         new Object[] { getJmxProtocolName( remoteJmxServiceProtocol ),
                                                         StringEscapeUtils.escapeHtml4( remoteJmxServiceHost ),
                                                         String.valueOf( remoteJmxServicePort ) } );
          }
          else if ( rootCauseMessage.contains( "the client does not require any profile but the server mandates one" ) )
          {
            // JMXMP client requires plain connection, but the server requires secure one
            return createJsonApplicationErrorResolution( "errorJmxmpSecureConnectionRequired",
                                                         new Object[] { getJmxProtocolName( remoteJmxServiceProtocol ),
                                                         StringEscapeUtils.escapeHtml4( remoteJmxServiceHost ),
                                                         String.valueOf( remoteJmxServicePort ) } );
          }

          else if ( rootCauseMessage.contains( "authentication id and password must be specified" ) )
          {
            // JMXMP client does not provide secure connection credentials (required by the server)
            return createJsonApplicationErrorResolution( "errorJmxmpAuthCredentialsRequired",
                                                         new Object[] { getJmxProtocolName( remoteJmxServiceProtocol ),
                                                         StringEscapeUtils.escapeHtml4( remoteJmxServiceHost ),
                                                         String.valueOf( remoteJmxServicePort ) } );
          }

          // fall-through to a generic error message
          break;
        }

        // Only ClosedChannelException and the all-mechanisms-failed message are recognized for
        // REMOTING_JMX; other I/O failures get the generic message.
        case REMOTING_JMX:
        {
          // REMOTING-JMX client responds with all available auth mechanisms failed error in case,
          // a) secure connection is not accepted by the server
          // b) the client does not provide auth. credentials (or the credential are invalid)
          if ( rootCauseMessage.contains( "authentication failed: all available authentication mechanisms failed" ) )
          {
            // The same server message covers both rejected and missing credentials, so the
            // credentials flag computed above decides which error key to use.
            if ( remoteJmxServiceAuthCredentialsProvided )
            {
              // client provided credentials, but those weren't accepted by the server
              return createJsonApplicationErrorResolution( "errorRemotingJmxInvalidAuthCredentials",
                                                           new Object[] { getJmxProtocolName( remoteJmxServiceProtocol ),
                                                           StringEscapeUtils.escapeHtml4( remoteJmxServiceHost ),
                                                           String.valueOf( remoteJmxServicePort ) } );
            }
            else
            {
              // client didn't provide credentials, although those are required

              return createJsonApplicationErrorResolution( "errorRemotingJmxAuthCredentialsRequired",
                                                           new Object[] { getJmxProtocolName( remoteJmxServiceProtocol ),
                                                           StringEscapeUtils.escapeHtml4( remoteJmxServiceHost ),
                                                           String.valueOf( remoteJmxServicePort ) } );
            }
          }

          // in case of a secure connection attempt to the remote REMOTING-JMX service,
          // with the secure connection not supported by the remoting service,
          // the client will receive a ClosedChannelException

          if ( rootCause instanceof ClosedChannelException )
          {
            // This case is recognized by exception type rather than by message text.
            return createJsonApplicationErrorResolution( "errorRemotingJmxSecureConnectionNotAccepted",
                                                         new Object[] { getJmxProtocolName( remoteJmxServiceProtocol ),
                                                         StringEscapeUtils.escapeHtml4( remoteJmxServiceHost ),
                                                         String.valueOf( remoteJmxServicePort ) } );
          }

          // fall-through to a generic error message
          break;
        }

        // As above, an unlisted protocol throws an ActionException.
        default:
          throw new ActionException( "Unsupported JMX protocol: " + remoteJmxServiceProtocol );
      }
    }

    //
    // produce a generic error message

    return createJsonApplicationErrorResolution( "errorConnect",
                                                 new Object[] { getJmxProtocolName( remoteJmxServiceProtocol ),
                                                 StringEscapeUtils.escapeHtml4( remoteJmxServiceHost ),
                                                 String.valueOf( remoteJmxServicePort ) } );
  }

  /**
   * Creates a JSON resolution based on the given {@link SchedulerConnection}.
   * This method tries to detect common connection to scheduler problems
   * and produce an error message with instructions on how to fix the problem.
   *
   * @param connection {@link SchedulerConnection} used to produce the error message
   * @param e an exception to transform to a user-friendly error message
   *
   * @return a JSON resolution containing an error message describing the connection error
   */
  private Resolution createSchedulerConnectionErrorResolution( SchedulerConnection connection,
                                                               Exception e )
  {
    // Only a malformed scheduler object name is diagnosed at the scheduler level; all other causes
    // are JMX connection problems.
    Throwable rootCause = CommonUtils.getRootCause( e );

    if ( rootCause instanceof MalformedObjectNameException )
    {
      // scheduler object name is invalid
      return createJsonApplicationErrorResolution( "errorInvalidObjectName",
                                                   new Object[] { StringEscapeUtils.escapeHtml4( connection.getSchedulerObjectName( ) ) } );
    }

    // The original exception is passed on, not its root cause; the called method computes the root
    // cause again.
    return createRemoteJmxServiceErrorResolution( connection.getRemoteJmxService( ),
                                                  e );
  }

  /**
   * Tests a connection by fetching its scheduler and, on success, adds the JVM agent attributes.
   */
  private Resolution doConnectionTest( SchedulerConnection connection )
  {
    // Kept in a local so the ServiceException branch can build its arguments from the same
    // service.
    RemoteJmxService remoteJmxService = connection.getRemoteJmxService( );

    // validate the service URL unless a structured one was provided
    if ( remoteJmxService.getProtocol( ) == null )
    {
      // The same URL syntax check as in onDiscover runs only when no structured protocol was
      // given, and it returns before any remote call is made.
      try
      {
        new JMXServiceURL( connection.getRemoteJmxService( ).getServiceUrl( ) );
      }
      catch ( MalformedURLException e )
      {
        // The URL is HTML-escaped because the message shows it back to the user.
        return createJsonApplicationErrorResolution( "invalidServiceUrl",
                                                     new Object[] { StringEscapeUtils.escapeHtml4( connection.getRemoteJmxService( ).getServiceUrl( ) ) } );
      }
    }

    // A ServiceException is reported as scheduler not found, with the scheduler type and the
    // escaped object name as fourth and fifth arguments; every other RuntimeException goes through
    // the connection diagnosis.
    try
    {
      // Fetching the scheduler is the actual test; reaching the next line means the connection and
      // object name worked.
      Scheduler scheduler = commonSchedulerService.getScheduler( connection );

      JsonDataMap jsRoot = new JsonDataMap( );
      jsRoot.put( "success", Boolean.TRUE );
      // The scheduler is sent under "scheduler" here, while onGet uses "data".
      jsRoot.put( "scheduler", scheduler );

      // The agent is probed only after the scheduler was fetched, so a failure during probing is
      // still caught and diagnosed by the catch blocks below.
      setJvmAgentAttributes( jsRoot, connection.getRemoteJmxService( ) );

      return createJsonResolution( jsRoot );
    }
    catch ( ServiceException e )
    {
      // Like the JMX diagnosis, a connection given by its service URL takes protocol, host and
      // port from the URL.
      return createJsonApplicationErrorResolution( "errorSchedulerNotFound",
                                                   new Object[] { getJmxProtocolName( JmxServiceUrlUtils.getProtocol( remoteJmxService ) ),
                                                   StringEscapeUtils.escapeHtml4( JmxServiceUrlUtils.getHost( remoteJmxService ) ),
                                                   String.valueOf( JmxServiceUrlUtils.getPort( remoteJmxService ) ),
                                                   SchedulerActionUtils.getSchedulerTypeAsString( connection.getSchedulerType( ) ),
                                                   StringEscapeUtils.escapeHtml4( connection.getSchedulerObjectName( ) ) } );
    }
    catch ( RuntimeException e )
    {
      // Only this path logs the exception; the ServiceException path and onDiscover answer without
      // logging.
      log.info( "Error connecting to remote JMX server.", e );

      return createSchedulerConnectionErrorResolution( connection,
                                                       e );
    }
  }

  /**
   * Returns the name of the given JMX protocol.
   *
   * @param protocol {@link JmxProtocol}
   *
   * @return protocol name
   */
  private String getJmxProtocolName( final JmxProtocol protocol )
  {
    // The enum name has underscores replaced by hyphens, so REMOTING_JMX shows as "REMOTING-JMX";
    // a null protocol shows the localized unknownProtocolName text.
    return protocol == null ? getLocalizedMessage( "unknownProtocolName", new Object[0] ) :
        protocol.name().replace( '_', '-' );
  }

  /**
   * Returns the localized display name of the given scheduler status.
   *
   * @param scheduler {@link Scheduler}
   *
   * @return display name of the scheduler status
   */
  private <T extends Scheduler> String getSchedulerStatusAsString( T scheduler )
  {
    // The status value is lowercased, passed through StringUtils.capitalize and appended to
    // "@.schedulerStatus" to form the message key, so every status needs a matching localized
    // entry.
    String statusStr = scheduler.getStatus( ).value( ).toLowerCase( );
    String statusKey = "@.schedulerStatus" + StringUtils.capitalize( statusStr );

    return getLocalizedMessage( statusKey, new Object[0] );
  }

  /**
   * Puts the JVM agent detection, version, edition and readiness attributes into the given JSON map.
   */
  private void setJvmAgentAttributes( final JsonDataMap jsonDataMap,
                                      final RemoteJmxService remoteJmxService )
  {
    // Detection is always written; the version, edition and compatibility keys are added only when
    // an agent was detected.
    boolean jvmAgentDetected = agentService.isAgentDetected( remoteJmxService );
    jsonDataMap.put( "jvmAgentDetected", jvmAgentDetected );

    if ( jvmAgentDetected )
    {
      // Agent info is read only after detection succeeded, so no info request is sent to a JVM
      // without an agent.
      AgentInfo jvmAgentInfo = agentService.getAgentInfo( remoteJmxService );

      Version jvmAgentVersion = jvmAgentInfo.getVersion();
      jsonDataMap.put( "jvmAgentVersion", jvmAgentVersion );

      boolean jvmAgentCompatibleVersion = agentService.isCompatibleAgentVersion( jvmAgentVersion );
      jsonDataMap.put( "jvmAgentCompatibleVersion", jvmAgentCompatibleVersion );

      String jvmAgentEdition = jvmAgentInfo.getEdition();
      jsonDataMap.put( "jvmAgentEdition", jvmAgentEdition );

      boolean jvmAgentCompatibleEdition = agentService.isCompatibleAgentEdition( jvmAgentEdition );
      jsonDataMap.put( "jvmAgentCompatibleEdition", jvmAgentCompatibleEdition );

      // Ready requires both a compatible version and a compatible edition; either check being
      // false makes it false.
      boolean jvmAgentReady = jvmAgentCompatibleVersion && jvmAgentCompatibleEdition;
      jsonDataMap.put( "jvmAgentReady", jvmAgentReady );
    }
    else
    {
      // Without an agent only "jvmAgentDetected" and "jvmAgentReady" are present, both false, and
      // the version and edition keys are missing from the response.
      jsonDataMap.put( "jvmAgentReady", false );
    }
  }

}

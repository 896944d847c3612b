/*
 * Answers the "info" AJAX event with a JSON description of one Quartz scheduler connection: the
 * scheduler's own settings and JMX endpoint, the state of the scheduler's public API as reported
 * by the JVM agent, and the agent itself. The connection ID is required for the info event and
 * must resolve to a scheduler connection; otherwise a connectionNotFound application error is
 * returned. Details beyond the basic scheduler settings are added in layers: public API fields
 * need a detected agent that knows the scheduler, and job counts, listeners and dates need that
 * API to report ready. Timestamps use the date format configured for the connection and the
 * request locale.
 */
package com.selnotec.web.extjs.scheduler.quartz;

import com.selnotec.common.json.JsonDataMap;
import com.selnotec.common.text.StringUtils;
import com.selnotec.common.web.WebUtils;
import com.selnotec.core.IAgentService;
import com.selnotec.core.connection.IConnectionConfigService;
import com.selnotec.core.connection.IConnectionManagementService;
import com.selnotec.core.scheduler.quartz.IQuartzSchedulerService;
import com.selnotec.domain.convert.common.VersionConverter;
import com.selnotec.domain.model.agent.AgentInfo;
import com.selnotec.domain.model.agent.RegisteredSchedulerInfo;
import com.selnotec.domain.model.connection.SchedulerConnection;
import com.selnotec.domain.model.scheduler.PublicApiInfo;
import com.selnotec.domain.model.scheduler.Scheduler;
import com.selnotec.domain.model.scheduler.SchedulerStatus;
import com.selnotec.domain.model.scheduler.quartz.QuartzScheduler;
import com.selnotec.domain.security.RequiresAuthentication;
import com.selnotec.domain.type.FormattedTimestamp;
import com.selnotec.web.SelnoTecExtJsAjaxActionBase;
import com.selnotec.web.extjs.scheduler.SchedulerActionUtils;

import java.text.DateFormat;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import net.sourceforge.stripes.action.HandlesEvent;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.UrlBinding;
import net.sourceforge.stripes.integration.spring.SpringBean;
import net.sourceforge.stripes.validation.Validate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Quartz scheduler info AJAX action.
 */
@RequiresAuthentication
@UrlBinding ("/scheduler/quartz/QuartzInfo.action")
public class QuartzInfoAction extends SelnoTecExtJsAjaxActionBase
{
  /**
   * Class logger.
   */
  private static final Logger log = LoggerFactory.getLogger( QuartzInfoAction.class );

  // -----------------------------------------------------------------------------------------------------------------
  // Services
  // -----------------------------------------------------------------------------------------------------------------

  @SpringBean ("agentService")
  protected IAgentService agentService;

  @SpringBean ("connectionManagementService")
  protected IConnectionManagementService connectionManagementService;

  @SpringBean ("quartzSchedulerService")
  protected IQuartzSchedulerService quartzSchedulerService;

  @SpringBean ("connectionConfigService")
  private IConnectionConfigService connectionConfigService;

  // -----------------------------------------------------------------------------------------------------------------
  // Action Bean Properties
  // -----------------------------------------------------------------------------------------------------------------

  @Validate (required = true, on = "info")
  private Long connectionId;

  public Long getConnectionId()
  {
    return connectionId;
  }

  public void setConnectionId( Long connectionId )
  {
    this.connectionId = connectionId;
  }

  // -----------------------------------------------------------------------------------------------------------------
  // Action Methods
  // -----------------------------------------------------------------------------------------------------------------

  /**
   * Returns various info about the Quartz scheduler and the JVM agent.
   *
   * @return the resolution
   */
  @HandlesEvent ("info")
  public Resolution onInfo()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", connectionId.toString() );
    }

    final Locale locale = getLocale();
    // Format looked up under the timestampFormat key for this connection and locale; it is only
    // used for the date fields added when the public API is ready.
    final DateFormat timestampFormat = connectionConfigService.getDateFormat( "timestampFormat", locale, connection.getId() );
    final QuartzScheduler scheduler = quartzSchedulerService.getScheduler( connection );

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    JsonDataMap jsData = new JsonDataMap();
    JsonDataMap jsSchedulerData = new JsonDataMap();
    jsData.put( "scheduler", jsSchedulerData );

    // Both raw and display forms are sent: version and status as returned by the scheduler,
    // displayVersion through VersionConverter and displayStatus as a localized message.
    jsSchedulerData.put( "type", SchedulerActionUtils.getSchedulerTypeAsString( scheduler ) );
    jsSchedulerData.put( "version", scheduler.getVersion() );
    jsSchedulerData.put( "displayVersion", SchedulerActionUtils.getSchedulerVersionAsString( scheduler ) );
    jsSchedulerData.put( "status", scheduler.getStatus() );
    jsSchedulerData.put( "displayStatus", getSchedulerStatusAsString( scheduler ) );
    jsSchedulerData.put( "instanceId", scheduler.getInstanceId() );
    jsSchedulerData.put( "name", scheduler.getName() );
    jsSchedulerData.put( "threadPoolClassName", scheduler.getThreadPoolClassName() );
    jsSchedulerData.put( "threadPoolSize", scheduler.getThreadPoolSize() );
    jsSchedulerData.put( "jobStoreClassName", scheduler.getJobStoreClassName() );

    // The monitoring URL is held relative to the application; it is only added when present, and
    // is made absolute for the client.
    if ( scheduler.getMonitoringUrl() != null )
    {
      HttpServletRequest request = getRequest();

      String relativeMonitoringUrl = scheduler.getMonitoringUrl();
      // Takes scheme, virtual host and virtual port from the request and joins the context path
      // and relative URL with a slash; for example context path /app and relative URL mon/q give
      // the path /app/mon/q. The last argument is null.
      String absoluteMonitoringUrl = WebUtils.createAbsoluteUrl(
        request.getScheme(),
        WebUtils.getVirtualHost( request ),
        WebUtils.getVirtualPortNumber( request ),
        request.getContextPath() + '/' + relativeMonitoringUrl, null
      );

      jsSchedulerData.put( "monitoringUrl", absoluteMonitoringUrl );
    }

    JsonDataMap jsSchedulerJmx = new JsonDataMap();
    // The scheduler service derives protocol, host, port and service URL from the connection's
    // remote JMX service, while the object name comes from the scheduler.
    jsSchedulerJmx.put( "protocol", quartzSchedulerService.getJmxProtocol( connection.getRemoteJmxService() ) );
    jsSchedulerJmx.put( "host", quartzSchedulerService.getJmxHost( connection.getRemoteJmxService() ) );
    jsSchedulerJmx.put( "port", quartzSchedulerService.getJmxPort( connection.getRemoteJmxService() ) );
    jsSchedulerJmx.put( "objectName", scheduler.getObjectName() );
    jsSchedulerJmx.put( "serviceUrl", quartzSchedulerService.getJmxServiceUrl( connection.getRemoteJmxService() ) );
    jsSchedulerData.put( "jmx", jsSchedulerJmx );

    JsonDataMap jsSchedulerPublicApiInfoData = new JsonDataMap();
    // These defaults stay in place when the agent is absent or does not know this scheduler; only
    // detected and ready are sent then, without the other API fields.
    jsSchedulerPublicApiInfoData.put( "detected", false );
    jsSchedulerPublicApiInfoData.put( "ready", false );
    jsSchedulerData.put( "publicApiInfo", jsSchedulerPublicApiInfoData );

    // Checked once and reused both for the public API block and for the agent block below.
    boolean jvmAgentDetected = agentService.isAgentDetected( connection.getRemoteJmxService() );

    if ( jvmAgentDetected )
    {
      // Looks the scheduler up in the agent by its type and JMX object name; a null result leaves
      // the public API defaults in place.
      RegisteredSchedulerInfo schedulerInfo = agentService.getRegisteredSchedulerInfo(
        connection.getRemoteJmxService(),
        connection.getSchedulerType(),
        connection.getSchedulerObjectName()
      );

      if ( schedulerInfo != null )
      {
        PublicApiInfo publicApiInfo = schedulerInfo.getPublicApiInfo();

        jsSchedulerPublicApiInfoData.put( "detected", publicApiInfo.isDetected() );
        jsSchedulerPublicApiInfoData.put( "loadedCorrectly", publicApiInfo.isLoadedCorrectly() );
        jsSchedulerPublicApiInfoData.put( "compatibleVersion", publicApiInfo.isCompatibleVersion() );
        jsSchedulerPublicApiInfoData.put( "ready", publicApiInfo.isReady() );
        jsSchedulerPublicApiInfoData.put( "version", publicApiInfo.getVersion() );
        jsSchedulerPublicApiInfoData.put( "classLoaderInfo", publicApiInfo.getClassLoaderInfo() );

        // The scheduler's class loader info is only sent when the agent knows the scheduler.
        jsSchedulerData.put( "classLoaderInfo", scheduler.getClassLoaderInfo() );

        // Job classes, counts, listeners and dates are only added when the public API reports
        // ready; otherwise the client receives only the basic scheduler fields.
        if ( publicApiInfo.isReady() )
        {
          jsSchedulerData.put( "availableJobClasses", scheduler.getAvailableJobClass() );
          jsSchedulerData.put( "jobCount", scheduler.getJobCount() );
          jsSchedulerData.put( "triggerCount", scheduler.getTriggerCount() );
          jsSchedulerData.put( "dateInitialized", FormattedTimestamp.create( scheduler.getDateInitialized(), timestampFormat ) );

          // At most one of dateStarted, datePaused and dateStopped is sent, matching the current
          // status; any other status sends none of them.
          if ( scheduler.getStatus() == SchedulerStatus.STARTED )
          {
            jsSchedulerData.put( "dateStarted", FormattedTimestamp.create( scheduler.getDateStarted(), timestampFormat ) );
          }

          if ( scheduler.getStatus() == SchedulerStatus.PAUSED )
          {
            jsSchedulerData.put( "datePaused", FormattedTimestamp.create( scheduler.getDatePaused(), timestampFormat ) );
          }

          if ( scheduler.getStatus() == SchedulerStatus.STOPPED )
          {
            jsSchedulerData.put( "dateStopped", FormattedTimestamp.create( scheduler.getDateStopped(), timestampFormat ) );
          }

          jsSchedulerData.put( "jobListeners", scheduler.getJobListener() );
          jsSchedulerData.put( "triggerListeners", scheduler.getTriggerListener() );
          jsSchedulerData.put( "schedulerListeners", scheduler.getSchedulerListener() );
        }
      }
    }

    JsonDataMap jsAgentInfo = new JsonDataMap();
    jsData.put( "jvmAgentInfo", jsAgentInfo );
    jsAgentInfo.put( "detected", jvmAgentDetected );

    // The agent is queried for its full info only when it was detected; without it the block holds
    // just detected and ready, both false.
    if ( jvmAgentDetected )
    {
      AgentInfo agentInfo = agentService.getAgentInfo( connection.getRemoteJmxService() );

      jsAgentInfo.put( "nameAndVersion", agentInfo.getNameAndVersion() );

      // The agent counts as ready only when the agent service accepts both its version and its
      // edition; for example a compatible version with an incompatible edition gives ready false.
      boolean compatibleVersion = agentService.isCompatibleAgentVersion( agentInfo.getVersion() );
      jsAgentInfo.put( "compatibleVersion", compatibleVersion );

      boolean compatibleEdition = agentService.isCompatibleAgentEdition( agentInfo.getEdition() );
      jsAgentInfo.put( "compatibleEdition", compatibleEdition );

      jsAgentInfo.put( "ready", compatibleVersion && compatibleEdition );

      jsAgentInfo.put( "version", agentInfo.getVersion() );
      jsAgentInfo.put( "displayVersion", VersionConverter.INSTANCE.toString( agentInfo.getVersion() ) );
      jsAgentInfo.put( "edition", agentInfo.getEdition() );
      jsAgentInfo.put( "locale", agentInfo.getLocale() );
      jsAgentInfo.put( "timeZone", agentInfo.getTimeZone() );
      jsAgentInfo.put( "classLoaderInfo", agentInfo.getClassLoaderInfo() );

      // Sends the agent's configuration properties as returned, each with its name and value.
      jsAgentInfo.put( "configuration", agentInfo.getConfiguration().getProperty() );
    }
    else
    {
      jsAgentInfo.put( "ready", false );
    }

    jsRoot.put( "data", jsData );

    return createJsonResolution( jsRoot );
  }

  // Builds a message key by lowercasing the status value, passing it through the project's
  // capitalize helper and prefixing it with @.schedulerStatus, then returns the message for that
  // key localized for the request.
  private < T extends Scheduler > String getSchedulerStatusAsString( T scheduler )
  {
    String statusStr = scheduler.getStatus().value().toLowerCase();
    String statusKey = "@.schedulerStatus" + StringUtils.capitalize( statusStr );

    return getLocalizedMessage( statusKey );
  }
}

/*
 * Serves the "info" Ajax event, which describes one Quartz scheduler connection as a JSON tree for
 * an Ext JS client. onInfo resolves the connection by id and reads the scheduler through the
 * Quartz service. It writes the scheduler's basic settings and JMX endpoint under data.scheduler.
 * The public API block and the scheduler's runtime figures are filled in only when a JVM agent is
 * detected and reports this scheduler, and the agent's own description goes under
 * data.jvmAgentInfo. The display status is a localized message looked up by a key built from the
 * status value.
 */
package com.selnotec.web.extjs.scheduler.quartz;

import com.selnotec.common.json.JsonDataMap;
import com.selnotec.common.text.StringUtils;
import com.selnotec.common.web.WebUtils;
import com.selnotec.core.IAgentService;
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
import com.selnotec.web.SelnoTecExtJsAjaxActionBase;
import com.selnotec.web.extjs.scheduler.CommonActionUtils;

import javax.servlet.http.HttpServletRequest;

import net.sourceforge.stripes.action.HandlesEvent;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.UrlBinding;
import net.sourceforge.stripes.integration.spring.SpringBean;
import net.sourceforge.stripes.validation.Validate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@UrlBinding( "/scheduler/quartz/Info.action" )
public class InfoAction
    extends SelnoTecExtJsAjaxActionBase
{
    private static final Logger log = LoggerFactory.getLogger( InfoAction.class );

    /**
     * Bound from the request. Stripes rejects an info request that lacks it before onInfo runs, so
     * the handler does not check it for null.
     */
    @Validate( required = true, on = "info" )
    private Long connectionId;

    /**
     * The three services below are injected by bean name through Stripes' Spring integration.
     */
    @SpringBean( "agentService" )
    protected IAgentService agentService;

    @SpringBean( "connectionManagementService" )
    protected IConnectionManagementService connectionManagementService;

    @SpringBean( "quartzSchedulerService" )
    protected IQuartzSchedulerService quartzSchedulerService;

    public Long getConnectionId()
    {
        return connectionId;
    }

    public void setConnectionId( Long connectionId )
    {
        this.connectionId = connectionId;
    }

    @HandlesEvent( "info" )
    public Resolution onInfo()
    {
        // A null result means no connection is known for this id, and the client then gets an
        // application error carrying the id instead of scheduler data.
        SchedulerConnection connection = CommonActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

        if ( connection == null )
        {
            return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId } );
        }

        QuartzScheduler scheduler = quartzSchedulerService.getScheduler( connection );

        JsonDataMap jsRoot = new JsonDataMap();
        // Once the connection is found, the only remaining return is this JSON response, so
        // success can be set before the data is built.
        jsRoot.put( "success", Boolean.TRUE );

        JsonDataMap jsData = new JsonDataMap();

        JsonDataMap jsSchedulerData = new JsonDataMap();
        jsData.put( "scheduler", jsSchedulerData );

        jsSchedulerData.put( "type", CommonActionUtils.getSchedulerTypeAsString( scheduler ) );
        jsSchedulerData.put( "version", scheduler.getVersion() );
        jsSchedulerData.put( "displayVersion", CommonActionUtils.getSchedulerVersionAsString( scheduler ) );
        jsSchedulerData.put( "status", scheduler.getStatus() );
        jsSchedulerData.put( "displayStatus", getSchedulerStatusAsString( scheduler ) );

        jsSchedulerData.put( "instanceId", scheduler.getInstanceId() );
        jsSchedulerData.put( "name", scheduler.getName() );

        jsSchedulerData.put( "threadPoolClassName", scheduler.getThreadPoolClassName() );
        jsSchedulerData.put( "threadPoolSize", scheduler.getThreadPoolSize() );
        jsSchedulerData.put( "jobStoreClassName", scheduler.getJobStoreClassName() );

        // When the scheduler has no monitoring URL, the monitoringUrl key is left out entirely.
        if ( scheduler.getMonitoringUrl() != null )
        {
            HttpServletRequest request = getRequest();
            String relativeMonitoringUrl = scheduler.getMonitoringUrl();

            // The stored URL is relative to this web application, so it is prefixed with the
            // context path and a slash. It is then made absolute using the request scheme and the
            // host and port from the WebUtils virtual-host helpers. For context path /app and
            // relative URL monitor/q1, the path becomes /app/monitor/q1.
            String absoluteMonitoringUrl = WebUtils.createAbsoluteUrl(
                request.getScheme(),
                WebUtils.getVirtualHost( request ),
                WebUtils.getVirtualPortNumber( request ),
                request.getContextPath() + '/' + relativeMonitoringUrl,
                null );

            jsSchedulerData.put( "monitoringUrl", absoluteMonitoringUrl );
        }

        JsonDataMap jsSchedulerJmx = new JsonDataMap();
        // Protocol, host, port and service URL are all derived from the connection's remote JMX
        // service, while the object name comes from the scheduler itself.
        jsSchedulerJmx.put( "protocol", quartzSchedulerService.getJmxProtocol( connection.getRemoteJmxService() ) );
        jsSchedulerJmx.put( "host", quartzSchedulerService.getJmxHost( connection.getRemoteJmxService() ) );
        jsSchedulerJmx.put( "port", quartzSchedulerService.getJmxPort( connection.getRemoteJmxService() ) );
        jsSchedulerJmx.put( "objectName", scheduler.getObjectName() );
        jsSchedulerJmx.put( "serviceUrl", quartzSchedulerService.getJmxServiceUrl( connection.getRemoteJmxService() ) );
        jsSchedulerData.put( "jmx", jsSchedulerJmx );

        JsonDataMap jsSchedulerPublicApiInfoData = new JsonDataMap();
        // These are defaults for the case where no agent or no registered scheduler info is found.
        // The block below overwrites both flags only when it finds that info.
        jsSchedulerPublicApiInfoData.put( "detected", false );
        jsSchedulerPublicApiInfoData.put( "ready", false );
        jsSchedulerData.put( "publicApiInfo", jsSchedulerPublicApiInfoData );

        boolean jvmAgentDetected = agentService.isAgentDetected( connection.getRemoteJmxService() );

        if ( jvmAgentDetected )
        {
            // The scheduler is looked up among those the agent has registered, keyed by the
            // connection's JMX service, scheduler type and object name. A null result leaves the
            // defaults above in place.
            RegisteredSchedulerInfo schedulerInfo = agentService.getRegisteredSchedulerInfo( connection.getRemoteJmxService(), connection.getSchedulerType(), connection.getSchedulerObjectName() );
            if ( schedulerInfo != null )
            {
                PublicApiInfo publicApiInfo = schedulerInfo.getPublicApiInfo();

                jsSchedulerPublicApiInfoData.put( "detected", publicApiInfo.isDetected() );

                jsSchedulerPublicApiInfoData.put( "loadedCorrectly", publicApiInfo.isLoadedCorrectly() );

                jsSchedulerPublicApiInfoData.put( "compatibleVersion", publicApiInfo.isCompatibleVersion() );

                jsSchedulerPublicApiInfoData.put( "ready", publicApiInfo.isReady() );

                jsSchedulerPublicApiInfoData.put( "version", publicApiInfo.getVersion() );

                jsSchedulerPublicApiInfoData.put( "classLoaderInfo", publicApiInfo.getClassLoaderInfo() );

                // The scheduler's class loader info is added only in this branch, so it is absent
                // whenever the agent does not report the scheduler.
                jsSchedulerData.put( "classLoaderInfo", scheduler.getClassLoaderInfo() );

                // Job classes, counts, dates and listeners are sent only when the public API
                // reports ready. Otherwise the client sees the readiness flags without these
                // fields.
                if ( publicApiInfo.isReady() )
                {
                    jsSchedulerData.put( "availableJobClasses", scheduler.getAvailableJobClass() );

                    jsSchedulerData.put( "jobCount", scheduler.getJobCount() );
                    jsSchedulerData.put( "triggerCount", scheduler.getTriggerCount() );

                    jsSchedulerData.put( "dateInitialized", scheduler.getDateInitialized() );

                    // At most one status-specific date is added, matching the current status. A
                    // STARTED scheduler gets only dateStarted, and a status other than the three
                    // checked adds no date.
                    if ( scheduler.getStatus() == SchedulerStatus.STARTED )
                    {
                        jsSchedulerData.put( "dateStarted", scheduler.getDateStarted() );
                    }

                    if ( scheduler.getStatus() == SchedulerStatus.PAUSED )
                    {
                        jsSchedulerData.put( "datePaused", scheduler.getDatePaused() );
                    }

                    if ( scheduler.getStatus() == SchedulerStatus.STOPPED )
                    {
                        jsSchedulerData.put( "dateStopped", scheduler.getDateStopped() );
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

        // The agent flag from the earlier check is reused, so the publicApiInfo and jvmAgentInfo
        // blocks agree within one response.
        if ( jvmAgentDetected )
        {
            AgentInfo agentInfo = agentService.getAgentInfo( connection.getRemoteJmxService() );

            jsAgentInfo.put( "nameAndVersion", agentInfo.getNameAndVersion() );

            // Agent compatibility params.
            boolean compatibleVersion = agentService.isCompatibleAgentVersion( agentInfo.getVersion() );
            jsAgentInfo.put( "compatibleVersion", compatibleVersion );

            boolean compatibleEdition = agentService.isCompatibleAgentEdition( agentInfo.getEdition() );
            jsAgentInfo.put( "compatibleEdition", compatibleEdition );

            // The agent counts as ready only when both checks pass. A compatible version with an
            // incompatible edition gives ready false.
            jsAgentInfo.put( "ready", compatibleVersion && compatibleEdition );

            jsAgentInfo.put( "version", agentInfo.getVersion() );
            jsAgentInfo.put( "displayVersion", VersionConverter.INSTANCE.toString( agentInfo.getVersion() ) );
            jsAgentInfo.put( "edition", agentInfo.getEdition() );
            jsAgentInfo.put( "locale", agentInfo.getLocale() );
            jsAgentInfo.put( "timeZone", agentInfo.getTimeZone() );
            jsAgentInfo.put( "classLoaderInfo", agentInfo.getClassLoaderInfo() );
            jsAgentInfo.put( "configuration", agentInfo.getConfiguration().getProperty() );
        }
        else
        {
            // Without an agent, this block holds only detected and ready, and both are false.
            jsAgentInfo.put( "ready", false );
        }

        jsRoot.put( "data", jsData );

        return createJsonResolution( jsRoot );
    }

    /**
     * Builds a message key from the status: its value() string is lower-cased, passed through
     * StringUtils.capitalize and appended to "@.schedulerStatus". The localized text for that key,
     * with no arguments, is returned.
     */
    private <T extends Scheduler> String getSchedulerStatusAsString( T scheduler )
    {
        String statusStr = scheduler.getStatus().value().toLowerCase();
        String statusKey = "@.schedulerStatus" + StringUtils.capitalize( statusStr );

        return getLocalizedMessage( statusKey, new Object[0] );
    }
}

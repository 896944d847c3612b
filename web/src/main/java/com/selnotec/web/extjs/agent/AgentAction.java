/*
 * Serves two Ajax events that report on the agent reachable through the scheduler connection
 * chosen by connectionId. Each handler resolves the connection through the connection service.
 * When no connection is found, it answers with a "connectionNotFound" application error; otherwise
 * it builds a JSON object with success set to true and a data map. The data map always carries
 * jvmAgentAvailable, and agent details are queried and added only when the agent service detects
 * an agent on the connection's remote JMX service. The "availability" event returns name and
 * version only, while "info" also adds display version, work directory, class loader details and
 * configuration.
 */
package com.selnotec.web.extjs.agent;

import com.selnotec.core.IAgentService;
import com.selnotec.core.connection.IConnectionManagementService;
import com.selnotec.domain.convert.common.VersionConverter;
import com.selnotec.domain.model.connection.SchedulerConnection;
import com.selnotec.domain.model.agent.AgentInfo;
import com.selnotec.web.SelnoTecExtJsAjaxActionBase;
import com.selnotec.web.extjs.scheduler.CommonActionUtils;
import com.selnotec.web.stripes.interceptor.CheckLicense;
import com.selnotec.common.json.JsonDataMap;

import net.sourceforge.stripes.action.HandlesEvent;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.UrlBinding;
import net.sourceforge.stripes.integration.spring.SpringBean;
import net.sourceforge.stripes.validation.Validate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@CheckLicense
@UrlBinding ( "/agent/Agent.action" )
public class AgentAction extends SelnoTecExtJsAjaxActionBase
{
  private static final Logger log = LoggerFactory.getLogger ( AgentAction.class );

  // Stripes rejects "info" and "availability" requests that lack this parameter before either
  // handler runs, so both handlers can pass it straight into the connection lookup.
  @Validate ( required = true, on = { "info", "availability" } )
  private Long connectionId;

  @SpringBean ( "agentService" )
  protected IAgentService agentService;

  @SpringBean ( "connectionManagementService" )
  protected IConnectionManagementService connectionService;

  public Long getConnectionId ()
  {
    return connectionId;
  }

  public void setConnectionId ( Long connectionId )
  {
    this.connectionId = connectionId;
  }

  @SuppressWarnings ( { "unchecked" })
  @HandlesEvent ( "availability" )
  public Resolution onAvailability ()
  {
    // A null result is the only case treated as an error here, and the requested id is passed
    // along as the message argument.
    SchedulerConnection connection = CommonActionUtils.getSchedulerConnection ( connectionService, connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution ( "connectionNotFound", new Object[] { connectionId } );
    }

    JsonDataMap jsRoot = new JsonDataMap ();
    jsRoot.put( "success", Boolean.TRUE );

    JsonDataMap jsData = new JsonDataMap ();

    boolean jvmAgentAvailable = agentService.isAgentDetected ( connection.getRemoteJmxService () );
    jsData.put ( "jvmAgentAvailable", jvmAgentAvailable );

    // getAgentInfo is called only after detection succeeds, so when no agent is found the data map
    // holds just jvmAgentAvailable set to false.
    if ( jvmAgentAvailable )
    {
      AgentInfo agentInfo = agentService.getAgentInfo ( connection.getRemoteJmxService () );

      jsData.put ( "jvmAgentNameAndVersion", agentInfo.getNameAndVersion () );
      jsData.put ( "jvmAgentVersion", agentInfo.getVersion () );
    }

    jsRoot.put( "data", jsData );

    return createJsonResolution ( jsRoot );
  }

  @SuppressWarnings ( { "unchecked" })
  @HandlesEvent ( "info" )
  public Resolution onInfo ()
  {
    SchedulerConnection connection = CommonActionUtils.getSchedulerConnection ( connectionService, connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution ( "connectionNotFound", new Object[] { connectionId } );
    }

    JsonDataMap jsRoot = new JsonDataMap ();
    jsRoot.put ( "success", Boolean.TRUE );

    JsonDataMap jsData = new JsonDataMap ();

    boolean jvmAgentAvailable = agentService.isAgentDetected ( connection.getRemoteJmxService () );
    jsData.put ( "jvmAgentAvailable", jvmAgentAvailable );

    if ( jvmAgentAvailable )
    {
      AgentInfo agentInfo = agentService.getAgentInfo ( connection.getRemoteJmxService () );

      jsData.put ( "jvmAgentNameAndVersion", agentInfo.getNameAndVersion () );
      jsData.put ( "jvmAgentVersion", agentInfo.getVersion () );
      // The raw version is sent unchanged under jvmAgentVersion, and VersionConverter supplies a
      // separate string form for display.
      jsData.put ( "jvmAgentDisplayVersion", VersionConverter.INSTANCE.toString ( agentInfo.getVersion () ) );
      jsData.put ( "jvmAgentWorkDir", agentInfo.getWorkDir () );
      jsData.put ( "jvmAgentClassLoaderInfo", agentInfo.getClassLoaderInfo () );
      jsData.put ( "jvmAgentCurrentThreadContextClassLoaderInfo", agentInfo.getCurrentThreadContextClassLoaderInfo () );
      jsData.put ( "jvmAgentCfg", agentInfo.getConfiguration ().getProperty() );
    }

    jsRoot.put ( "data", jsData );

    return createJsonResolution ( jsRoot );
  }
}

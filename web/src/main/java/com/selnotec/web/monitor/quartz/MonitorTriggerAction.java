/*
 * Answers a Quartz trigger-state probe, naming the trigger by connection, group and name in the
 * URL. Stripes binds the segments, checks that each is present, then runs
 * validateConnectionExists. Any error leads to handleValidationErrors; only a clean request
 * reaches onDefault, which resolves the connection and passes it with both names to the monitoring
 * service.
 */
package com.selnotec.web.monitor.quartz;

import com.selnotec.common.CommonConst;
import com.selnotec.common.web.stripes.StripesUtils;
import com.selnotec.core.connection.IConnectionManagementService;
import com.selnotec.core.scheduler.quartz.monitor.IQuartzMonitoringService;
import com.selnotec.domain.model.connection.SchedulerConnection;
import com.selnotec.domain.model.scheduler.quartz.monitor.QuartzMonitorTriggerState;
import com.selnotec.domain.security.RequiresAuthentication;
import com.selnotec.web.SelnoTecActionBase;
import com.selnotec.web.extjs.scheduler.SchedulerActionUtils;
import com.selnotec.web.stripes.interceptor.session.TouchUserSession;

import net.sourceforge.stripes.action.DefaultHandler;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.StreamingResolution;
import net.sourceforge.stripes.action.UrlBinding;
import net.sourceforge.stripes.integration.spring.SpringBean;
import net.sourceforge.stripes.validation.Validate;
import net.sourceforge.stripes.validation.ValidationErrors;
import net.sourceforge.stripes.validation.ValidationMethod;
import net.sourceforge.stripes.validation.ValidationState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stripes action, which monitors current state of a Quartz trigger.
 *
 * Every response is a plain-text body holding a QuartzMonitorTriggerState constant name,
 * including on validation failure. It touches no user session and needs no authentication.
 */

@TouchUserSession( false )
@RequiresAuthentication( false )
@UrlBinding( "/monitor/quartz/trigger/{connectionId}/{triggerGroupName}/{triggerName}" )
public class MonitorTriggerAction
    extends SelnoTecActionBase
{
  private static final Logger log = LoggerFactory.getLogger( MonitorTriggerAction.class );

  /**
   * For /monitor/quartz/trigger/3/nightly/t1 this holds 3, while the group and name fields hold
   * "nightly" and "t1".
   */
  @Validate( required = true )
  private Long connectionId;

  @SpringBean( "connectionManagementService" )
  private IConnectionManagementService connectionManagementService;

  @SpringBean( "quartzMonitoringService" )
  private IQuartzMonitoringService quartzMonitoringService;

  /**
   * trim = false stops Stripes from trimming the value, so a trigger group whose name has leading
   * or trailing spaces is looked up exactly as given.
   */
  @Validate( required = true, trim = false )
  private String triggerGroupName;

  @Validate( required = true, trim = false )
  private String triggerName;


  public Long getConnectionId()
  {
    return connectionId;
  }

  public void setConnectionId( Long connectionId )
  {
    this.connectionId = connectionId;
  }

  public String getTriggerGroupName()
  {
    return triggerGroupName;
  }

  public void setTriggerGroupName( String triggerGroupName )
  {
    this.triggerGroupName = triggerGroupName;
  }

  public String getTriggerName()
  {
    return triggerName;
  }

  public void setTriggerName( String triggerName )
  {
    this.triggerName = triggerName;
  }

  /**
   * Replaces the base error handling with the ERROR_VALIDATION token, so clients parsing the body
   * always get a state name. Every error is first logged, starting on a new line.
   */
  @Override
  public Resolution handleValidationErrors( ValidationErrors validationErrors )
      throws Exception
  {
    log.error( "Validation errors:{}{}", CommonConst.NL, StripesUtils.dumpValidationErrors( validationErrors, getLocale() ) );
    return new StreamingResolution( "text/plain", QuartzMonitorTriggerState.ERROR_VALIDATION.name() );
  }

  @DefaultHandler
  public Resolution onDefault()
  {
    // The connection is looked up again here; validateConnectionExists has already rejected any
    // connection id whose lookup gave null.
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

    QuartzMonitorTriggerState state = quartzMonitoringService.getTriggerState( connection, triggerGroupName, triggerName );

    return new StreamingResolution( "text/plain", state.name() );
  }

  /**
   * Runs only if no field error occurred, so connectionId is non-null and its toString cannot
   * throw. A null lookup adds connectionNotFound, which makes Stripes call handleValidationErrors
   * instead of onDefault.
   */
  @ValidationMethod( when = ValidationState.NO_ERRORS )
  public void validateConnectionExists()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    if ( connection == null )
    {
      addLocalizedValidationError( "connectionNotFound", connectionId.toString() );
    }
  }
}

/*
 * Answers a Quartz scheduler-state probe for a single connection identified by the URL segment.
 * Stripes binds and checks connectionId, then calls validateConnectionExists. Any error sends the
 * request to handleValidationErrors, while a clean request reaches onDefault, which resolves the
 * connection and asks the monitoring service for the scheduler's state.
 */
package com.selnotec.web.monitor.quartz;

import com.selnotec.common.CommonConst;
import com.selnotec.common.web.stripes.StripesUtils;
import com.selnotec.core.connection.IConnectionManagementService;
import com.selnotec.core.scheduler.quartz.IQuartzSchedulerService;
import com.selnotec.core.scheduler.quartz.monitor.IQuartzMonitoringService;
import com.selnotec.domain.model.connection.SchedulerConnection;
import com.selnotec.domain.model.scheduler.quartz.monitor.QuartzMonitorSchedulerState;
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
 * Stripes action, which monitors current state of a Quartz Scheduler.
 *
 * Every response is a plain-text body holding a QuartzMonitorSchedulerState constant name. It
 * touches no user session and needs no authentication.
 */

@TouchUserSession( false )
@RequiresAuthentication( false )
@UrlBinding( "/monitor/quartz/scheduler/{connectionId}" )
public class MonitorSchedulerAction
    extends SelnoTecActionBase
{
  private static final Logger log = LoggerFactory.getLogger( MonitorSchedulerAction.class );

  /**
   * Bound from the {connectionId} segment, so for /monitor/quartz/scheduler/7 it holds 7. A
   * missing or non-numeric segment fails validation.
   */
  @Validate( required = true )
  private Long connectionId;

  /**
   * Injected by Stripes from the Spring bean of this name, and used both in validation and in the
   * handler.
   */
  @SpringBean( "connectionManagementService" )
  private IConnectionManagementService connectionManagementService;

  @SpringBean( "quartzMonitoringService" )
  private IQuartzMonitoringService quartzMonitoringService;

  @SpringBean( "quartzSchedulerService" )
  private IQuartzSchedulerService quartzSchedulerService;

  public Long getConnectionId()
  {
    return connectionId;
  }

  public void setConnectionId( Long connectionId )
  {
    this.connectionId = connectionId;
  }


  /**
   * Returns the ERROR_VALIDATION token instead of a page, so a probe never receives HTML. A dump
   * of all errors is logged first, starting on a new line.
   */
  @Override
  public Resolution handleValidationErrors( ValidationErrors validationErrors )
      throws Exception
  {
    log.error( "Validation errors:{}{}", CommonConst.NL, StripesUtils.dumpValidationErrors( validationErrors, getLocale() ) );
    return new StreamingResolution( "text/plain", QuartzMonitorSchedulerState.ERROR_VALIDATION.name() );
  }

  @DefaultHandler
  public Resolution onDefault()
  {
    // This lookup repeats the one in validateConnectionExists, which has already turned away
    // connections that came back null.
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

    QuartzMonitorSchedulerState state = quartzMonitoringService.getSchedulerState( connection );

    return new StreamingResolution( "text/plain", state.name() );
  }

  /**
   * NO_ERRORS means this runs only when connectionId was bound, so toString is never called on
   * null. A missing connection adds connectionNotFound and diverts the request to
   * handleValidationErrors.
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

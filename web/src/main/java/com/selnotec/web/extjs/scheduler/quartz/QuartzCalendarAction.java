/*
 * Serves the Stripes "list" event for an authenticated AJAX request. It resolves the requested
 * connection ID to a scheduler connection, asks the Quartz scheduler service for that scheduler's
 * calendars and returns them as JSON. The connection ID is bound from the request and is required
 * only for the "list" event. An unknown ID yields a "connectionNotFound" application error rather
 * than an empty list.
 */
package com.selnotec.web.extjs.scheduler.quartz;

import com.selnotec.common.json.JsonDataMap;
import com.selnotec.core.connection.IConnectionManagementService;
import com.selnotec.core.scheduler.quartz.IQuartzSchedulerService;
import com.selnotec.domain.model.connection.SchedulerConnection;
import com.selnotec.domain.model.scheduler.quartz.QuartzCalendar;
import com.selnotec.domain.security.RequiresAuthentication;
import com.selnotec.web.SelnoTecExtJsAjaxActionBase;
import com.selnotec.web.extjs.scheduler.SchedulerActionUtils;

import java.util.List;

import net.sourceforge.stripes.action.HandlesEvent;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.UrlBinding;
import net.sourceforge.stripes.integration.spring.SpringBean;
import net.sourceforge.stripes.validation.Validate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Quartz scheduler calendars info AJAX action.
 */
@RequiresAuthentication
@UrlBinding ("/scheduler/quartz/QuartzCalendar.action")
public class QuartzCalendarAction extends SelnoTecExtJsAjaxActionBase
{
  /**
   * Class logger.
   */
  private static final Logger log = LoggerFactory.getLogger( QuartzCalendarAction.class );

  // -----------------------------------------------------------------------------------------------------------------
  // Services
  // -----------------------------------------------------------------------------------------------------------------

  @SpringBean ("connectionManagementService")
  protected IConnectionManagementService connectionManagementService;

  @SpringBean ("quartzSchedulerService")
  protected IQuartzSchedulerService quartzSchedulerService;


  // -----------------------------------------------------------------------------------------------------------------
  // Action Bean Properties
  // -----------------------------------------------------------------------------------------------------------------

  @Validate (required = true, on = "list")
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
   * Returns the calendars of the Quartz scheduler.
   *
   * @return the resolution
   */
  @HandlesEvent ("list")
  public Resolution onList()
  {
    // Yields null when no connection has this ID, and throws ActionException when the connection
    // exists but is not a scheduler connection, so that second case never reaches the null check
    // below.
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

    if ( connection == null )
    {
      // The ID is passed as the message argument; connectionId cannot be null here because Stripes
      // validation requires it for the list event.
      return createJsonApplicationErrorResolution( "connectionNotFound", connectionId.toString() );
    }

    List < QuartzCalendar > calendars = quartzSchedulerService.getCalendars( connection );

    // On success the reply carries a success flag of true and the calendar list under "data".
    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );
    jsRoot.put( "data", calendars );

    return createJsonResolution( jsRoot );
  }
}

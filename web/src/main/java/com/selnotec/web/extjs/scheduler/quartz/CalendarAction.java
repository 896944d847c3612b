/*
 * Answers the Stripes Ajax event "list" by returning the Quartz calendars of one scheduler
 * connection as JSON. Stripes binds connectionId from the request, Spring injects both services,
 * and onList resolves the connection before asking the Quartz service for its calendars.
 */
package com.selnotec.web.extjs.scheduler.quartz;

import com.selnotec.common.json.JsonDataMap;
import com.selnotec.core.connection.IConnectionManagementService;
import com.selnotec.core.scheduler.quartz.IQuartzSchedulerService;
import com.selnotec.domain.model.connection.SchedulerConnection;
import com.selnotec.domain.model.scheduler.quartz.QuartzCalendar;
import com.selnotec.web.SelnoTecExtJsAjaxActionBase;
import com.selnotec.web.extjs.scheduler.CommonActionUtils;

import java.util.List;

import net.sourceforge.stripes.action.HandlesEvent;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.UrlBinding;
import net.sourceforge.stripes.integration.spring.SpringBean;
import net.sourceforge.stripes.validation.Validate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles Quartz calendar-related Ajax requests.
 *
 */
@UrlBinding("/scheduler/quartz/Calendar.action")
public class CalendarAction
  extends SelnoTecExtJsAjaxActionBase
{
  // ---- Class Fields ----

  /*-------------------------------------------------------------------------*\
  ** Class Fields
  **
  **
  \*-------------------------------------------------------------------------*/

  private static final Logger log = LoggerFactory.getLogger( CalendarAction.class );

  // ---- Instance Fields ----

  /*-------------------------------------------------------------------------*\
  ** Instance Fields
  **
  **
  \*-------------------------------------------------------------------------*/

  /**
   * ID of a scheduler connection, to which this command applies.
   */
  @Validate( required = true, on = "list" )
  private Long connectionId;

  /**
   * Connection service.
   */
  @SpringBean( "connectionManagementService" )
  protected IConnectionManagementService connectionService;

  /**
   * Quartz scheduler service.
   */
  @SpringBean( "quartzSchedulerService" )
  protected IQuartzSchedulerService quartzSchedulerService;

  // ---- Public Methods ----

  /*-------------------------------------------------------------------------*\
  ** Public Methods
  **
  **
  \*-------------------------------------------------------------------------*/

  public Long getConnectionId()
  {
    return connectionId;
  }

  /**
   * Stripes binds the request parameter of the same name through this setter before the event
   * handler runs.
   */
  public void setConnectionId( Long connectionId )
  {
    this.connectionId = connectionId;
  }

  /**
   * Because connectionId is required for "list", Stripes validation stops the request before this
   * handler when the parameter is missing, so here it is non-null.
   */
  @HandlesEvent( "list" )
  public Resolution onList()
  {
    SchedulerConnection connection = CommonActionUtils.getSchedulerConnection( connectionService, connectionId );
    // An id that matches no scheduler connection yields an application error keyed
    // "connectionNotFound" carrying that id, and the Quartz service is never called.
    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", connectionId );
    }

    List<QuartzCalendar> calendars = quartzSchedulerService.getCalendars( connection );

    // The response has the shape {success: true, data: [...]}, and an empty calendar list still
    // reports success with an empty data array.
    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );
    jsRoot.put( "data", calendars );

    return createJsonResolution( jsRoot );
  }
}

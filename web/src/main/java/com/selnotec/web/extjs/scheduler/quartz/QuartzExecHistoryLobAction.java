/*
 * Streams one stored text item of a job execution history record as plain text. Stripes binds the
 * connection ID, the item type and the history record ID from the path segments, and all three are
 * required; for example /scheduler/quartz/execHistory/5/log/42 asks for the log of record 42 over
 * connection 5. Once field validation passes, validateConnectionExists adds a localized error if
 * the connection does not exist. Any validation error makes handleValidationErrors log the errors
 * and reply with the plain text VALIDATION_ERROR instead of running the handler. The handler then
 * picks the history service call by item type: "log", "result" or "userData".
 */
package com.selnotec.web.extjs.scheduler.quartz;

import com.selnotec.common.CommonConst;
import com.selnotec.common.web.stripes.StripesUtils;
import com.selnotec.core.connection.IConnectionManagementService;
import com.selnotec.core.scheduler.quartz.history.IQuartzExecHistoryService;
import com.selnotec.domain.convert.log.LoggingEventsConverter;
import com.selnotec.domain.model.connection.SchedulerConnection;
import com.selnotec.domain.model.log.LoggingEvent;
import com.selnotec.domain.security.RequiresAuthentication;
import com.selnotec.web.SelnoTecActionBase;
import com.selnotec.web.extjs.scheduler.SchedulerActionUtils;

import java.util.List;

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
 * Downloads job execution history LOBs.
 */
@RequiresAuthentication
@UrlBinding ("/scheduler/quartz/execHistory/{connectionId}/{lobType}/{execHistoryId}")
public class QuartzExecHistoryLobAction extends SelnoTecActionBase
{
  /**
   * Class logger.
   */
  private static final Logger log = LoggerFactory.getLogger( QuartzExecHistoryLobAction.class );

  /**
   * Log LOB type.
   */
  private static final String LOB_TYPE_LOG = "log";

  /**
   * Result LOB type.
   */
  private static final String LOB_TYPE_RESULT = "result";

  /**
   * User data LOB type.
   */
  private static final String LOB_TYPE_USER_DATA = "userData";

  // -----------------------------------------------------------------------------------------------------------------
  // Action Bean Properties
  // -----------------------------------------------------------------------------------------------------------------

  @Validate (required = true)
  private Long connectionId;

  public Long getConnectionId()
  {
    return connectionId;
  }

  public void setConnectionId( Long connectionId )
  {
    this.connectionId = connectionId;
  }

  @Validate (required = true)
  private Long execHistoryId;

  public Long getExecHistoryId()
  {
    return execHistoryId;
  }

  public void setExecHistoryId( Long execHistoryId )
  {
    this.execHistoryId = execHistoryId;
  }

  @Validate (required = true)
  private String lobType;

  public String getLobType()
  {
    return lobType;
  }

  public void setLobType( String lobType )
  {
    this.lobType = lobType;
  }

  // -----------------------------------------------------------------------------------------------------------------
  // Services
  // -----------------------------------------------------------------------------------------------------------------

  @SpringBean ("connectionManagementService")
  private IConnectionManagementService connectionManagementService;

  // Serves all three item types; each call takes the scheduler connection and the history record
  // ID.
  @SpringBean ("quartzExecHistoryService")
  private IQuartzExecHistoryService quartzJobExecHistoryService;

  // -----------------------------------------------------------------------------------------------------------------
  // Validation
  // -----------------------------------------------------------------------------------------------------------------

  /**
   * {@inheritDoc}
   */
  @Override
  public Resolution handleValidationErrors( ValidationErrors validationErrors ) throws Exception
  {
    // Logs the collected errors, dumped for the request locale, on a new line after the heading.
    log.error( "Validation errors:{}{}", CommonConst.NL, StripesUtils.dumpValidationErrors( validationErrors, getLocale() ) );

    // The client receives this fixed plain-text marker in place of the handler's output whenever a
    // path value is missing or the connection is unknown.
    return new StreamingResolution( "text/plain", "VALIDATION_ERROR" );
  }

  // -----------------------------------------------------------------------------------------------------------------
  // Action methods
  // -----------------------------------------------------------------------------------------------------------------

  /**
   * Downloads a job execution history LOB.
   *
   * @return the resolution
   */
  @DefaultHandler
  public Resolution onDefault()
  {
    // Validation has already rejected requests whose connection ID does not resolve to a
    // connection.
    final SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    String strData = null;

    // The log arrives as a list of logging events and is turned into text by the converter; the
    // other two types come back from the service as strings.
    if ( LOB_TYPE_LOG.equals( lobType ) )
    {
      List < LoggingEvent > loggingEventList = quartzJobExecHistoryService.getLog( connection, execHistoryId );
      strData = LoggingEventsConverter.INSTANCE.toText( loggingEventList );
    }
    else
    {
      if ( LOB_TYPE_RESULT.equals( lobType ) )
      {
        strData = quartzJobExecHistoryService.getResult( connection, execHistoryId );
      }
      else
      {
        if ( LOB_TYPE_USER_DATA.equals( lobType ) )
        {
          strData = quartzJobExecHistoryService.getUserData( connection, execHistoryId );
        }
      }
    }

    // Reached with null both when lobType matches none of the three types and when the service
    // returns no data; the handler then returns null instead of a text resolution.
    if ( strData == null )
    {
      return null;
    }

    return new StreamingResolution( "text/plain", strData );
  }

  // -----------------------------------------------------------------------------------------------------------------
  // Validation methods
  // -----------------------------------------------------------------------------------------------------------------

  /**
   * Validates that a scheduler connection with the given ID exists.
   */
  @ValidationMethod (when = ValidationState.NO_ERRORS)
  public void validateConnectionExists()
  {
    // Runs only when Stripes found no earlier validation errors, so connectionId is set; a
    // connection of a non-scheduler type throws ActionException here rather than adding an error.
    final SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    if ( connection == null )
    {
      // Adds an error under the connectionNotFound key with the ID as argument, which routes the
      // request to handleValidationErrors.
      addLocalizedValidationError( "connectionNotFound", connectionId.toString() );
    }
  }
}

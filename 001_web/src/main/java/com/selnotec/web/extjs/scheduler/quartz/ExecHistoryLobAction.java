package com.selnotec.web.extjs.scheduler.quartz;

import com.selnotec.common.CommonConst;
import com.selnotec.common.web.stripes.StripesUtils;
import com.selnotec.core.connection.IConnectionManagementService;
import com.selnotec.core.scheduler.quartz.history.IQuartzExecHistoryService;
import com.selnotec.domain.convert.log.LoggingEventsConverter;
import com.selnotec.domain.model.connection.SchedulerConnection;
import com.selnotec.domain.model.log.LoggingEvent;
import com.selnotec.web.SelnoTecActionBase;
import com.selnotec.web.extjs.scheduler.CommonActionUtils;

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
 * The Quartz Exec history LOB action class.
 */
@UrlBinding( "/scheduler/quartz/execHistory/{connectionId}/{lobType}/{execHistoryId}" )
public class ExecHistoryLobAction
    extends SelnoTecActionBase
{
    /**
     * Returned when the request fails validation, including a connection id that matches no
     * connection.
     */
    private static final Logger log = LoggerFactory.getLogger( ExecHistoryLobAction.class );

    /**
     * Accepted values of the {lobType} URL segment. Matching is exact and case-sensitive.
     */
    private static final String LOB_TYPE_LOG = "log";
    private static final String LOB_TYPE_RESULT = "result";
    private static final String LOB_TYPE_USER_DATA = "userData";

    @Validate( required = true )
    private Long connectionId;

    @Validate( required = true )
    private Long execHistoryId;

    @Validate( required = true )
    private String lobType;

    @SpringBean( "connectionManagementService" )
    private IConnectionManagementService connectionManagementService;

    @SpringBean( "quartzExecHistoryService" )
    private IQuartzExecHistoryService quartzJobExecHistoryService;

    public Long getConnectionId()
    {
        return connectionId;
    }

    public void setConnectionId( Long connectionId )
    {
        this.connectionId = connectionId;
    }

    public Long getExecHistoryId()
    {
        return execHistoryId;
    }

    public void setExecHistoryId( Long execHistoryId )
    {
        this.execHistoryId = execHistoryId;
    }

    public String getLobType()
    {
        return lobType;
    }

    public void setLobType( String lobType )
    {
        this.lobType = lobType;
    }

    /**
     * Handles validation errors for all event handler methods.
     *
     * @param validationErrors a {@code ValidationErrors} object with validation errors.
     * @return a resolution to return in case of validation errors.
     */
    public Resolution handleValidationErrors( ValidationErrors validationErrors )
        throws Exception
    {
        // The client gets only a fixed plain-text marker. The detailed errors are written only to
        // the log.
        log.error( "Validation errors:{}{}", CommonConst.NL, StripesUtils.dumpValidationErrors( validationErrors, getLocale() ) );

        return new StreamingResolution( "text/plain", "VALIDATION_ERROR" );
    }

    /**
     * Validates that the specified connection exists.
     *
     * Note: connectionId is validated to be required.
     */
    @ValidationMethod( when = ValidationState.NO_ERRORS )
    public void validateConnectionExists()
    {
        SchedulerConnection connection = CommonActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

        if ( connection == null )
        {
            addLocalizedValidationError( "connectionNotFound", new Object[] { connectionId.toString() } );
        }
    }

    /**
     * Executes the default event handler, which returns the requested execution history LOB.
     */
    @DefaultHandler
    public Resolution onDefault()
    {
        // The connection is looked up again rather than kept from validation. It is non-null only
        // if it still exists at this point.
        SchedulerConnection connection = CommonActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

        // An unrecognised lobType matches no branch, so strData stays null.
        String strData = null;
        if ( LOB_TYPE_LOG.equals( lobType ) )
        {
            List<LoggingEvent> loggingEventList = quartzJobExecHistoryService.getLog( connection, execHistoryId );
            strData = LoggingEventsConverter.INSTANCE.toText( loggingEventList );
        }
        else if ( LOB_TYPE_RESULT.equals( lobType ) )
        {
            strData = quartzJobExecHistoryService.getResult( connection, execHistoryId );
        }
        else if ( LOB_TYPE_USER_DATA.equals( lobType ) )
        {
            strData = quartzJobExecHistoryService.getUserData( connection, execHistoryId );
        }

        // A missing LOB or an unknown lobType ends here with no resolution, not an empty text
        // response.
        if ( strData == null )
        {
            return null;
        }

        return new StreamingResolution( "text/plain", strData );
    }
}

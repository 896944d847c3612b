package com.selnotec.common.web.stripes.exception;

import com.selnotec.common.CommonConst;
import com.selnotec.common.CommonUtils;
import com.selnotec.common.json.JsonDataMap;
import com.selnotec.common.json.JsonSerializer;
import com.selnotec.common.text.StringUtils;
import com.selnotec.common.web.WebDebug;
import com.selnotec.common.web.stripes.action.AjaxActionErrorType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sourceforge.stripes.action.ActionBean;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.StreamingResolution;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common {@code Exception}-handling workflow used by subclasses of {@link CommonExceptionHandler}.
 * Returned {@link StreamingResolution} instances render the exception details as a {@code JSON} object.
 *
 */
class AjaxExceptionProcessor
{
    private static final Logger log = LoggerFactory.getLogger( AjaxExceptionProcessor.class );

    private JsonSerializer jsonSerializer;

    /**
     * Constructs a new instance passing the {@link JsonSerializer} to use to render
     * the exception as a JSON object.
     *
     * @param jsonSerializer a non-{@code null} {@code JSON} serializer.
     */
    protected AjaxExceptionProcessor( JsonSerializer jsonSerializer )
    {
        this.jsonSerializer = jsonSerializer;
    }

    /**
     * This method is the universal {@code Exception} handling method that
     * all subclasses of {@link CommonExceptionHandler} must delegate to.
     *
     * @param exc           thrown exception, must not be {@code null}.
     * @param req           HTTP servlet request, never {@code null}.
     * @param res           HTTP servlet response, never {@code null}.
     * @param actionBeanType ActionBean handler class that caused the exception,
     *                      may be {@code null}.
     * @throws ServletException in case an {@code ServletException} occurred while
     *         executing the {@link Resolution}.
     * @throws IOException in case an I/O error occurred while executing
     *         the {@link Resolution}.
     */
    public void process( Throwable exc, HttpServletRequest req, HttpServletResponse res, Class<? extends ActionBean> actionBeanType )
        throws ServletException, IOException
    {
        // log error into the application log file
        logErrorDetails( exc, req );

        // Built outside the try block, so a failure while serializing the JSON propagates directly
        // without the rendering-error log below. The original exception has already been logged by
        // then.
        Resolution resolution = createJsonResolution( exc, actionBeanType );

        try
        {
            // execute the resolution to render the error into the response
            resolution.execute( req, res );
        }
        catch ( Exception e )
        {
            if ( log.isErrorEnabled() )
            {
                log.error( "Error executing JSON streaming resolution: " + resolution + " due to the following exception.", e );
            }

            // Checked exceptions that process declares are rethrown unchanged. Anything else,
            // including runtime exceptions, is wrapped in a ServletException so callers only ever
            // see the declared types.
            if ( e instanceof ServletException )
            {
                throw ( ServletException) e;
            }
            else if ( e instanceof IOException )
            {
                throw ( IOException ) e;
            }
            else
            {
                throw new ServletException( e );
            }
        }
    }

    /**
     * Logs the exception into the application's log file and also logs the detailed request
     * information in case the application's log file is configured appropriately.
     *
     * @param exc thrown exception to log.
     * @param req HTTP servlet request within which the exception occurred.
     */
    private void logErrorDetails( Throwable exc, HttpServletRequest req )
    {
        if ( log.isErrorEnabled() )
        {
            log.error( "Unexpected exception occurred", exc );
        }

        // The request dump is built only when INFO is enabled, so a log configured for errors
        // alone records the exception without the request details.
        if ( log.isInfoEnabled() )
        {
            StringBuilder details = new StringBuilder();
            details.append( CommonConst.NL ).append( "REQUEST DUMP:" ).append( CommonConst.NL )
                .append( WebDebug.dumpRequest( req ) );

            log.info( "Request details follow: {}{}", CommonConst.NL, details );
        }
    }

    /**
     * Creates a JSON error from the thrown exception and wraps it into a
     * {@link StreamingResolution}.
     *
     * @param exc       thrown exception.
     * @param actionBeanClass the {@link ActionBean} class from which the request
     *                  originated, can be {@code null} in which case it is ignored.
     * @return the JSON {@link StreamingResolution} holding the serialized JSON error.
     */
    private Resolution createJsonResolution( Throwable exc, Class<? extends ActionBean> actionBeanClass )
    {
        JsonDataMap jsRoot = new JsonDataMap();
        jsRoot.put( "success", Boolean.FALSE );
        jsRoot.put( "errorType", AjaxActionErrorType.EXCEPTION );

        // This list always holds exactly one entry here.
        List<Map<String, Object>> jsErrors = new ArrayList<Map<String, Object>>();
        jsRoot.put( "errors", jsErrors );

        JsonDataMap jsError = new JsonDataMap();
        // Message and stack trace are HTML-escaped before serialization, so markup characters
        // reach the client as entities such as &lt; rather than as raw text.
        jsError.put( "msg", StringEscapeUtils.escapeHtml4( getExceptionMessage( exc ) ) );
        jsError.put( "stackTrace", StringEscapeUtils.escapeHtml4( CommonUtils.getStackTrace( exc ) ) );
        jsErrors.add( jsError );

        // When no ActionBean class is known, the source key is left out entirely rather than set
        // to null.
        if ( actionBeanClass != null )
        {
            jsRoot.put( "source", actionBeanClass.getName() );
        }

        StreamingResolution res = new StreamingResolution( "application/json", this.jsonSerializer.serializeObject( jsRoot ) );
        res.setCharacterEncoding( "UTF-8" );

        return res;
    }

    /**
     * Returns the {@code exc} exception message, or the simple name of the exception class
     * if the message is blank.
     *
     * @param exc an exception.
     * @return the {@code exc} exception message.
     */
    private String getExceptionMessage( Throwable exc )
    {
        String msg = exc.getLocalizedMessage();
        // Covers null, empty and whitespace-only messages, so the client always receives at least
        // the exception class name.
        if ( StringUtils.isBlank( msg ) )
        {
            msg = exc.getClass().getSimpleName();
        }

        return msg;
    }
}

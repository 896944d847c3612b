/*
 * Turns exceptions raised during Ajax requests into JSON error responses. License, authentication
 * and authorization failures each get their own errorType, and every other exception goes to the
 * CommonExceptionHandler superclass. handleAjaxException picks a branch from the class of the
 * cause. One of three private builders then fills a JsonDataMap with the success flag, errorType,
 * a one-element errors list and an optional source. sendResolution streams the serialized map as
 * UTF-8 application/json.
 */
package com.selnotec.web.stripes.exception;

import com.selnotec.common.CommonUtils;
import com.selnotec.common.json.JsonDataMap;
import com.selnotec.common.web.stripes.action.AjaxActionErrorType;
import com.selnotec.common.web.stripes.exception.CommonExceptionHandler;
import com.selnotec.core.json.SelnoTecJsonSerializer;
import com.selnotec.domain.security.UserNotAuthenticatedException;
import com.selnotec.domain.security.UserNotAuthorizedException;
import com.selnotec.license.v1_0.LicenseException;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelnoTecExceptionHandler
    extends CommonExceptionHandler
{
  private static final Logger log = LoggerFactory.getLogger( SelnoTecExceptionHandler.class );

  /**
   * The instanceof tests run on the value CommonUtils.getCause returns, not on the throwable
   * itself, so a license or security exception wrapped inside another exception still reaches its
   * own branch.
   */
  @Override
  protected void handleAjaxException( Throwable throwable, HttpServletRequest request,
                                      HttpServletResponse response, Class<? extends ActionBean> actionBeanClass )
      throws ServletException, IOException
  {
    Throwable cause = CommonUtils.getCause( throwable );

    if ( cause instanceof LicenseException )
    {
      handleLicenseException( ( LicenseException ) cause, request, response, actionBeanClass );
    }
    else if ( cause instanceof UserNotAuthenticatedException )
    {
      handleUserNotAuthenticated( ( UserNotAuthenticatedException ) cause, request, response, actionBeanClass );
    }
    else if ( cause instanceof UserNotAuthorizedException )
    {
      handleUserNotAuthorized( ( UserNotAuthorizedException ) cause, request, response, actionBeanClass );
    }
    else
    {
      // The superclass receives the original throwable rather than the unwrapped cause tested
      // above.
      super.handleAjaxException( throwable, request, response, actionBeanClass );
    }
  }

  /**
   * Writes {success: false, errorType, errors: [{msg, exceptionType, exceptionStackTrace}],
   * source}. handleUserNotAuthenticated and handleUserNotAuthorized use the same shape, so keep all
   * three in step.
   */
  private void handleLicenseException( LicenseException exc, HttpServletRequest request, HttpServletResponse response, Class<? extends ActionBean> actionBeanType )
      throws ServletException, IOException
  {
    JsonDataMap jsRoot = new JsonDataMap();

    // Set the success flag to false.
    jsRoot.put( "success", Boolean.FALSE );

    // errorType is the only root field that differs between the three builders: APPLICATION here,
    // AUTHENTICATION and AUTHORIZATION in the other two.
    jsRoot.put( "errorType", AjaxActionErrorType.APPLICATION );

    JsonDataMap jsError = new JsonDataMap();
    jsError.put( "msg", exc.getLocalizedMessage() );
    jsError.put( "exceptionType", exc.getClass().getName() );
    // The whole stack trace goes into the response body as one string inside the error entry.
    jsError.put( "exceptionStackTrace", CommonUtils.getStackTrace( exc ) );

    // Add the error object to the errors array.
    List<Map<String, Object>> jsErrors = new ArrayList<>();
    // errors is a list even though it only ever holds this one entry.
    jsErrors.add( jsError );

    jsRoot.put( "errors", jsErrors );

    // Set the source.
    if ( actionBeanType != null )
    {
      // When no action bean class is known, source is left out of the map entirely rather than
      // written as null.
      jsRoot.put( "source", actionBeanType.getName() );
    }

    // The map is serialized to a String before the resolution exists, so a serializer failure is
    // thrown here, before sendResolution and outside its logging.
    StreamingResolution res = new StreamingResolution( "application/json", SelnoTecJsonSerializer.INSTANCE.serializeObject( jsRoot ) );
    // Fixes the response charset to UTF-8 so non-ASCII text in msg is encoded predictably.
    res.setCharacterEncoding( "UTF-8" );

    sendResolution( res, request, response );
  }

  private void handleUserNotAuthenticated( UserNotAuthenticatedException exc, HttpServletRequest request, HttpServletResponse response, Class<? extends ActionBean> actionBeanType )
      throws ServletException, IOException
  {
    JsonDataMap jsRoot = new JsonDataMap();

    // Set the success flag to false.
    jsRoot.put( "success", Boolean.FALSE );

    // Apart from this errorType, the body is built exactly as in handleLicenseException.
    jsRoot.put( "errorType", AjaxActionErrorType.AUTHENTICATION );

    JsonDataMap jsError = new JsonDataMap();
    jsError.put( "msg", exc.getLocalizedMessage() );
    jsError.put( "exceptionType", exc.getClass().getName() );
    jsError.put( "exceptionStackTrace", CommonUtils.getStackTrace( exc ) );

    // Add the error object to the errors array.
    List<Map<String, Object>> jsErrors = new ArrayList<>();
    jsErrors.add( jsError );

    jsRoot.put( "errors", jsErrors );

    // Set the source.
    if ( actionBeanType != null )
    {
      jsRoot.put( "source", actionBeanType.getName() );
    }

    StreamingResolution res = new StreamingResolution( "application/json", SelnoTecJsonSerializer.INSTANCE.serializeObject( jsRoot ) );
    res.setCharacterEncoding( "UTF-8" );

    sendResolution( res, request, response );
  }

  private void handleUserNotAuthorized( UserNotAuthorizedException exc, HttpServletRequest request, HttpServletResponse response, Class<? extends ActionBean> actionBeanType )
      throws ServletException, IOException
  {
    JsonDataMap jsRoot = new JsonDataMap();

    // Set the success flag to false.
    jsRoot.put( "success", Boolean.FALSE );

    jsRoot.put( "errorType", AjaxActionErrorType.AUTHORIZATION );

    JsonDataMap jsError = new JsonDataMap();
    jsError.put( "msg", exc.getLocalizedMessage() );
    jsError.put( "exceptionType", exc.getClass().getName() );
    jsError.put( "exceptionStackTrace", CommonUtils.getStackTrace( exc ) );
    // requiredPermissions is written only for authorization failures and is the one field beyond
    // the shape described on handleLicenseException.
    jsError.put( "requiredPermissions", exc.getRequiredPermissions() );

    // Add the error object to the errors array.
    List<Map<String, Object>> jsErrors = new ArrayList<>();
    jsErrors.add( jsError );

    jsRoot.put( "errors", jsErrors );

    // Set the source.
    if ( actionBeanType != null )
    {
      jsRoot.put( "source", actionBeanType.getName() );
    }

    StreamingResolution res = new StreamingResolution( "application/json", SelnoTecJsonSerializer.INSTANCE.serializeObject( jsRoot ) );
    res.setCharacterEncoding( "UTF-8" );

    sendResolution( res, request, response );
  }

  /**
   * Executes the resolution against the response. ServletException and IOException are logged and
   * rethrown unchanged, while any other exception, runtime ones included, is logged and wrapped in
   * a ServletException so callers only ever see the declared types.
   */
  private void sendResolution( Resolution res, HttpServletRequest request, HttpServletResponse response )
      throws ServletException, IOException
  {
    try
    {
      res.execute( request, response );
    }
    catch ( ServletException | IOException e )
    {
      // The guard skips building the message string, which calls res.toString(), when error
      // logging is switched off.
      if ( log.isErrorEnabled() )
      {
        log.error( "Error executing JSON streaming resolution: " + res + " due to the following exception.", e );
      }

      throw e;
    }
    catch ( Exception e )
    {
      if ( log.isErrorEnabled() )
      {
        log.error( "Error executing JSON streaming resolution: " + res + " due to the following exception.", e );
      }
      throw new ServletException( e );
    }
  }
}

package com.selnotec.common.web.stripes.exception;

import com.selnotec.common.json.JacksonJsonSerializer;
import com.selnotec.common.web.stripes.action.extjs.ExtJsAjaxActionBase;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sourceforge.stripes.action.ActionBean;
import net.sourceforge.stripes.config.Configuration;
import net.sourceforge.stripes.controller.StripesConstants;
import net.sourceforge.stripes.exception.ExceptionHandler;
import net.sourceforge.stripes.util.HttpUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stripes exception handler that answers exceptions raised during AJAX requests with a JSON
 * error (see {@link #handleAjaxException}) and rethrows all others to the servlet container.
 * A request is an AJAX request when its action bean is an {@link ExtJsAjaxActionBase} or it
 * carries the header {@code X-Requested-With: XMLHttpRequest}.
 */
public class CommonExceptionHandler
    implements ExceptionHandler
{
    private static final Logger log = LoggerFactory.getLogger( CommonExceptionHandler.class );

    private final AjaxExceptionProcessor ajaxExceptionProcessor = new AjaxExceptionProcessor( new JacksonJsonSerializer() );

    private Configuration configuration;

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( Configuration configuration )
        throws Exception
    {
        this.configuration = configuration;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handle( Throwable throwable, HttpServletRequest request, HttpServletResponse response )
        throws ServletException, IOException
    {
        Class<? extends ActionBean> actionBeanClass = getActionBeanClass( request );

        if ( ( actionBeanClass != null && ExtJsAjaxActionBase.class.isAssignableFrom( actionBeanClass ) )
            || "XMLHttpRequest".equals( request.getHeader( "X-Requested-With" ) ) )
        {
            handleAjaxException( throwable, request, response, actionBeanClass );
        }
        else if ( throwable instanceof ServletException )
        {
            throw ( ServletException ) throwable;
        }
        else if ( throwable instanceof IOException )
        {
            throw ( IOException ) throwable;
        }
        else
        {
            throw new ServletException( throwable );
        }
    }

    /**
     * Answers an exception raised during an AJAX request: renders it as a JSON error into the response.
     *
     * @param throwable       thrown exception.
     * @param request         HTTP request.
     * @param response        HTTP response.
     * @param actionBeanClass action bean class of the request, may be {@code null}.
     * @throws ServletException if rendering the error fails.
     * @throws IOException      if writing the response fails.
     */
    protected void handleAjaxException( Throwable throwable, HttpServletRequest request, HttpServletResponse response,
                                        Class<? extends ActionBean> actionBeanClass )
        throws ServletException, IOException
    {
        ajaxExceptionProcessor.process( throwable, request, response, actionBeanClass );
    }

    /**
     * Returns the class of the action bean handling the request: the bean Stripes has put into
     * the request, else the bean bound to the requested URL; {@code null} if there is none.
     */
    private Class<? extends ActionBean> getActionBeanClass( HttpServletRequest request )
    {
        ActionBean actionBean = ( ActionBean ) request.getAttribute( StripesConstants.REQ_ATTR_ACTION_BEAN );
        if ( actionBean != null )
        {
            return actionBean.getClass();
        }

        try
        {
            return configuration.getActionResolver().getActionBeanType( HttpUtil.getRequestedPath( request ) );
        }
        catch ( RuntimeException e )
        {
            log.debug( "Cannot resolve the action bean of the request.", e );
            return null;
        }
    }
}

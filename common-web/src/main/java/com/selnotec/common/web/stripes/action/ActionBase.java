package com.selnotec.common.web.stripes.action;

import com.selnotec.common.spring.SpringContext;
import com.selnotec.common.web.WebUtils;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sourceforge.stripes.action.ActionBean;
import net.sourceforge.stripes.action.ActionBeanContext;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.validation.SimpleError;
import net.sourceforge.stripes.validation.ValidationError;
import net.sourceforge.stripes.validation.ValidationErrorHandler;
import net.sourceforge.stripes.validation.ValidationErrors;

import org.springframework.context.MessageSource;

/**
 * Base class of Stripes action beans: holds the action bean context and offers access to the
 * request, response, session, locale and localized messages.
 * <p>
 * Messages are looked up in the Spring bean {@code messageSource}. A key starting with
 * {@code "@."} is global and looked up without that prefix; any other key is looked up as
 * {@code <action class name>.<key>}, trying the superclasses of the action class in turn.
 */
public abstract class ActionBase
    implements ActionBean, ValidationErrorHandler
{
    /** Prefix of global message keys. */
    private static final String GLOBAL_KEY_PREFIX = "@.";

    /** Spring bean name of the message source. */
    private static final String MESSAGE_SOURCE_BEAN_NAME = "messageSource";

    private static final ResolutionHelper RESOLUTION_HELPER = new ResolutionHelper();

    private ActionBeanContext context;

    /**
     * {@inheritDoc}
     */
    @Override
    public ActionBeanContext getContext()
    {
        return context;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setContext( ActionBeanContext context )
    {
        this.context = context;
    }

    /**
     * Returns the locale of the current request, as chosen by the Stripes {@code LocalePicker}.
     *
     * @return the request locale.
     */
    public Locale getLocale()
    {
        return context.getLocale();
    }

    /**
     * Returns {@code null}, so Stripes handles validation errors in its default way. Subclasses
     * override this to answer validation errors themselves.
     *
     * @param errors validation errors of the request.
     * @return {@code null}.
     * @throws Exception in overriding methods.
     */
    @Override
    public Resolution handleValidationErrors( ValidationErrors errors )
        throws Exception
    {
        return null;
    }

    /**
     * @return the current HTTP request.
     */
    protected HttpServletRequest getRequest()
    {
        return context.getRequest();
    }

    /**
     * @return the current HTTP response.
     */
    protected HttpServletResponse getResponse()
    {
        return context.getResponse();
    }

    /**
     * @return the HTTP session of the current request, created if there is none yet.
     */
    protected HttpSession getSession()
    {
        return context.getRequest().getSession();
    }

    /**
     * @return helper creating resolutions.
     */
    protected ResolutionHelper getResolutionHelper()
    {
        return RESOLUTION_HELPER;
    }

    /**
     * Returns the URL of the web application as the client sees it: scheme, host, port and
     * context path.
     *
     * @return the absolute application URL, without a trailing slash.
     */
    protected String getApplicationUrl()
    {
        HttpServletRequest req = getRequest();
        return WebUtils.createAbsoluteUrl( req.getScheme(), WebUtils.getVirtualHost( req ), WebUtils.getVirtualPortNumber( req ),
            req.getContextPath(), null );
    }

    /**
     * Returns the message for the key in the locale of the request, formatted with the arguments.
     *
     * @param key  message key, global when starting with {@code "@."}, else relative to the action class.
     * @param args message arguments.
     * @return the localized message, or {@code key} itself if no message is defined for it.
     */
    protected String getLocalizedMessage( String key, Object... args )
    {
        MessageSource messageSource = SpringContext.getCurrent().getBean( MESSAGE_SOURCE_BEAN_NAME, MessageSource.class );
        Locale locale = getLocale();

        String msg = null;
        if ( key.startsWith( GLOBAL_KEY_PREFIX ) )
        {
            msg = messageSource.getMessage( key.substring( GLOBAL_KEY_PREFIX.length() ), args, null, locale );
        }
        else
        {
            for ( Class<?> clazz = getClass(); msg == null && clazz != Object.class; clazz = clazz.getSuperclass() )
            {
                msg = messageSource.getMessage( clazz.getName() + "." + key, args, null, locale );
            }
        }

        return msg == null ? key : msg;
    }

    /**
     * Adds a global validation error with the localized message (see {@link #getLocalizedMessage}).
     *
     * @param key  message key.
     * @param args message arguments.
     */
    protected void addLocalizedValidationError( String key, Object... args )
    {
        context.getValidationErrors().addGlobalError( createLocalizedError( key, args ) );
    }

    /**
     * Creates a validation error with the localized message (see {@link #getLocalizedMessage}).
     *
     * @param key  message key.
     * @param args message arguments.
     * @return the validation error.
     */
    protected ValidationError createLocalizedError( String key, Object... args )
    {
        // SimpleError formats its message with the field name as {0} and the field value as {1},
        // followed by its parameters; "{2}" renders the already formatted message unchanged.
        return new SimpleError( "{2}", getLocalizedMessage( key, args ) );
    }
}

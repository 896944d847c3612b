package com.selnotec.common.web.stripes.i18n;

import com.selnotec.common.spring.SpringContext;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import net.sourceforge.stripes.config.Configuration;
import net.sourceforge.stripes.localization.LocalePicker;

/**
 * Stripes {@link LocalePicker} that delegates to Spring beans: the locale is picked by the bean
 * {@code localeSelector} ({@link IRequestLocaleSelector}), the character encoding by the only
 * bean of type {@link IRequestEncodingSelector}. The beans are looked up at first use.
 */
public class SpringLocalePicker
    implements LocalePicker
{
    /** Spring bean name of the locale selector. */
    private static final String LOCALE_SELECTOR_BEAN_NAME = "localeSelector";

    private volatile IRequestLocaleSelector localeSelector;

    private volatile IRequestEncodingSelector encodingSelector;

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( Configuration configuration )
        throws Exception
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Locale pickLocale( HttpServletRequest request )
    {
        if ( localeSelector == null )
        {
            localeSelector = SpringContext.getCurrent().getBean( LOCALE_SELECTOR_BEAN_NAME, IRequestLocaleSelector.class );
        }
        return localeSelector.getLocaleForRequest( request );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String pickCharacterEncoding( HttpServletRequest request, Locale locale )
    {
        if ( encodingSelector == null )
        {
            encodingSelector = SpringContext.getCurrent().getBean( IRequestEncodingSelector.class );
        }
        return encodingSelector.getEncodingForRequest( request, locale );
    }
}

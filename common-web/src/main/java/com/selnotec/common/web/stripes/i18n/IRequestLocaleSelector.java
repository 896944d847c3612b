package com.selnotec.common.web.stripes.i18n;

import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Selects the locale in which a request is answered.
 *
 * @see SpringLocalePicker
 */
public interface IRequestLocaleSelector
{
    /**
     * Returns the locale to answer the request in.
     *
     * @param request HTTP request.
     * @return one of the supported locales.
     */
    Locale getLocaleForRequest( HttpServletRequest request );

    /**
     * @return the locales that the application supports.
     */
    List<Locale> getSupportedLocales();
}

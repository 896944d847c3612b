package com.selnotec.common.web.stripes.i18n;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Selects the character encoding of a request.
 *
 * @see SpringLocalePicker
 */
public interface IRequestEncodingSelector
{
    /**
     * Returns the character encoding to decode the request with.
     *
     * @param request HTTP request.
     * @param locale  locale selected for the request.
     * @return the encoding name, or {@code null} to keep the encoding of the request.
     */
    String getEncodingForRequest( HttpServletRequest request, Locale locale );
}

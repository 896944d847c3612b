/*
 * Builds a text dump of an HTTP request for debugging: its method, full URL with query string,
 * each header value, each parameter and the session id, one item per line, each line ending with
 * the common newline constant.
 */
package com.selnotec.common.web;

import com.selnotec.common.CommonConst;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Debugging helpers for the web tier.
 */
public final class WebDebug
{
    private WebDebug()
    {
    }

    /**
     * Returns a multi-line text describing the given request: method, URL, headers, parameters
     * and session ID.
     *
     * @param req HTTP request to describe.
     * @return text describing the request.
     */
    public static String dumpRequest( HttpServletRequest req )
    {
        StringBuilder sb = new StringBuilder();

        // The servlet API builds a new buffer without the query string on each call, so the query
        // is appended here, and appending does not change the request.
        StringBuffer url = req.getRequestURL();
        if ( req.getQueryString() != null )
        {
            url.append( '?' ).append( req.getQueryString() );
        }
        sb.append( "Method: " ).append( req.getMethod() ).append( CommonConst.NL );
        sb.append( "URL: " ).append( url ).append( CommonConst.NL );

        sb.append( "Headers:" ).append( CommonConst.NL );
        Enumeration<String> headerNames = req.getHeaderNames();
        // The container may return null when it does not allow header access, hence the null
        // check.
        while ( headerNames != null && headerNames.hasMoreElements() )
        {
            String name = headerNames.nextElement();
            Enumeration<String> values = req.getHeaders( name );
            // A header sent twice gives two lines, one for each value.
            while ( values.hasMoreElements() )
            {
                sb.append( "  " ).append( name ).append( ": " ).append( values.nextElement() ).append( CommonConst.NL );
            }
        }

        sb.append( "Parameters:" ).append( CommonConst.NL );
        for ( Map.Entry<String, String[]> param : req.getParameterMap().entrySet() )
        {
            // Prints all values of a parameter, e.g. id = [1, 2].
            sb.append( "  " ).append( param.getKey() ).append( " = " ).append( Arrays.toString( param.getValue() ) ).append( CommonConst.NL );
        }

        // Passing false keeps the dump from creating a session; with none, the line reads Session
        // ID: null.
        HttpSession session = req.getSession( false );
        sb.append( "Session ID: " ).append( session == null ? null : session.getId() ).append( CommonConst.NL );

        return sb.toString();
    }
}

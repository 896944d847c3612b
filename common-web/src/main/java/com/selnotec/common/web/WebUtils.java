package com.selnotec.common.web;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet API helpers: cookies, sessions and URLs as the client sees them.
 */
public final class WebUtils
{
    /** Request header set by reverse proxies that holds the host requested by the client. */
    private static final String HEADER_FORWARDED_HOST = "X-Forwarded-Host";

    /** Request header set by reverse proxies that holds the port requested by the client. */
    private static final String HEADER_FORWARDED_PORT = "X-Forwarded-Port";

    private WebUtils()
    {
    }

    /**
     * Returns the value of the named cookie sent with the request.
     *
     * @param name cookie name.
     * @param req  HTTP request.
     * @return the cookie value, or {@code null} if the request carries no such cookie.
     */
    public static String getCookieValue( String name, HttpServletRequest req )
    {
        Cookie[] cookies = req.getCookies();
        if ( cookies != null )
        {
            for ( Cookie cookie : cookies )
            {
                if ( name.equals( cookie.getName() ) )
                {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Adds a cookie to the response, valid for the context path of the web application.
     *
     * @param name      cookie name.
     * @param value     cookie value.
     * @param maxAgeSec maximum age of the cookie in seconds.
     * @param req       HTTP request.
     * @param res       HTTP response to add the cookie to.
     */
    public static void setCookieValue( String name, String value, int maxAgeSec, HttpServletRequest req, HttpServletResponse res )
    {
        Cookie cookie = new Cookie( name, value );
        cookie.setMaxAge( maxAgeSec );
        // the root context has an empty context path, which is not a valid cookie path
        String contextPath = req.getContextPath();
        cookie.setPath( contextPath.isEmpty() ? "/" : contextPath );
        res.addCookie( cookie );
    }

    /**
     * Invalidates the current HTTP session of the request (if any) and creates a new one.
     *
     * @param req            HTTP request.
     * @param copyAttributes {@code true} to copy the attributes of the old session into the new one.
     * @return the new HTTP session.
     */
    public static HttpSession replaceSession( HttpServletRequest req, boolean copyAttributes )
    {
        Map<String, Object> attributes = new HashMap<String, Object>();

        HttpSession oldSession = req.getSession( false );
        if ( oldSession != null )
        {
            if ( copyAttributes )
            {
                for ( String name : Collections.list( oldSession.getAttributeNames() ) )
                {
                    attributes.put( name, oldSession.getAttribute( name ) );
                }
            }
            oldSession.invalidate();
        }

        HttpSession newSession = req.getSession( true );
        for ( Map.Entry<String, Object> attribute : attributes.entrySet() )
        {
            newSession.setAttribute( attribute.getKey(), attribute.getValue() );
        }
        return newSession;
    }

    /**
     * Returns the host name the client sent the request to: the host forwarded by a reverse
     * proxy ({@code X-Forwarded-Host}), else the server name of the request.
     *
     * @param req HTTP request.
     * @return the host name as the client sees it.
     */
    public static String getVirtualHost( HttpServletRequest req )
    {
        String forwardedHost = getFirstHeaderValue( req, HEADER_FORWARDED_HOST );
        if ( forwardedHost == null )
        {
            return req.getServerName();
        }

        // strip a port, but not the colons of a bracketed IPv6 address
        int colon = forwardedHost.lastIndexOf( ':' );
        return colon > forwardedHost.lastIndexOf( ']' ) ? forwardedHost.substring( 0, colon ) : forwardedHost;
    }

    /**
     * Returns the port number the client sent the request to: the port forwarded by a reverse
     * proxy ({@code X-Forwarded-Port}), else the server port of the request.
     *
     * @param req HTTP request.
     * @return the port number as the client sees it.
     */
    public static int getVirtualPortNumber( HttpServletRequest req )
    {
        String forwardedPort = getFirstHeaderValue( req, HEADER_FORWARDED_PORT );
        return forwardedPort == null ? req.getServerPort() : Integer.parseInt( forwardedPort );
    }

    /**
     * Builds an absolute URL. The port is left out when it is the default port of the scheme.
     *
     * @param scheme URL scheme, e.g. {@code http}.
     * @param host   host name.
     * @param port   port number.
     * @param path   path starting with {@code /}, may be {@code null}.
     * @param query  query string without the leading {@code ?}, may be {@code null}.
     * @return the absolute URL.
     */
    public static String createAbsoluteUrl( String scheme, String host, int port, String path, String query )
    {
        StringBuilder url = new StringBuilder( scheme ).append( "://" ).append( host );

        boolean defaultPort = ( port == 80 && "http".equalsIgnoreCase( scheme ) ) || ( port == 443 && "https".equalsIgnoreCase( scheme ) );
        if ( port > 0 && !defaultPort )
        {
            url.append( ':' ).append( port );
        }
        if ( path != null )
        {
            url.append( path );
        }
        if ( query != null )
        {
            url.append( '?' ).append( query );
        }
        return url.toString();
    }

    /**
     * Normalizes the URL: removes {@code .} and {@code ..} segments and repeated slashes from its path.
     *
     * @param url URL to normalize.
     * @return the normalized URL.
     * @throws IllegalArgumentException if {@code url} is not a valid URI.
     */
    public static URI normalizeUrl( String url )
    {
        return URI.create( url ).normalize();
    }

    /**
     * Returns the first of the comma-separated values of the request header (the one added by
     * the proxy nearest to the client), trimmed, or {@code null} if the header is absent or empty.
     */
    private static String getFirstHeaderValue( HttpServletRequest req, String headerName )
    {
        String value = req.getHeader( headerName );
        if ( value == null )
        {
            return null;
        }

        int comma = value.indexOf( ',' );
        value = ( comma < 0 ? value : value.substring( 0, comma ) ).trim();
        return value.isEmpty() ? null : value;
    }
}

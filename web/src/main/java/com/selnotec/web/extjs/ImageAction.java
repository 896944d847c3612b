/*
 * Stripes action that checks whether an authenticated user's URL points at a reachable image and
 * reports the result as JSON. The "check" event resolves the URL's host and rejects it with a
 * field validation error if any resolved address is internal. Otherwise it sends a single GET that
 * does not follow redirects and returns the status code and every response header. "success" is
 * true only for a 200 response whose Content-Type starts with "image/". I/O failures become an
 * ActionException, and the HTTP client is closed on every path.
 */
package com.selnotec.web.extjs;

import com.selnotec.common.json.JsonDataMap;
import com.selnotec.common.text.StringUtils;
import com.selnotec.common.web.stripes.action.ActionException;
import com.selnotec.domain.security.RequiresAuthentication;
import com.selnotec.web.SelnoTecExtJsAjaxActionBase;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.sourceforge.stripes.action.HandlesEvent;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.UrlBinding;
import net.sourceforge.stripes.validation.Validate;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * This Stripes action bean determines the availability and MIME type of an image at a given URL.
 * </p>
 */
@RequiresAuthentication
@UrlBinding("/Image.action")
public class ImageAction extends SelnoTecExtJsAjaxActionBase
{
  private static final Logger log = LoggerFactory.getLogger( ImageAction.class );

  /**
   * Both limits are in milliseconds (5000): one bounds establishing the connection, the other
   * bounds each wait for response data.
   */
  private static final int HTTP_CONNECT_TIMEOUT = 5 * 1000;
  private static final int HTTP_SOCKET_TIMEOUT = 5 * 1000;

  /**
   * Required only for the "check" event, so other events can run without a URL.
   */
  @Validate(required = true, on = "check")
  private URL url;

  public URL getUrl()
  {
    return url;
  }

  public void setUrl( URL url )
  {
    this.url = url;
  }

  @HandlesEvent("check")
  public Resolution onCheck()
  {
    JsonDataMap jsRoot = new JsonDataMap();

    // Redirects are disabled so the response is judged as returned, and a Location header cannot
    // send the request to a host the address check below never saw.
    HttpClient httpClient = HttpClientBuilder.create().
        setUserAgent( getFullProductName() ).
        disableRedirectHandling().
        setDefaultRequestConfig( RequestConfig.custom().
            setConnectTimeout( HTTP_CONNECT_TIMEOUT ).
            setSocketTimeout( HTTP_SOCKET_TIMEOUT ).
            build() ).
        build();

    try
    {
      // only outside hosts are fetched: no loopback, link-local or internal network address
      for ( InetAddress address : InetAddress.getAllByName( url.getHost() ) )
      {
        // Every resolved address is tested, so one internal address is enough to reject the URL.
        // The last clause catches IPv6 unique-local addresses (fc00::/7): a first byte of 0xfd
        // masked with 0xfe gives 0xfc.
        if ( address.isLoopbackAddress() || address.isAnyLocalAddress() || address.isLinkLocalAddress() ||
             address.isSiteLocalAddress() || address.isMulticastAddress() ||
             ( address instanceof Inet6Address && ( address.getAddress()[0] & 0xfe ) == 0xfc ) )
        {
          // The URL is HTML-escaped because it is echoed back inside the error message.
          addLocalizedFieldValidationError( "url", "internalAddress", StringEscapeUtils.escapeHtml4( url.toString() ) );
          return createJsonValidationErrorsResolution();
        }
      }

      HttpGet request = new HttpGet( url.toString() );

      HttpResponse response = httpClient.execute( request );

      int statusCode = response.getStatusLine().getStatusCode();

      JsonDataMap jsData = new JsonDataMap();

      jsData.put( "statusCode", statusCode );

      List<JsonDataMap> jsHeaders = new ArrayList<JsonDataMap>();
      String contentType = null;

      HeaderIterator headerIterator = response.headerIterator();
      while ( headerIterator.hasNext() )
      {
        Header header = headerIterator.nextHeader();

        JsonDataMap jsHeader = new JsonDataMap();

        jsHeader.put( "name", header.getName() );
        jsHeader.put( "value", header.getValue() );

        // Header names are compared case-insensitively, and if several Content-Type headers
        // arrive, the last one wins. Lowercasing the value lets "Image/PNG" pass the "image/"
        // prefix test.
        if ( "content-type".equals( header.getName().toLowerCase() ) )
          contentType = header.getValue().toLowerCase();

        jsHeaders.add( jsHeader );
      }

      jsData.put( "headers", jsHeaders );

      jsRoot.put( "data", jsData );

      // Headers and status code are returned whatever the outcome. For example, 200 with
      // "text/html" gives false, and 302 gives false even with an image type.
      if ( statusCode == HttpStatus.SC_OK )
      {
        if ( StringUtils.isNotBlank( contentType ) && contentType.startsWith( "image/" ) )
        {
          log.debug( "Image URL: {} returned OK status code and image content type: {}", url, contentType );

          jsRoot.put( "success", Boolean.TRUE );
        }
        else
        {
          log.debug( "Image URL: {} returned non-image content type: {}", url, contentType );

          jsRoot.put( "success", Boolean.FALSE );
        }
      }
      else
      {
        log.debug( "Image URL: {} returned non-OK status code: {}", url, statusCode );

        jsRoot.put( "success", Boolean.FALSE );
      }

      jsRoot.put( "data", jsData );
    }
    catch ( IOException e )
    {
      // An unresolvable host (UnknownHostException is an IOException) or a timeout ends here as an
      // exception, not as a JSON false.
      throw new ActionException( "Error checking for image existence.", e );
    }
    finally
    {
      // Runs on the early validation-error return too, so the client is released on every path.
      HttpClientUtils.closeQuietly( httpClient );
    }

    return createJsonResolution( jsRoot );
  }
}

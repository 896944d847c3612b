package com.selnotec.common.ws;

import com.selnotec.common.ws.handler.SOAPLoggingHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.ws.Binding;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.Handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common utility methods for working with web-service clients.
 */
public class WSClientUtils
{
  private static final Logger log = LoggerFactory.getLogger( WSClientUtils.class );

  /**
   * Kept as Integer so null timeouts store the same value type as explicit ones.
   */
  private static final Integer DEFAULT_CONNECT_TIMEOUT_MILLIS = 10000; // 10 seconds
  private static final Integer DEFAULT_SO_TIMEOUT_MILLIS = 5000; // 5 seconds

  /**
   * Static methods only; not meant to be instantiated.
   */
  private WSClientUtils()
  {
  }

  /**
   * Sets the specified endpoint URL on the supplied web-service client port.
   *
   * @param port web-service client port.
   * @param endpointUrl new endpoint URL.
   */
  public static <T> void setEndpointUrl( T port, String endpointUrl )
  {
    if ( port instanceof BindingProvider )
    {
      BindingProvider bindingProvider = (BindingProvider) port;
      
      // Overwrites any endpoint address set earlier on this port.
      bindingProvider.getRequestContext().put( BindingProvider.ENDPOINT_ADDRESS_PROPERTY, endpointUrl );
      log.debug( "Set endpoint URL of web-service client: {} to {}", port, endpointUrl );
    }
    else
    {
      // A null port also ends up here, and getClass then throws NullPointerException instead.
      throw new IllegalArgumentException( "Passed web-service client: " + port.getClass().getName() + " is not " +
                                          BindingProvider.class.getName() + " subclass." );
    }
  }

  /**
   * Sets the specified connect timeout (in seconds) on the supplied web-service client port.
   *
   * @param port web-service client port.
   * @param connectTimeout connect timeout, in seconds.
   */
  public static <T> void setConnectTimeout( T port, Long connectTimeout )
  {
    if ( port instanceof BindingProvider )
    {
      BindingProvider bindingProvider = (BindingProvider) port;
      Map<String, Object> requestContext = bindingProvider.getRequestContext();

      // A null timeout means "use the default" rather than leaving the property unset.
      if ( connectTimeout == null )
      {
        log.debug( "About to set default connect timeout ({} second(s)) on web-service client: {}",
                   DEFAULT_CONNECT_TIMEOUT_MILLIS / 1000, port );
        
        // The same value goes under both property names, so the two never disagree.
        requestContext.put( "com.sun.xml.ws.connect.timeout", DEFAULT_CONNECT_TIMEOUT_MILLIS );
        requestContext.put( "javax.xml.ws.client.connectionTimeout", DEFAULT_CONNECT_TIMEOUT_MILLIS );
      }
      else
      {
        log.debug( "About to set connect timeout ({} second(s)) on web-service client: {}", connectTimeout, port );

        // Seconds become milliseconds, stored as an Integer like the default: 30 gives 30000. The
        // long product is cast to int, so values above 2147483 seconds wrap around. Negative
        // values are not rejected.
        requestContext.put( "com.sun.xml.ws.connect.timeout", (int) (connectTimeout * 1000) );
        requestContext.put( "javax.xml.ws.client.connectionTimeout", (int) (connectTimeout * 1000) );
      }
    }
    else
    {
      throw new IllegalArgumentException( "Passed web-service client: " + port.getClass().getName() + " is not " +
                                          BindingProvider.class.getName() + " subclass." );
    }
  }

  /**
   * Sets the specified SO timeout (in seconds) on the supplied web-service client port.
   *
   * @param port web-service client port.
   * @param soTimeout SO timeout, in seconds.
   */
  public static <T> void setSoTimeout( T port, Long soTimeout )
  {
    if ( port instanceof BindingProvider )
    {
      BindingProvider bindingProvider = (BindingProvider) port;
      Map<String, Object> requestContext = bindingProvider.getRequestContext();

      if ( soTimeout == null )
      {
        log.debug( "About to set default SO timeout ({} second(s)) on web-service client: {}",
                   DEFAULT_SO_TIMEOUT_MILLIS / 1000, port );

        // The same value goes under both property names, so the two never disagree.
        requestContext.put( "com.sun.xml.ws.request.timeout", DEFAULT_SO_TIMEOUT_MILLIS );
        requestContext.put( "javax.xml.ws.client.receiveTimeout", DEFAULT_SO_TIMEOUT_MILLIS );
      }
      else
      {
        log.debug( "About to set SO timeout ({} second(s)) on web-service client: {}", soTimeout, port );

        // Seconds become milliseconds, stored as an Integer like the default: 5 gives 5000. Values
        // above 2147483 seconds wrap when cast to int.
        requestContext.put( "com.sun.xml.ws.request.timeout", (int) (soTimeout * 1000) );
        requestContext.put( "javax.xml.ws.client.receiveTimeout", (int) (soTimeout * 1000) );
      }
    }
    else
    {
      throw new IllegalArgumentException( "Passed web-service client: " + port.getClass().getName() + " is not " +
                                          BindingProvider.class.getName() + " subclass." );
    }
  }

  /**
   * Adds a SOAP message logging handler to the supplied web-service port's handler chain.
   *
   * @param port web-service client port.
   */
  public static <T> void addSOAPLoggingHandler( T port )
  {
    WSClientUtils.maybeAddHandlerToHandlerChain( port, new SOAPLoggingHandler() );
  }

  /**
   * Sets the supplied HTTP basic authentication username/password on the requests issued by the supplied web-service
   * client port.
   *
   * @param port web-service client port.
   * @param username HTTP basic authentication username.
   * @param password HTTP basic authentication password.
   */
  public static <T> void setBasicAuthentication( T port, String username, String password )
  {
    if ( port instanceof BindingProvider )
    {
      BindingProvider bindingProvider = (BindingProvider) port;

      // These properties are set on the request context and apply to every later call made through
      // this port.
      bindingProvider.getRequestContext().put( BindingProvider.USERNAME_PROPERTY, username );
      bindingProvider.getRequestContext().put( BindingProvider.PASSWORD_PROPERTY, password );
    }
    else
    {
      throw new IllegalArgumentException( "Passed web-service client: " + port.getClass().getName() + " is not " +
                                          BindingProvider.class.getName() + " subclass." );
    }
  }

  /**
   * Adds a WS-Security UsernameToken security handler to the supplied web-service port's handler chain.
   *
   * @param port web-service client port.
   * @param username UsernameToken username.
   * @param password UsernameToken password.
   */
  public static <T> void addWSSUsernameTokenHandler( T port, String username, String password )
  {
    WSClientUtils.maybeAddHandlerToHandlerChain( port, new WSSUsernameTokenHandler( username, password ) );
  }

  /**
   * Adds the supplied handler to the supplied web-service port's handler chain, if a handler of the same class has
   * not been already added. The handler is supplied as a JAXWS {@link Handler} instance.
   *
   * @param port web-service client port.
   * @param handler handler to add.
   *
   * @return <code>true</code> if the handler was added, <code>false</code> otherwise.
   */
  private static <T> boolean maybeAddHandlerToHandlerChain( T port, Handler<?> handler )
  {
    if ( port instanceof BindingProvider )
    {
      BindingProvider bindingProvider = (BindingProvider) port;
      Binding binding = bindingProvider.getBinding();

      // Binding.getHandlerChain returns a copy, so adding to this list has no effect until
      // setHandlerChain is called below.
      List<Handler> handlerChain = binding.getHandlerChain();
      if ( handlerChain == null )
      {
        handlerChain = new ArrayList<Handler>();
      }

      // Duplicates are matched by exact class only, so a subclass is still added. A second handler
      // of the same class is dropped even if built with other arguments; for example, new
      // UsernameToken credentials are ignored and the first ones stay.
      for ( Handler existingHandler : handlerChain )
      {
        if ( existingHandler.getClass().equals( handler.getClass() ) )
        {
          // already present
          return false;
        }
      }

      handlerChain.add( handler );

      // Required to apply the change, because the list edited above is a copy.
      binding.setHandlerChain( handlerChain );

      log.debug( "Added {} to the handler chain of web-service client: {}", handler.getClass().getName(), port );
      return true;
    }
    else
    {
      throw new IllegalArgumentException( "Passed web-service client: " + port.getClass().getName() + " is not " +
                                          BindingProvider.class.getName() + " subclass." );
    }
  }
}

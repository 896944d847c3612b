/*
 * Stand-in: part of the example managed applications (stubs/quartz2-app, stubs/quartz1-app), which
 * stand in for a customer's Quartz application. It starts the JMX connector server through which the
 * web application reaches the scheduler and agent MBeans, as a customer's application would.
 */
package com.selnotec.stubs.jmx;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIServerSocketFactory;
import java.security.Provider;
import java.security.Security;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXPrincipal;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;
import javax.security.sasl.SaslServerFactory;

/**
 * Starts a JMX connector server bound to 127.0.0.1 on the platform MBean server.
 */
public final class ExampleJmxConnectorServer
{
  private ExampleJmxConnectorServer()
  {
  }

  /**
   * Starts the connector server.
   * <ul>
   *   <li>rmi: an RMI registry and the connector on the port; clients use
   *   service:jmx:rmi:///jndi/rmi://127.0.0.1:PORT/jmxrmi; with a username, the JMX credentials
   *   (String[] {username, password}) are checked.</li>
   *   <li>jmxmp: service:jmx:jmxmp://127.0.0.1:PORT; with a username, the SASL/PLAIN profile is
   *   required (the client's JMX credentials: String[] {username, password}).</li>
   * </ul>
   *
   * @param port the port
   * @param protocol "rmi" or "jmxmp"
   * @param username the username, or null for no authentication
   * @param password the password
   * @return the service URL that clients use
   * @throws IOException if the server cannot start
   */
  public static JMXServiceURL start( int port, String protocol, final String username, final String password )
    throws IOException
  {
    Map<String, Object> env = new HashMap<>();
    JMXServiceURL serverUrl;
    JMXServiceURL clientUrl;

    if ( "rmi".equals( protocol ) )
    {
      // the stubs handed to clients name 127.0.0.1
      System.setProperty( "java.rmi.server.hostname", "127.0.0.1" );

      // one factory instance, so that the registry and the connector share the port
      RMIServerSocketFactory loopbackSocketFactory = new RMIServerSocketFactory()
      {
        @Override
        public ServerSocket createServerSocket( int port ) throws IOException
        {
          return new ServerSocket( port, 0, InetAddress.getByName( "127.0.0.1" ) );
        }
      };
      LocateRegistry.createRegistry( port, null, loopbackSocketFactory );
      env.put( RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopbackSocketFactory );

      if ( username != null )
      {
        env.put( JMXConnectorServer.AUTHENTICATOR, new JMXAuthenticator()
        {
          @Override
          public Subject authenticate( Object credentials )
          {
            if ( credentials instanceof String[] && ( ( String[] ) credentials ).length == 2
                 && username.equals( ( ( String[] ) credentials )[0] ) && password.equals( ( ( String[] ) credentials )[1] ) )
            {
              return new Subject( true, Collections.singleton( new JMXPrincipal( username ) ),
                                  Collections.emptySet(), Collections.emptySet() );
            }
            throw new SecurityException( "Invalid credentials" );
          }
        } );
      }

      serverUrl = new JMXServiceURL( "service:jmx:rmi://127.0.0.1:" + port + "/jndi/rmi://127.0.0.1:" + port + "/jmxrmi" );
      clientUrl = new JMXServiceURL( "service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi" );
    }
    else if ( "jmxmp".equals( protocol ) )
    {
      // listen on the URL's address only, not on all addresses
      env.put( "jmx.remote.server.address.wildcard", "false" );

      if ( username != null )
      {
        Security.addProvider( new Provider( "SelnoTecStubSasl", 1.0, "SASL PLAIN server of the example applications" )
        {
          {
            put( "SaslServerFactory.PLAIN", PlainSaslServerFactory.class.getName() );
          }
        } );
        env.put( "jmx.remote.profiles", "SASL/PLAIN" );
        env.put( "jmx.remote.sasl.callback.handler", new CallbackHandler()
        {
          @Override
          public void handle( Callback[] callbacks ) throws UnsupportedCallbackException
          {
            String name = null;
            for ( Callback callback : callbacks )
            {
              if ( callback instanceof NameCallback )
              {
                name = ( ( NameCallback ) callback ).getDefaultName();
              }
              else if ( callback instanceof PasswordCallback )
              {
                // no password: the SASL server reports the username as not found
                if ( username.equals( name ) )
                {
                  ( ( PasswordCallback ) callback ).setPassword( password.toCharArray() );
                }
              }
              else if ( callback instanceof AuthorizeCallback )
              {
                AuthorizeCallback authorizeCallback = ( AuthorizeCallback ) callback;
                authorizeCallback.setAuthorized( authorizeCallback.getAuthenticationID().equals( authorizeCallback.getAuthorizationID() ) );
              }
              else
              {
                throw new UnsupportedCallbackException( callback );
              }
            }
          }
        } );
      }

      serverUrl = new JMXServiceURL( "service:jmx:jmxmp://127.0.0.1:" + port );
      clientUrl = serverUrl;
    }
    else
    {
      throw new IllegalArgumentException( "Unsupported protocol: " + protocol + " (rmi or jmxmp)" );
    }

    JMXConnectorServerFactory.newJMXConnectorServer( serverUrl, env, ManagementFactory.getPlatformMBeanServer() ).start();
    return clientUrl;
  }

  /**
   * A SASL PLAIN server (RFC 4616), which the JDK lacks: checks the password through the callback
   * handler's NameCallback and PasswordCallback, then the AuthorizeCallback.
   */
  public static class PlainSaslServerFactory implements SaslServerFactory
  {
    @Override
    public SaslServer createSaslServer( String mechanism, String protocol, String serverName, Map<String, ?> props,
                                        final CallbackHandler handler )
    {
      return new SaslServer()
      {
        private String authorizationId;

        @Override
        public String getMechanismName()
        {
          return "PLAIN";
        }

        @Override
        public byte[] evaluateResponse( byte[] response ) throws SaslException
        {
          // [authzid] NUL authcid NUL passwd
          String[] parts = new String( response, StandardCharsets.UTF_8 ).split( "\0", -1 );
          if ( parts.length != 3 )
          {
            throw new SaslException( "PLAIN: Invalid response" );
          }
          String authenticationId = parts[1];
          PasswordCallback passwordCallback = new PasswordCallback( "PLAIN: ", false );
          AuthorizeCallback authorizeCallback = new AuthorizeCallback( authenticationId, parts[0].isEmpty() ? authenticationId : parts[0] );
          try
          {
            handler.handle( new Callback[] { new NameCallback( "PLAIN: ", authenticationId ), passwordCallback } );
            if ( passwordCallback.getPassword() != null && new String( passwordCallback.getPassword() ).equals( parts[2] ) )
            {
              handler.handle( new Callback[] { authorizeCallback } );
            }
          }
          catch ( IOException | UnsupportedCallbackException e )
          {
            throw new SaslException( "PLAIN: " + e, e );
          }
          if ( passwordCallback.getPassword() == null )
          {
            throw new SaslException( "PLAIN: username not found: " + authenticationId );
          }
          if ( !new String( passwordCallback.getPassword() ).equals( parts[2] ) )
          {
            throw new SaslException( "PLAIN: Invalid response" );
          }
          if ( !authorizeCallback.isAuthorized() )
          {
            throw new SaslException( "PLAIN: user not authorized: " + authenticationId );
          }
          authorizationId = authorizeCallback.getAuthorizationID();
          return null;
        }

        @Override
        public boolean isComplete()
        {
          return authorizationId != null;
        }

        @Override
        public String getAuthorizationID()
        {
          return authorizationId;
        }

        @Override
        public byte[] unwrap( byte[] incoming, int offset, int len )
        {
          throw new IllegalStateException( "PLAIN has no security layer" );
        }

        @Override
        public byte[] wrap( byte[] outgoing, int offset, int len )
        {
          throw new IllegalStateException( "PLAIN has no security layer" );
        }

        @Override
        public Object getNegotiatedProperty( String propName )
        {
          return null;
        }

        @Override
        public void dispose()
        {
        }
      };
    }

    @Override
    public String[] getMechanismNames( Map<String, ?> props )
    {
      return new String[] { "PLAIN" };
    }
  }
}

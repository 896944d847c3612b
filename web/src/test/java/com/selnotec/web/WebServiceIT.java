/*
 * Checks the web-service endpoint registry over HTTP, using one shared TestServer for the whole
 * class. Registry events go through TestServer.call as JSON, authorised by the session that the
 * admin login opens, since TestServer keeps its cookie. A separate SOAP client, configured with
 * WSClientUtils, calls the ConnectionService endpoint. The test lists the services, stops and
 * restarts the endpoint, and checks and resets its call count.
 */
package com.selnotec.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.selnotec.common.ws.WSClientUtils;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.SOAPBinding;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web-service endpoint registry over HTTP through {@link TestServer}, and a client port
 * configured with {@link WSClientUtils} calling the published ConnectionService endpoint.
 */
public class WebServiceIT
{
  private static final String REGISTRY = "/system/ws/EndpointRegistry.action";
  private static final String NAMESPACE = "http://ws.core.selnotec.com/";

  /**
   * Static so that one server and one logged-in session serve every test and both class-level
   * hooks.
   */
  private static TestServer server;

  @BeforeClass
  public static void start ()
    throws Exception
  {
    // Port 0 lets Jetty take a free port, which getPort reports afterwards.
    server = TestServer.start ( "ENTERPRISE", "H2", 0, new Properties () );
    // This login must come before any registry call, because the session cookie it sets is what
    // TestServer sends with later requests.
    server.call ( "/security/Security.action", "login", "username", "admin", "password", "admin123" );
  }

  @AfterClass
  public static void stop ()
    throws Exception
  {
    server.stop ();
  }

  private static JsonNode ok ( String event, String... params )
    throws Exception
  {
    JsonNode answer = server.call ( REGISTRY, event, params );
    // path yields a missing node rather than null, so an answer without a success field also
    // fails, with the event and the full JSON as the message.
    assertTrue ( event + ": " + answer, answer.path ( "success" ).asBoolean () );
    return answer;
  }

  /**
   * @return the answer of the ConnectionService's getConnectionTree operation, called through a
   *         port configured with WSClientUtils
   */
  private static String callConnectionService ()
    throws Exception
  {
    QName serviceName = new QName ( NAMESPACE, "ConnectionService" );
    QName portName = new QName ( NAMESPACE, "ConnectionServicePort" );
    Service service = Service.create ( serviceName );
    // addPort needs an address when the port is declared; WSClientUtils.setEndpointUrl then points
    // the dispatch at the test server's URL.
    service.addPort ( portName, SOAPBinding.SOAP11HTTP_BINDING, "http://invalid.invalid/" );
    // PAYLOAD mode means the caller supplies and receives only the body element, and JAX-WS builds
    // the SOAP envelope.
    Dispatch<Source> port = service.createDispatch ( portName, Source.class, Service.Mode.PAYLOAD );
    WSClientUtils.setEndpointUrl ( port, "http://127.0.0.1:" + server.getPort () + "/ws/ConnectionService" );
    WSClientUtils.setConnectTimeout ( port, 5L );
    WSClientUtils.setSoTimeout ( port, 10L );
    WSClientUtils.setBasicAuthentication ( port, "admin", "admin123" );
    WSClientUtils.addWSSUsernameTokenHandler ( port, "admin", "admin123" );
    WSClientUtils.addSOAPLoggingHandler ( port );

    Source answer = port.invoke ( new StreamSource ( new StringReader (
      "<ns:getConnectionTree xmlns:ns=\"" + NAMESPACE + "\"/>" ) ) );
    StringWriter text = new StringWriter ();
    // An identity transformer serialises the answer Source to text so it can be searched as a
    // string.
    TransformerFactory.newInstance ().newTransformer ().transform ( answer, new StreamResult ( text ) );
    return text.toString ();
  }

  @Test
  public void registryStartsStopsAndCountsEndpoints ()
    throws Exception
  {
    JsonNode services = ok ( "listServices" ).path ( "data" );
    String serviceId = null;
    for ( JsonNode service : services )
    {
      // The loop keeps the last service with that name; serviceId stays null if none is listed.
      if ( "ConnectionService".equals ( service.path ( "name" ).asText () ) )
      {
        serviceId = service.path ( "id" ).asText ();
      }
    }
    // Exactly five services are expected to be registered in this edition.
    assertEquals ( services.toString (), 5, services.size () );

    JsonNode endpoint = ok ( "listEndpoints", "serviceId", serviceId ).path ( "data" ).get ( 0 );
    // The reported URL follows the port actually bound, so it is built from getPort.
    assertEquals ( "http://127.0.0.1:" + server.getPort () + "/ws/ConnectionService", endpoint.path ( "url" ).asText () );
    String endpointId = endpoint.path ( "id" ).asText ();

    assertTrue ( callConnectionService ().contains ( "getConnectionTreeResponse" ) );
    ok ( "stopEndpoint", "endpointId", endpointId );
    try
    {
      // While the endpoint is stopped, the call must throw WebServiceException; getting an answer
      // fails the test.
      callConnectionService ();
      fail ( "a stopped endpoint answered" );
    }
    catch ( WebServiceException e )
    {
      // refused while stopped
    }
    ok ( "startEndpoint", "endpointId", endpointId );
    // The restart is confirmed by a successful call. Together with the call made before the stop,
    // that gives the count of 2 checked next.
    callConnectionService ();
    // the two calls it answered; a stopped endpoint counts none
    assertEquals ( 2, ok ( "listEndpoints", "serviceId", serviceId ).at ( "/data/0/callCount" ).asInt () );
    ok ( "resetEndpointStatistics", "endpointId", endpointId );
    // Resetting the statistics brings the call count back to 0.
    assertEquals ( 0, ok ( "listEndpoints", "serviceId", serviceId ).at ( "/data/0/callCount" ).asInt () );
  }
}

/*
 * Publishes a local provider, points a Dispatch client at it through the WSClientUtils setters and
 * makes two calls. The provider echoes the request's Authorization HTTP header and the text of its
 * SOAP header, so one answer shows both basic authentication and the UsernameToken values. A
 * second request makes the provider wait longer than the read timeout, which must end the call
 * with a socket timeout. The endpoint is stopped in all cases.
 */
package com.selnotec.common.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Provider;
import javax.xml.ws.Service;
import javax.xml.ws.ServiceMode;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceProvider;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.soap.SOAPBinding;

import org.junit.Test;

/**
 * A JAX-WS client port configured with WSClientUtils calls a local endpoint: endpoint URL, basic
 * authentication and a WSS UsernameToken reach it, the SOAP logging handler passes the messages on,
 * and the read timeout ends a call that is not answered in time.
 */
public class WSClientUtilsTest
{
    private static final QName PORT = new QName( "urn:test", "EchoPort" );

    /**
     * Answers with the Authorization header and the Security header of the request; the body
     * "slow" waits 3 s.
     */
    @WebServiceProvider
    @ServiceMode( Service.Mode.MESSAGE )
    public static class EchoProvider
        implements Provider<SOAPMessage>
    {
        /**
         * Injected by the JAX-WS runtime; gives access to the HTTP headers of the current request.
         */
        @Resource
        private WebServiceContext context;

        @Override
        @SuppressWarnings( "unchecked" )
        public SOAPMessage invoke( SOAPMessage request )
        {
            try
            {
                // The text "slow" anywhere in the body makes the provider sleep 3 s before
                // answering, which is what triggers the timeout test.
                if ( request.getSOAPBody().getTextContent().contains( "slow" ) )
                {
                    Thread.sleep( 3000 );
                }
                Map<String, List<String>> headers =
                    (Map<String, List<String>>) context.getMessageContext().get( MessageContext.HTTP_REQUEST_HEADERS );
                SOAPMessage response = MessageFactory.newInstance().createMessage();
                // The header map holds lists, so the echoed Authorization value is printed inside
                // square brackets; the SOAP header text is the Security element's username and
                // password.
                response.getSOAPBody().addChildElement( "echo", "t", "urn:test" ).addTextNode(
                    headers.get( "Authorization" ) + " " + request.getSOAPHeader().getTextContent() );
                return response;
            }
            catch ( Exception e )
            {
                throw new IllegalStateException( e );
            }
        }
    }

    @Test
    public void configuredPortCallsTheEndpoint()
        throws Exception
    {
        int port;
        // Binding to port 0 picks a free port, which is read and released before the endpoint is
        // published on it.
        try ( ServerSocket socket = new ServerSocket( 0 ) )
        {
            port = socket.getLocalPort();
        }
        Endpoint endpoint = Endpoint.publish( "http://127.0.0.1:" + port + "/echo", new EchoProvider() );
        try
        {
            Service service = Service.create( new QName( "urn:test", "EchoService" ) );
            // The address given to the port here is not where the endpoint listens, so calls only
            // arrive after setEndpointUrl changes it.
            service.addPort( PORT, SOAPBinding.SOAP11HTTP_BINDING, "http://invalid.invalid/" );
            Dispatch<Source> client = service.createDispatch( PORT, Source.class, Service.Mode.PAYLOAD );
            WSClientUtils.setEndpointUrl( client, "http://127.0.0.1:" + port + "/echo" );
            WSClientUtils.setConnectTimeout( client, 5L );
            // The read timeout must end a call before the provider's 3 s wait is over.
            WSClientUtils.setSoTimeout( client, 1L );
            WSClientUtils.setBasicAuthentication( client, "user", "secret" );
            WSClientUtils.addWSSUsernameTokenHandler( client, "tokenUser", "tokenSecret" );
            WSClientUtils.addSOAPLoggingHandler( client );

            String answer = call( client, "<t:hello xmlns:t=\"urn:test\">fast</t:hello>" );
            // The brackets come from the list in the echoed header map.
            assertTrue( answer, answer.contains( "[Basic dXNlcjpzZWNyZXQ=]" ) );
            // Both token values come back from the Security header that the token handler added.
            assertTrue( answer, answer.contains( "tokenUser" ) && answer.contains( "tokenSecret" ) );

            try
            {
                call( client, "<t:hello xmlns:t=\"urn:test\">slow</t:hello>" );
                fail( "no read timeout" );
            }
            catch ( WebServiceException e )
            {
                // The socket timeout lies somewhere in the cause chain of the WebServiceException,
                // so the innermost cause is checked.
                assertEquals( SocketTimeoutException.class, rootCause( e ).getClass() );
            }
        }
        finally
        {
            // The endpoint is stopped even when an assertion fails, which frees the port.
            endpoint.stop();
        }
    }

    /**
     * Sends the XML text as a payload and turns the response payload back into a string.
     */
    private static String call( Dispatch<Source> client, String payload )
        throws Exception
    {
        StringWriter text = new StringWriter();
        TransformerFactory.newInstance().newTransformer()
            .transform( client.invoke( new StreamSource( new StringReader( payload ) ) ), new StreamResult( text ) );
        return text.toString();
    }

    /**
     * Follows getCause until it reaches a throwable with no cause.
     */
    private static Throwable rootCause( Throwable t )
    {
        return t.getCause() == null ? t : rootCause( t.getCause() );
    }
}

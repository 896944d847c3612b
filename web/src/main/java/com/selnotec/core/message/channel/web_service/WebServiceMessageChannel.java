/*
 * Delivers a message as a SOAP 1.1 request to the endpoint URL of the profile, through a JAX-WS
 * Dispatch in message mode. send configures the dispatch with WSClientUtils: endpoint, timeouts,
 * optional credentials and a logging handler. It then builds the request body by hand from the
 * subject, body and recipients and invokes it synchronously. SOAP and web service exceptions are
 * wrapped in a MessageChannelException that names the endpoint URL.
 */
package com.selnotec.core.message.channel.web_service;

import com.selnotec.common.text.StringUtils;
import com.selnotec.common.ws.WSClientUtils;
import com.selnotec.core.message.channel.IMessageChannel;
import com.selnotec.core.message.channel.MessageChannelException;
import com.selnotec.core.message.channel.MessageChannelUtils;
import com.selnotec.domain.model.message.Message;
import com.selnotec.domain.model.message.channel.MessageChannelConfig;
import com.selnotec.domain.model.message.channel.WebServiceChannelConfig;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.SOAPBinding;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The channel WEB_SERVICE: sends a message as a SOAP 1.1 request to the endpoint of the profile,
 * its body one element {urn:selnotec:message}message with the elements subject, body and one
 * recipient per recipient; a SOAP fault in the answer (thrown by the dispatch as
 * SOAPFaultException) is an error. The attachments are not sent.
 */
public class WebServiceMessageChannel
  implements IMessageChannel
{
  /**
   * The namespace of the message element.
   */
  public static final String NAMESPACE = "urn:selnotec:message";

  private static final Logger log = LoggerFactory.getLogger ( WebServiceMessageChannel.class );

  /**
   * These names serve only to create the dynamic Dispatch; the endpoint URL given to addPort
   * decides where the request goes.
   */
  private static final QName SERVICE = new QName ( NAMESPACE, "MessageService" );
  private static final QName PORT = new QName ( NAMESPACE, "MessagePort" );

  @Override
  public void send ( MessageChannelConfig channelConfig, Message message )
    throws MessageChannelException
  {
    WebServiceChannelConfig config = (WebServiceChannelConfig) channelConfig;
    if ( StringUtils.isBlank ( config.getEndpointUrl () ) )
    {
      throw new MessageChannelException ( "The profile names no endpoint URL." );
    }

    try
    {
      Service service = Service.create ( SERVICE );
      service.addPort ( PORT, SOAPBinding.SOAP11HTTP_BINDING, config.getEndpointUrl () );
      Dispatch<SOAPMessage> dispatch = service.createDispatch ( PORT, SOAPMessage.class, Service.Mode.MESSAGE );
      WSClientUtils.setEndpointUrl ( dispatch, config.getEndpointUrl () );
      WSClientUtils.setConnectTimeout ( dispatch, config.getConnectTimeout () );
      WSClientUtils.setSoTimeout ( dispatch, config.getSoTimeout () );
      // Credentials are added only with a non-blank username. They go as a WS-Security
      // UsernameToken when the profile asks for one, otherwise as HTTP basic authentication, and
      // never both.
      if ( StringUtils.isNotBlank ( config.getUsername () ) )
      {
        if ( config.isUsernameToken () )
        {
          WSClientUtils.addWSSUsernameTokenHandler ( dispatch, config.getUsername (), config.getPassword () );
        }
        else
        {
          WSClientUtils.setBasicAuthentication ( dispatch, config.getUsername (), config.getPassword () );
        }
      }
      WSClientUtils.addSOAPLoggingHandler ( dispatch );

      SOAPMessage request = MessageFactory.newInstance ().createMessage ();
      // Each child below is added with the same prefix m, so all of them share the namespace of
      // the message element.
      SOAPElement element = request.getSOAPBody ().addBodyElement ( new QName ( NAMESPACE, "message", "m" ) );
      // A null subject leaves the subject element out. A null body still gets an empty body
      // element, so body is always present.
      if ( message.getSubject () != null )
      {
        element.addChildElement ( "subject", "m" ).addTextNode ( message.getSubject () );
      }
      element.addChildElement ( "body", "m" ).addTextNode ( message.getBody () == null ? "" : message.getBody () );
      // A blank recipient string adds no recipient elements at all.
      if ( StringUtils.isNotBlank ( message.getRecipients () ) )
      {
        for ( String recipient : MessageChannelUtils.getRecipients ( message ) )
        {
          element.addChildElement ( "recipient", "m" ).addTextNode ( recipient );
        }
      }
      // saveChanges brings the message's headers in line with the content built above before it is
      // sent.
      request.saveChanges ();

      // invoke blocks until the answer arrives. The answer itself is not used; only an exception
      // marks a failure.
      dispatch.invoke ( request );
      log.debug ( "Message {} sent to the web service at {}", message.getSubject (), config.getEndpointUrl () );
    }
    catch ( SOAPException | WebServiceException e )
    {
      throw new MessageChannelException ( "Error sending to the web service at " + config.getEndpointUrl () + ": " +
        e.getMessage (), e );
    }
  }
}

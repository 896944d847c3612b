/*
 * Adds a WS-Security UsernameToken header to each outbound SOAP message. The username and password
 * are given to the constructor and written as a Security element holding Username and a Password
 * whose type marks plain text. Inbound messages and faults pass through unchanged, and the handler
 * never stops the chain.
 */
package com.selnotec.common.ws;

import java.util.Collections;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

/**
 * SOAP handler that adds a WS-Security UsernameToken header (plain text password) to outbound messages.
 */
public class WSSUsernameTokenHandler
  implements SOAPHandler<SOAPMessageContext>
{
  /**
   * Namespace of the wsse prefix; the Security, UsernameToken, Username and Password elements all
   * use it.
   */
  private static final String WSSE_NS =
    "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
  private static final String PASSWORD_TEXT_TYPE =
    "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText";

  private final String username;
  private final String password;

  /**
   * @param username UsernameToken username.
   * @param password UsernameToken password, sent as plain text.
   */
  public WSSUsernameTokenHandler( String username, String password )
  {
    this.username = username;
    this.password = password;
  }

  /**
   * No header is declared as understood, because this handler only writes a header and never reads
   * one.
   */
  @Override
  public Set<QName> getHeaders()
  {
    return Collections.emptySet();
  }

  @Override
  public boolean handleMessage( SOAPMessageContext context )
  {
    // Only messages marked as outbound get the header; an absent property counts as inbound.
    if ( Boolean.TRUE.equals( context.get( MessageContext.MESSAGE_OUTBOUND_PROPERTY ) ) )
    {
      try
      {
        SOAPEnvelope envelope = context.getMessage().getSOAPPart().getEnvelope();
        SOAPHeader header = envelope.getHeader();
        // A message may lack a SOAP Header element, so one is created before the Security element
        // is added to it.
        if ( header == null )
        {
          header = envelope.addHeader();
        }

        SOAPElement security = header.addChildElement( "Security", "wsse", WSSE_NS );
        SOAPElement usernameToken = security.addChildElement( "UsernameToken", "wsse" );
        usernameToken.addChildElement( "Username", "wsse" ).addTextNode( username );
        // The Type attribute tells the receiver that the password is sent as plain text.
        usernameToken.addChildElement( "Password", "wsse" )
                     .addAttribute( new QName( "Type" ), PASSWORD_TEXT_TYPE )
                     .addTextNode( password );

        // Saves the edited message so the added header is part of what is sent.
        context.getMessage().saveChanges();
      }
      catch ( SOAPException e )
      {
        // The checked SOAPException is wrapped in the runtime exception used by JAX-WS.
        throw new WebServiceException( "Error adding WS-Security UsernameToken header.", e );
      }
    }

    // Returning true lets the message go on through the chain.
    return true;
  }

  @Override
  public boolean handleFault( SOAPMessageContext context )
  {
    return true;
  }

  @Override
  public void close( MessageContext context )
  {
  }
}

/*
 * Logs every SOAP message and fault that passes the handler chain, in both directions, as one
 * debug line. Each message is marked inbound or outbound from the context's outbound property, and
 * the serialized body is read as UTF-8. When the message cannot be written, the failure is logged
 * and the message still goes on.
 */
package com.selnotec.common.ws.handler;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SOAP handler that logs inbound and outbound SOAP messages (and faults) at debug level.
 */
public class SOAPLoggingHandler
  implements SOAPHandler<SOAPMessageContext>
{
  private static final Logger log = LoggerFactory.getLogger( SOAPLoggingHandler.class );

  @Override
  public Set<QName> getHeaders()
  {
    return Collections.emptySet();
  }

  @Override
  public boolean handleMessage( SOAPMessageContext context )
  {
    // Returns true, so logging never blocks the message.
    logMessage( context, "message" );
    return true;
  }

  @Override
  public boolean handleFault( SOAPMessageContext context )
  {
    logMessage( context, "fault" );
    return true;
  }

  @Override
  public void close( MessageContext context )
  {
  }

  private void logMessage( SOAPMessageContext context, String kind )
  {
    // The message is serialized only when debug logging is on, so otherwise it costs nothing.
    if ( log.isDebugEnabled() )
    {
      boolean outbound = Boolean.TRUE.equals( context.get( MessageContext.MESSAGE_OUTBOUND_PROPERTY ) );
      try
      {
        // The whole message, headers included, is written into memory so it can be logged as text.
        ByteArrayOutputStream outs = new ByteArrayOutputStream();
        context.getMessage().writeTo( outs );

        log.debug( "{} SOAP {}: {}", outbound ? "Outbound" : "Inbound", kind, outs.toString( "UTF-8" ) );
      }
      catch ( Exception e )
      {
        // A failure is logged rather than thrown, so the exchange continues.
        log.debug( "Error logging " + ( outbound ? "outbound" : "inbound" ) + " SOAP " + kind + ".", e );
      }
    }
  }
}

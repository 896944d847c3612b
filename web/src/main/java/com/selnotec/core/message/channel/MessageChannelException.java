package com.selnotec.core.message.channel;

/**
 * A message could not be sent through a channel, or the channel cannot be used here.
 */
public class MessageChannelException
  extends Exception
{
  private static final long serialVersionUID = 1L;

  public MessageChannelException ( String message )
  {
    super ( message );
  }

  public MessageChannelException ( String message, Throwable cause )
  {
    super ( message, cause );
  }
}

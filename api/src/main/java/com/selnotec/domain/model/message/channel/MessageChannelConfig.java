package com.selnotec.domain.model.message.channel;

import java.io.Serializable;

/**
 * The settings of a message channel in a profile; each kind of channel has its subclass.
 *
 * @see MessageChannelProfile#getChannelConfig()
 */
public abstract class MessageChannelConfig
  implements Serializable
{
  private static final long serialVersionUID = 1L;
}

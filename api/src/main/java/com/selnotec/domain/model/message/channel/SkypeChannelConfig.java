package com.selnotec.domain.model.message.channel;

/**
 * IM_SKYPE: sent through the Skype client installed on the server, which needs no settings.
 */
public class SkypeChannelConfig
  extends MessageChannelConfig
{
  private static final long serialVersionUID = 1L;
}

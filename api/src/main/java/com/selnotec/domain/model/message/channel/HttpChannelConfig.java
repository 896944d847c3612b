package com.selnotec.domain.model.message.channel;

import com.selnotec.common.text.StringUtils;

/**
 * The settings of a channel whose provider takes messages over HTTP: the provider's API URL (its
 * public URL unless the profile names another, e.g. a proxy or a test receiver) and the sender
 * shown to the recipients.
 */
public abstract class HttpChannelConfig
  extends MessageChannelConfig
{
  private static final long serialVersionUID = 1L;

  private final String defaultApiUrl;
  private String apiUrl;
  private String sender;

  /**
   * @param defaultApiUrl the provider's public API URL, null if there is none
   */
  protected HttpChannelConfig ( String defaultApiUrl )
  {
    this.defaultApiUrl = defaultApiUrl;
  }

  /**
   * @return the API URL of the profile, the default one if the profile names none
   */
  public String getApiUrl ()
  {
    return StringUtils.isBlank ( apiUrl ) ? defaultApiUrl : apiUrl;
  }

  public void setApiUrl ( String apiUrl )
  {
    this.apiUrl = apiUrl;
  }

  /**
   * @return the sender: a phone number or name for SMS, the name shown in a chat
   */
  public String getSender ()
  {
    return sender;
  }

  public void setSender ( String sender )
  {
    this.sender = sender;
  }
}

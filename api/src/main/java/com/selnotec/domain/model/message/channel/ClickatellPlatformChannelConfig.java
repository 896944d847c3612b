package com.selnotec.domain.model.message.channel;

/**
 * SMS_CLICKATELL_PLATFORM: the messages API of the Clickatell Platform with an API key; the
 * recipients are phone numbers.
 */
public class ClickatellPlatformChannelConfig
  extends HttpChannelConfig
{
  private static final long serialVersionUID = 1L;

  public static final String DEFAULT_API_URL = "https://platform.clickatell.com/messages";

  private String apiKey;

  public ClickatellPlatformChannelConfig ()
  {
    super ( DEFAULT_API_URL );
  }

  public String getApiKey ()
  {
    return apiKey;
  }

  public void setApiKey ( String apiKey )
  {
    this.apiKey = apiKey;
  }
}

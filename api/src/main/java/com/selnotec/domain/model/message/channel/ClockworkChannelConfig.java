package com.selnotec.domain.model.message.channel;

/**
 * SMS_CLOCKWORK: the HTTP API of Clockwork with an API key; the recipients are phone numbers.
 */
public class ClockworkChannelConfig
  extends HttpChannelConfig
{
  private static final long serialVersionUID = 1L;

  public static final String DEFAULT_API_URL = "https://api.clockworksms.com/http/send.aspx";

  private String apiKey;

  public ClockworkChannelConfig ()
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

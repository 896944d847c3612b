package com.selnotec.domain.model.message.channel;

/**
 * SMS_NEXMO: the SMS API of Nexmo (Vonage) with the API key and secret; the recipients are phone
 * numbers.
 */
public class NexmoChannelConfig
  extends HttpChannelConfig
{
  private static final long serialVersionUID = 1L;

  public static final String DEFAULT_API_URL = "https://rest.nexmo.com/sms/json";

  private String apiKey;
  private String apiSecret;

  public NexmoChannelConfig ()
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

  public String getApiSecret ()
  {
    return apiSecret;
  }

  public void setApiSecret ( String apiSecret )
  {
    this.apiSecret = apiSecret;
  }
}

package com.selnotec.domain.model.message.channel;

/**
 * SMS_TWILIO: the REST API of Twilio (the API URL is its base, below which the messages of the
 * account are at /Accounts/{accountSid}/Messages.json) with the account SID and auth token; the
 * sender is the account's phone number, the recipients are phone numbers.
 */
public class TwilioChannelConfig
  extends HttpChannelConfig
{
  private static final long serialVersionUID = 1L;

  public static final String DEFAULT_API_URL = "https://api.twilio.com/2010-04-01";

  private String accountSid;
  private String authToken;

  public TwilioChannelConfig ()
  {
    super ( DEFAULT_API_URL );
  }

  public String getAccountSid ()
  {
    return accountSid;
  }

  public void setAccountSid ( String accountSid )
  {
    this.accountSid = accountSid;
  }

  public String getAuthToken ()
  {
    return authToken;
  }

  public void setAuthToken ( String authToken )
  {
    this.authToken = authToken;
  }
}

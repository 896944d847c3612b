package com.selnotec.domain.model.message.channel;

/**
 * SMS_CLICKATELL_CENTRAL: the HTTP API of Clickatell Central (the API URL is that of sendmsg) with
 * the API id and the account's user and password; the recipients are phone numbers.
 */
public class ClickatellCentralChannelConfig
  extends HttpChannelConfig
{
  private static final long serialVersionUID = 1L;

  public static final String DEFAULT_API_URL = "https://api.clickatell.com/http/sendmsg";

  private String apiId;
  private String username;
  private String password;

  public ClickatellCentralChannelConfig ()
  {
    super ( DEFAULT_API_URL );
  }

  public String getApiId ()
  {
    return apiId;
  }

  public void setApiId ( String apiId )
  {
    this.apiId = apiId;
  }

  public String getUsername ()
  {
    return username;
  }

  public void setUsername ( String username )
  {
    this.username = username;
  }

  public String getPassword ()
  {
    return password;
  }

  public void setPassword ( String password )
  {
    this.password = password;
  }
}

package com.selnotec.domain.model.message.channel;

/**
 * SMS_FENLERIX: the HTTP API of the Fenlerix SMS gateway with the account's user and password;
 * the recipients are phone numbers. There is no public URL to default to: the profile names it.
 */
public class FenlerixChannelConfig
  extends HttpChannelConfig
{
  private static final long serialVersionUID = 1L;

  private String username;
  private String password;

  public FenlerixChannelConfig ()
  {
    super ( null );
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

package com.selnotec.domain.model.message.channel;

/**
 * COLLABORATION_HIPCHAT: the REST API of HipChat (the API URL is its base, below which the
 * notifications of a room are at /room/{room}/notification) with the room and an auth token; the
 * sender is the name the notification shows.
 */
public class HipChatChannelConfig
  extends HttpChannelConfig
{
  private static final long serialVersionUID = 1L;

  public static final String DEFAULT_API_URL = "https://api.hipchat.com/v2";

  private String room;
  private String authToken;

  public HipChatChannelConfig ()
  {
    super ( DEFAULT_API_URL );
  }

  /**
   * @return the id or name of the room
   */
  public String getRoom ()
  {
    return room;
  }

  public void setRoom ( String room )
  {
    this.room = room;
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

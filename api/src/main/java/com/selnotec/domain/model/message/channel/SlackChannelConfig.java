package com.selnotec.domain.model.message.channel;

/**
 * COLLABORATION_SLACK: an incoming webhook of Slack. The API URL is the webhook's URL, which
 * holds its secret, so there is no default; the sender and channel, when set, override the
 * webhook's user name and channel.
 */
public class SlackChannelConfig
  extends HttpChannelConfig
{
  private static final long serialVersionUID = 1L;

  private String channel;

  public SlackChannelConfig ()
  {
    super ( null );
  }

  /**
   * @return the channel to post to, e.g. #ops; null for the webhook's channel
   */
  public String getChannel ()
  {
    return channel;
  }

  public void setChannel ( String channel )
  {
    this.channel = channel;
  }
}

package com.selnotec.domain.model.common;

import java.io.Serializable;

/**
 * A time zone as the client shows it: its ID, its name in the user's language and its offset from
 * UTC.
 */
public class TimeZoneDesc
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String id;
  private String displayName;
  private int rawOffset;

  public String getId ()
  {
    return id;
  }

  public void setId ( String id )
  {
    this.id = id;
  }

  public String getDisplayName ()
  {
    return displayName;
  }

  public void setDisplayName ( String displayName )
  {
    this.displayName = displayName;
  }

  /**
   * @return the offset from UTC in milliseconds, without daylight saving time
   */
  public int getRawOffset ()
  {
    return rawOffset;
  }

  public void setRawOffset ( int rawOffset )
  {
    this.rawOffset = rawOffset;
  }
}

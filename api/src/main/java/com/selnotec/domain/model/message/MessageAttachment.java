package com.selnotec.domain.model.message;

import java.io.Serializable;

/**
 * A text attachment of a message, such as the log, result or stack trace of a job execution.
 */
public class MessageAttachment
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private Long id;
  private String name;
  private String mimeType;
  private String contents;

  public Long getId ()
  {
    return id;
  }

  public void setId ( Long id )
  {
    this.id = id;
  }

  /**
   * @return the file name
   */
  public String getName ()
  {
    return name;
  }

  public void setName ( String name )
  {
    this.name = name;
  }

  /**
   * @return the MIME type of the contents, e.g. text/plain
   */
  public String getMimeType ()
  {
    return mimeType;
  }

  public void setMimeType ( String mimeType )
  {
    this.mimeType = mimeType;
  }

  public String getContents ()
  {
    return contents;
  }

  public void setContents ( String contents )
  {
    this.contents = contents;
  }
}

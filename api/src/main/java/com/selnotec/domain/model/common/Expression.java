package com.selnotec.domain.model.common;

import java.io.Serializable;

/**
 * An expression entered by the user, e.g. a cron expression or a filter query.
 */
public class Expression
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String text;

  public String getText ()
  {
    return text;
  }

  public void setText ( String text )
  {
    this.text = text;
  }
}

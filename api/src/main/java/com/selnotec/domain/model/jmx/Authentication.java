/*
 * Holds a user name and password for a remote JMX service and compares them by value. Two
 * instances with the same pair are equal and have the same hash.
 */
package com.selnotec.domain.model.jmx;

import java.io.Serializable;
import java.util.Objects;

/**
 * The credentials of a remote JMX service.
 */
public class Authentication
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String username;
  private String password;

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

  @Override
  public boolean equals ( Object o )
  {
    // A null argument or an object of another type fails instanceof, so the result is false. Null
    // fields count as equal to null through Objects.equals.
    if ( !( o instanceof Authentication ) )
    {
      return false;
    }
    Authentication other = (Authentication) o;
    return Objects.equals ( username, other.username ) && Objects.equals ( password, other.password );
  }

  @Override
  public int hashCode ()
  {
    return Objects.hash ( username, password );
  }
}

package com.selnotec.domain.model.connection;

import java.io.Serializable;

/**
 * The outcome of an operation on the scheduler of one connection, e.g. starting all schedulers of a
 * folder: the connection, whether the operation succeeded and, if not, why.
 */
public class ConnectionOperationResult
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private Long connectionId;
  private String connectionName;
  private boolean success;
  private String errorMessage;

  public Long getConnectionId ()
  {
    return connectionId;
  }

  public void setConnectionId ( Long connectionId )
  {
    this.connectionId = connectionId;
  }

  public String getConnectionName ()
  {
    return connectionName;
  }

  public void setConnectionName ( String connectionName )
  {
    this.connectionName = connectionName;
  }

  public boolean getSuccess ()
  {
    return success;
  }

  public void setSuccess ( boolean success )
  {
    this.success = success;
  }

  public String getErrorMessage ()
  {
    return errorMessage;
  }

  public void setErrorMessage ( String errorMessage )
  {
    this.errorMessage = errorMessage;
  }
}

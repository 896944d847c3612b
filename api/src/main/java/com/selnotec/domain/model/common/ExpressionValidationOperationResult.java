/*
 * Carries the outcome of checking one expression. The result is SUCCESS or FAILURE, and the other
 * fields give the error's name, a detail text and where it lies. All fields start null and are set
 * one by one through the setters.
 */
package com.selnotec.domain.model.common;

import java.io.Serializable;

/**
 * The outcome of validating an expression; for an invalid one the error, and where it is known its
 * line and column (from 1).
 */
public class ExpressionValidationOperationResult
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private Result result;
  /**
   * A boxed Integer, so the line can stay null when no position is known; counted from 1, as the
   * class comment says.
   */
  private Integer lineNumber;
  private Integer columnNumber;
  private String errorName;
  private String resultDetail;

  public Result getResult ()
  {
    return result;
  }

  public void setResult ( Result result )
  {
    this.result = result;
  }

  public Integer getLineNumber ()
  {
    return lineNumber;
  }

  public void setLineNumber ( Integer lineNumber )
  {
    this.lineNumber = lineNumber;
  }

  public Integer getColumnNumber ()
  {
    return columnNumber;
  }

  public void setColumnNumber ( Integer columnNumber )
  {
    this.columnNumber = columnNumber;
  }

  public String getErrorName ()
  {
    return errorName;
  }

  public void setErrorName ( String errorName )
  {
    this.errorName = errorName;
  }

  public String getResultDetail ()
  {
    return resultDetail;
  }

  public void setResultDetail ( String resultDetail )
  {
    this.resultDetail = resultDetail;
  }
}

/*
 * Checks an expression by trying to build the object that would use it, then discards that object.
 * A cron expression goes to the Quartz CronExpression constructor, and any other type goes to the
 * FilterQueryMatcher constructor. Success is the default; a parse failure is turned into a failure
 * result with the error's class name, its message and, where known, a line and column. Quartz
 * reports a character offset in a ParseException, while the filter matcher throws an
 * IllegalArgumentException whose cause message may contain "line N, column M".
 */
package com.selnotec.core.expression;

import com.selnotec.common.CommonUtils;
import com.selnotec.core.filter.FilterQueryMatcher;
import com.selnotec.domain.model.common.Expression;
import com.selnotec.domain.model.common.ExpressionType;
import com.selnotec.domain.model.common.ExpressionValidationOperationResult;
import com.selnotec.domain.model.common.Result;
import com.selnotec.domain.model.connection.SchedulerConnection;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.quartz.CronExpression;

/**
 * {@link IExpressionService}: cron expressions are parsed by Quartz, filter queries by the
 * {@link FilterQueryMatcher}.
 */
public class ExpressionService
  implements IExpressionService
{
  /**
   * The position in the messages of the filter query parser's errors.
   */
  private static final Pattern LINE_COLUMN = Pattern.compile ( "line (\\d+), column (\\d+)" );

  @Override
  public ExpressionValidationOperationResult validate ( SchedulerConnection connection, ExpressionType type,
                                                        Expression expression )
  {
    ExpressionValidationOperationResult result = new ExpressionValidationOperationResult ();
    // Stays SUCCESS unless one of the catch blocks calls setError.
    result.setResult ( Result.SUCCESS );
    try
    {
      // Any type other than CRON, including null, is checked as a filter query.
      if ( type == ExpressionType.CRON )
      {
        // Constructed only for the parse check in its constructor; the instance is not kept.
        new CronExpression ( expression.getText () );
      }
      else
      {
        new FilterQueryMatcher ( expression.getText () );
      }
    }
    catch ( ParseException e )
    {
      setError ( result, e );
      // A cron expression is treated as one line. The zero-based offset becomes a one-based
      // column, so offset 4 gives column 5.
      result.setLineNumber ( 1 );
      result.setColumnNumber ( e.getErrorOffset () + 1 );
    }
    catch ( IllegalArgumentException e )
    {
      // The error name and detail are taken from the cause that CommonUtils.getRootCause returns,
      // not from the wrapping exception.
      Throwable cause = CommonUtils.getRootCause ( e );
      setError ( result, cause );
      Matcher position = LINE_COLUMN.matcher ( String.valueOf ( cause.getMessage () ) );
      if ( position.find () )
      {
        result.setLineNumber ( Integer.valueOf ( position.group ( 1 ) ) );
        result.setColumnNumber ( Integer.valueOf ( position.group ( 2 ) ) );
      }
    }
    return result;
  }

  /**
   * Marks the result as FAILURE and records the error's simple class name and message.
   */
  private static void setError ( ExpressionValidationOperationResult result, Throwable error )
  {
    result.setResult ( Result.FAILURE );
    result.setErrorName ( error.getClass ().getSimpleName () );
    result.setResultDetail ( error.getMessage () );
  }
}

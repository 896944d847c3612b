/*
 * Contract for checking an expression entered for a scheduler connection and reporting whether it
 * is valid.
 */
package com.selnotec.core.expression;

import com.selnotec.domain.model.common.Expression;
import com.selnotec.domain.model.common.ExpressionType;
import com.selnotec.domain.model.common.ExpressionValidationOperationResult;
import com.selnotec.domain.model.connection.SchedulerConnection;

/**
 * Validates the expressions that users enter for a scheduler connection.
 */
public interface IExpressionService
{
  /**
   * Invalid text is reported in the returned result, with an error name, a detail and, where
   * known, a line and column.
   */
  ExpressionValidationOperationResult validate ( SchedulerConnection connection, ExpressionType type,
                                                 Expression expression );
}

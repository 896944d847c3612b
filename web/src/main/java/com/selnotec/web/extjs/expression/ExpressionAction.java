/*
 * Validates an expression against a scheduler connection and answers the browser in JSON. Stripes
 * binds connectionId, expression and type from the request, and the "validate" event requires all
 * three. onValidate looks up the connection, passes it with the type and expression to the
 * expression service, and returns either a success map or an application error. For a failure, the
 * error text is built from an optional line and column, an optional error name and the result
 * detail.
 */
package com.selnotec.web.extjs.expression;

import com.selnotec.common.json.JsonDataMap;
import com.selnotec.common.text.StringUtils;
import com.selnotec.core.connection.IConnectionManagementService;
import com.selnotec.core.expression.IExpressionService;
import com.selnotec.domain.model.common.Expression;
import com.selnotec.domain.model.common.ExpressionType;
import com.selnotec.domain.model.common.ExpressionValidationOperationResult;
import com.selnotec.domain.model.common.Result;
import com.selnotec.domain.model.connection.SchedulerConnection;
import com.selnotec.web.SelnoTecExtJsAjaxActionBase;
import com.selnotec.web.convert.common.JsonExpressionTypeConverter;
import com.selnotec.web.extjs.scheduler.SchedulerActionUtils;

import net.sourceforge.stripes.action.HandlesEvent;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.UrlBinding;
import net.sourceforge.stripes.integration.spring.SpringBean;
import net.sourceforge.stripes.validation.Validate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SelnoTec expression validation Stripes action.
 *
 */
@UrlBinding( "/expression/Expression.action" )
public class ExpressionAction
  extends SelnoTecExtJsAjaxActionBase
{
  // ---< Class constants >------------------------------------------------------------------------------------------------

  private static final Logger log = LoggerFactory.getLogger( ExpressionAction.class );


  // ---< Instance variables >---------------------------------------------------------------------------------------------

  @SpringBean( "connectionManagementService" )
  private IConnectionManagementService connectionManagementService;

  /**
   * Does the actual validation; connectionManagementService only resolves connectionId to a
   * scheduler connection first.
   */
  @SpringBean( "expressionService" )
  private IExpressionService expressionService;

  /**
   * Required on "validate", so Stripes stops the request before onValidate if it is missing, and
   * the toString call in the not-found branch never sees null.
   */
  @Validate( required = true, on = "validate" )
  private Long connectionId;

  /**
   * The converter turns the request parameter's JSON text into an Expression before binding.
   */
  @Validate( required = true, on = "validate", converter = JsonExpressionTypeConverter.class )
  private Expression expression;

  @Validate( required = true, on = "validate" )
  private ExpressionType type;


  // ---< Public >---------------------------------------------------------------------------------------------------------

  public Long getConnectionId()
  {
    return connectionId;
  }

  public void setConnectionId( Long connectionId )
  {
    this.connectionId = connectionId;
  }

  public Expression getExpression()
  {
    return expression;
  }

  public void setExpression( Expression expression )
  {
    this.expression = expression;
  }

  public ExpressionType getType()
  {
    return type;
  }

  public void setType( ExpressionType type )
  {
    this.type = type;
  }

  /**
   * Validates the supplied expression and returns a JSON response back to the browser. If the expression is valid,
   * the response contains the success field. If the expression is invalid, an application error describing the
   * validation error is returned.
   *
   * @return The JSON response.
   */
  @HandlesEvent( "validate" )
  public Resolution onValidate()
  {
    // A null result means no scheduler connection exists for this id.
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    if ( connection == null )
    {
      // Reports the unknown id as the message argument under the "connectionNotFound" key.
      return createJsonApplicationErrorResolution( "connectionNotFound", connectionId.toString() );
    }

    ExpressionValidationOperationResult result = expressionService.validate( connection, type, expression );
    // Any result other than SUCCESS is treated as a failed validation.
    if ( result.getResult() == Result.SUCCESS )
    {
      JsonDataMap jsRoot = new JsonDataMap();
      jsRoot.put( "success", Boolean.TRUE );
      return createJsonResolution( jsRoot );
    }
    else
    {
      StringBuilder msg = new StringBuilder();
      if ( result.getLineNumber() != null && result.getColumnNumber() != null )
      {
        msg.append( '[' ).append( result.getLineNumber() ).append( ':' ).append( result.getColumnNumber() ).append( "] " );
      }

      // With a blank error name only the detail is shown. For example, name "SyntaxError" and
      // detail "unexpected token" at 3:7 give "[3:7] SyntaxError: unexpected token".
      if ( StringUtils.isBlank( result.getErrorName() ) )
      {
        msg.append( result.getResultDetail() );
      }
      else
      {
        msg.append( result.getErrorName() ).append( ": " ).append( result.getResultDetail() );
      }

      return createJsonApplicationErrorResolution( "expressionValidationError", msg.toString() );
    }
  }


  // ---< Private >--------------------------------------------------------------------------------------------------------
  // ---< Static >---------------------------------------------------------------------------------------------------------
}

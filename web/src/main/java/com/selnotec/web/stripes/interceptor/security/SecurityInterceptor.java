/*
 * Wraps the Stripes binding-and-validation stage so that the resolved event handler method and its
 * action bean class are sent, with the HTTP session id, to the security service for an access
 * check. Only after that check does the request continue. The service is fetched from the Spring
 * context when the interceptor is built and is reused for every request.
 */
package com.selnotec.web.stripes.interceptor.security;

import com.selnotec.common.spring.SpringContext;
import com.selnotec.core.security.ISecurityService;

import java.lang.reflect.Method;

import javax.servlet.http.HttpSession;

import net.sourceforge.stripes.action.ActionBean;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.controller.ExecutionContext;
import net.sourceforge.stripes.controller.Interceptor;
import net.sourceforge.stripes.controller.Intercepts;
import net.sourceforge.stripes.controller.LifecycleStage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Stripes interceptor that performs a security check by invoking the configured security service.
 *
 */
@Intercepts( LifecycleStage.BindingAndValidation )
public class SecurityInterceptor implements Interceptor
{
  /**
   * Logger.
   */
  private static final Logger log = LoggerFactory.getLogger( SecurityInterceptor.class );

  /**
   * Reference to the configured security service.
   */
  private ISecurityService securityService;

  public SecurityInterceptor()
  {
    // The lookup happens once, so the Spring context must be current when Stripes creates this
    // interceptor.
    this.securityService = SpringContext.getCurrent().getBean( ISecurityService.class );
  }

  public Resolution intercept( ExecutionContext context ) throws Exception
  {
    ActionBean actionBean = context.getActionBean();
    Method handler = context.getHandler();

    // Without a resolved bean or handler there is nothing to check, so the request simply
    // proceeds.
    if ( actionBean != null && handler != null )
    {
      HttpSession httpSession = context.getActionBeanContext().getRequest().getSession();
      String sessionToken = httpSession.getId();
      // An exception thrown by the check propagates, and context.proceed() is then never reached.
      securityService.checkMethodAccess( handler, actionBean.getClass(), sessionToken );
    }

    return context.proceed();
  }
}

/*
 * Wraps the Stripes binding-and-validation stage to refresh the user's session record when the
 * event handler carries a TouchUserSession annotation whose value is true. ReflectionUtils looks
 * up the annotation from the handler method and action bean class. The HTTP session id is passed
 * to the user session service, which reports whether a matching session existed. Unless the
 * service throws, the request proceeds whatever the outcome, which is only logged.
 */
package com.selnotec.web.stripes.interceptor.session;

import com.selnotec.common.reflection.ReflectionUtils;
import com.selnotec.common.spring.SpringContext;
import com.selnotec.core.security.IUserSessionService;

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

@Intercepts( LifecycleStage.BindingAndValidation )
public class TouchUserSessionInterceptor implements Interceptor
{
  /**
   * Logger.
   */
  private static final Logger log = LoggerFactory.getLogger( TouchUserSessionInterceptor.class );

  /**
   * Fetched once from the Spring context in the constructor and shared by every request this
   * instance handles.
   */
  private IUserSessionService userSessionService;

  public TouchUserSessionInterceptor()
  {
    this.userSessionService = SpringContext.getCurrent().getBean( IUserSessionService.class );
  }

  public Resolution intercept( ExecutionContext context ) throws Exception
  {
    ActionBean actionBean = context.getActionBean();
    Method handler = context.getHandler();

    // A missing bean or handler leaves no annotation to read, so touching is skipped.
    if ( actionBean != null && handler != null )
    {
      Class<? extends ActionBean> beanClass = actionBean.getClass();

      TouchUserSession updatesUserSessionAnnotation = ReflectionUtils.getAnnotation( handler, beanClass,
              TouchUserSession.class );

      // Without the annotation, the session is neither obtained nor touched.
      if ( updatesUserSessionAnnotation != null )
      {
        log.debug( "Found annotation {}(value={}) for {}.{}",
                updatesUserSessionAnnotation.annotationType().getSimpleName(),
                updatesUserSessionAnnotation.value(),
                beanClass.getName(),
                handler.getName() );

        // getSession() creates a session if none exists, so a brand-new id may have no stored user
        // session.
        HttpSession httpSession = context.getActionBeanContext().getRequest().getSession();
        String sessionToken = httpSession.getId();

        // An annotation with value false leads only to a log entry that touching is disabled.
        if ( updatesUserSessionAnnotation.value() )
        {
          boolean touched = userSessionService.touchUserSession( sessionToken );

          // A false result means the service found no session for this id, and it is not treated
          // as an error.
          if ( touched )
          {
            log.debug( "Successfully touched the current user's session." );
          }
          else
          {
            log.debug( "Touching of the current user's session skipped because no such session exists." );
          }
        }
        else
        {
          log.debug( "Touching of the current user's session is disabled for event handler: {}.{}.",
                  beanClass.getName(), handler.getName() );
        }
      }
    }

    return context.proceed();
  }
}

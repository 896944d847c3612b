package com.selnotec.web.stripes.interceptor.logging;

import com.selnotec.common.spring.SpringContext;
import com.selnotec.common.text.StringUtils;
import com.selnotec.common.web.stripes.interceptor.AbstractMDCSetterInterceptor;
import com.selnotec.core.security.ISecurityService;
import com.selnotec.domain.model.security.UserProfile;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.sourceforge.stripes.controller.ExecutionContext;
import net.sourceforge.stripes.controller.Intercepts;
import net.sourceforge.stripes.controller.LifecycleStage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets up the logging (MDC) context for the executing thread
 * at various lifecycle stages. This interceptor adds the following
 * information to the thread's MDC context:
 *
 * <ul>
 *   <li>user ID of the authenticated user,</li>
 *   <li>external user ID of the authenticated user (if not blank),</li>
 *   <li>username of the authenticated user.</li>
 * </ul>
 */
@Intercepts( {LifecycleStage.RequestInit, LifecycleStage.RequestComplete} )
public class MDCSetterInterceptor extends AbstractMDCSetterInterceptor
{
  private static final Logger log = LoggerFactory.getLogger( MDCSetterInterceptor.class );

  private static final String MDC_KEY_EXTERNAL_USER_ID = "security.externalUserId";
  private static final String MDC_KEY_USERNAME = "security.username";
  private static final String MDC_KEY_USER_ID = "security.userId";

  private ISecurityService securityService;

  public MDCSetterInterceptor()
  {
    // Looked up once per instance, so a current Spring context must exist when the interceptor is
    // created.
    this.securityService = SpringContext.getCurrent().getBean( ISecurityService.class );
  }


  @Override
  protected Map<String, String> getExtraMdcMap( ExecutionContext executionContext )
  {
    // get the HTTP request object
    HttpServletRequest httpRequest = executionContext.getActionBeanContext().getRequest();
    // getSession() creates a session when the request has none, so a session ID is always
    // available as the lookup token.
    HttpSession session = httpRequest.getSession();

    String sessionToken = session.getId();
    UserProfile userProfile = securityService.getAuthenticatedUserProfile( sessionToken );

    if ( userProfile == null )
    {
      // Without an authenticated user, no security keys are added.
      return Collections.emptyMap();
    }

    // Insertion order is kept, so the keys appear as user ID, external user ID, then username.
    Map<String, String> map = new LinkedHashMap<>();

    map.put( MDC_KEY_USER_ID, Long.toString( userProfile.getUserId() ) );

    // A blank external ID leaves the key out rather than storing an empty value.
    if ( StringUtils.isNotBlank( userProfile.getExternalUserId() ) )
    {
      map.put( MDC_KEY_EXTERNAL_USER_ID, userProfile.getExternalUserId() );
    }

    map.put( MDC_KEY_USERNAME, userProfile.getUsername() );

    return map;
  }
}

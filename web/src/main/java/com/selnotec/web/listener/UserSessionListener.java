package com.selnotec.web.listener;

import com.selnotec.common.DateTimeUtils;
import com.selnotec.core.security.IUserSessionService;
import com.selnotec.domain.model.security.UserSession;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Registered HTTP session event listener, which is notified when the HTTP session
 * is created and destroyed. On session destruction, it deletes the corresponding user session entity.
 *
 * The listener is created by the servlet container, not by Spring, so it has no injected
 * services; see maybeDeleteUserSession.
 */

public class UserSessionListener
    implements HttpSessionListener
{
  private static final Logger log = LoggerFactory.getLogger( UserSessionListener.class );


  @Override
  public void sessionCreated( HttpSessionEvent se )
  {
    HttpSession session = se.getSession();
    log.info( "HTTP session created, session ID: {}, max inactive interval: {} seconds",
              session.getId(), session.getMaxInactiveInterval() );
  }

  @Override
  public void sessionDestroyed( HttpSessionEvent se )
  {
    HttpSession httpSession = se.getSession();

    long sessionCreatedAt = httpSession.getCreationTime();
    long sessionLastAccessedAt = httpSession.getLastAccessedTime();
    int maxInactiveInterval = httpSession.getMaxInactiveInterval();

    long now = System.currentTimeMillis();
    // The 1000L makes the product long, so large intervals cannot overflow int. Example: last
    // access 1,000,000 ms with an 1800 s interval gives an expiry of 2,800,000 ms. A zero or
    // negative interval puts the expiry at or before the last access, so it takes the timeout
    // branch.
    long sessionExpiresAt = sessionLastAccessedAt + maxInactiveInterval * 1000L;

    // This check only picks the log message. The user session is deleted in both branches.
    if ( sessionExpiresAt > now )
    {
      // the session has not expired yet (last accessed time + max inactive interval is still in the future),
      // so the HTTP session must have been explicitly invalidated by a user request
      log.info( "Destroying HTTP session due to manual request. Session ID: {}, created at: {}, last accessed at: {}, max inactive interval: {} seconds. ",
                httpSession.getId(),
                DateTimeUtils.formatTimestamp( sessionCreatedAt ),
                DateTimeUtils.formatTimestamp( sessionLastAccessedAt ),
                httpSession.getMaxInactiveInterval() );
    }
    else
    {
      log.info( "Destroying HTTP session due to timeout. Session ID: {}, created at: {}, last accessed at: {}, max inactive interval: {} seconds. ",
                httpSession.getId(),
                DateTimeUtils.formatTimestamp( sessionCreatedAt ),
                DateTimeUtils.formatTimestamp( sessionLastAccessedAt ),
                httpSession.getMaxInactiveInterval() );
    }

    // delete the corresponding user session entity
    maybeDeleteUserSession( httpSession );
  }

  /**
   * Looks the service up from the web application context on every call and fetches it by type, so
   * exactly one IUserSessionService bean must exist.
   */
  private void maybeDeleteUserSession( HttpSession httpSession )
  {
    WebApplicationContext appCtx = WebApplicationContextUtils.getWebApplicationContext( httpSession.getServletContext() );
    IUserSessionService userSessionService = appCtx.getBean( IUserSessionService.class );

    // the HTTP session ID is used as the user session token
    UserSession userSession = userSessionService.getUserSessionByToken( httpSession.getId() );

    // An HTTP session with no matching user session produces only a log entry.
    if ( userSession == null )
    {
      log.info( "No user session found for HTTP session ID: {}. No user session will be deleted.", httpSession.getId() );
    }
    else
    {
      log.info( "Found user session ID: {} for HTTP session ID: {}. Deleting the user session.", userSession.getId(), httpSession.getId() );
      // Deletion is by the entity ID, not by the token used for the lookup.
      userSessionService.deleteUserSession( userSession.getId() );
    }
  }
}

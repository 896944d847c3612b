/*
 * Builds the current user's details from the HTTP session, publishes them through CurrentUser for
 * the rest of the filter chain, and clears them once the request is done. A pass counter kept as a
 * request attribute makes sure this work runs only on the outermost pass when one request goes
 * through the filter more than once. Both setters must be called before init, and init before any
 * doFilter, because the host name read on each request comes from deployment info cached in init.
 */
package com.selnotec.web.security;

import com.selnotec.core.deployment.IDeploymentInfoService;
import com.selnotec.core.security.CurrentUser;
import com.selnotec.core.security.ISecurityService;
import com.selnotec.domain.model.deployment.DeploymentInfo;
import com.selnotec.domain.model.security.UserSessionOrigin;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;

/**
 * <p>Request filter that populates the {@link com.selnotec.core.security.CurrentUser} from the current
 * {@link javax.servlet.http.HttpSession}.</p>
 */
public class SecurityRequestFilter
    implements Filter
{
  private static final Logger log = LoggerFactory.getLogger(SecurityRequestFilter.class);

  /**
   * To prevent this filter from doing its work more than once per request the filter increments this attribute
   * each time it is invoked and it does the authentication-related work only if the attribute value is 0.
   */
  private static final String REQATTR_PASS_COUNT = SecurityRequestFilter.class.getName() + ".pass_count";

  private DeploymentInfo deploymentInfo;
  private IDeploymentInfoService deploymentInfoService;
  private ISecurityService securityService;

  public void destroy()
  {
  }

  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException
  {
    HttpServletRequest req = (HttpServletRequest) request;
    HttpServletResponse res = (HttpServletResponse) response;

    // getAndIncrement returns the value before the increment, so the first pass sees 0 and a
    // nested pass sees 1 or more.
    int passCount = incRequestPassCount(req);

    log.debug("Handling request: {}@{}, pass count: {}, path info: {}, request URI: {}",
              req.getClass().getName(), System.identityHashCode(req), passCount, req.getPathInfo(), req.getRequestURI());

    if (passCount == 0)
    {
      // getSession() creates a session when none exists, so every request has an ID; that ID is
      // also the token passed to the security service.
      String sessionToken = req.getSession().getId();

      CurrentUser.CurrentUserDetails currentUserDetails = new CurrentUser.CurrentUserDetails()
          .withSessionToken(sessionToken)
          .withSessionOrigin(UserSessionOrigin.GUI)
          .withSessionLocalHost(deploymentInfo.getHostInfo().getName())
          .withSessionHttpServerHost(req.getServerName())
          .withSessionHttpClientHost(req.getRemoteHost())
          .withAuthenticated(false);

      // The details start as unauthenticated; the flag and user profile are set only when the
      // security service recognises the token.
      if (securityService.isUserAuthenticated(sessionToken))
      {
        currentUserDetails
            .withAuthenticated(true)
            .withUserProfile(securityService.getAuthenticatedUserProfile(sessionToken));
      }

      CurrentUser.initialize(currentUserDetails);
    }

    try
    {
      chain.doFilter(req, res);
    }
    finally
    {
      // This runs even when the chain throws. Only the outermost pass cleans up, so a nested pass
      // never clears details the outer pass still uses: outer pass 0→1, inner pass 1→2, inner exit
      // →1 with no cleanup, outer exit →0 and cleanup.
      if (decRequestPassCount(req) == 0)
      {
        CurrentUser.cleanup();
      }
    }
  }

  public void init(FilterConfig filterConfig)
      throws ServletException
  {
    // Deployment info is fetched once here and reused on every request.
    deploymentInfo = deploymentInfoService.getDeploymentInfo();
  }

  @Required
  public void setDeploymentInfoService(IDeploymentInfoService deploymentInfoService)
  {
    this.deploymentInfoService = deploymentInfoService;
  }

  @Required
  public void setSecurityService(ISecurityService securityService)
  {
    this.securityService = securityService;
  }

  private int decRequestPassCount(HttpServletRequest req)
  {
    AtomicInteger passCount = (AtomicInteger) req.getAttribute(REQATTR_PASS_COUNT);
    if (passCount == null)
    {
      // The increment must already have run on the same request, so an unpaired decrement fails
      // here.
      throw new IllegalStateException("Request attribute: " + REQATTR_PASS_COUNT + " not set.");
    }

    return passCount.decrementAndGet();
  }

  private int incRequestPassCount(HttpServletRequest req)
  {
    AtomicInteger passCount = (AtomicInteger) req.getAttribute(REQATTR_PASS_COUNT);

    if (passCount == null)
    {
      // A mutable AtomicInteger is stored, so later increments and decrements change the
      // attribute's value in place without setting it again.
      passCount = new AtomicInteger(0);
      req.setAttribute(REQATTR_PASS_COUNT, passCount);
    }

    return passCount.getAndIncrement();
  }
}

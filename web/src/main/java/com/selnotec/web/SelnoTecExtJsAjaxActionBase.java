/*
 * Base class for ExtJS Ajax action beans that adds Spring-injected product information and
 * security checks keyed by the HTTP session. Each security method passes the current session id as
 * the token and asks ISecurityService about the user bound to it. Results therefore follow
 * whatever login the service has recorded for that session. JSON output is fixed to the shared
 * SelnoTecJsonSerializer instance, and the product helpers build names from the licensed features
 * and the injected Version.
 */
package com.selnotec.web;

import com.selnotec.common.web.stripes.action.ActionException;
import com.selnotec.common.web.stripes.action.extjs.ExtJsAjaxActionBase;
import com.selnotec.core.json.SelnoTecJsonSerializer;
import com.selnotec.core.security.ISecurityService;
import com.selnotec.domain.convert.common.VersionConverter;
import com.selnotec.domain.model.common.Version;
import com.selnotec.domain.model.security.Permission;
import com.selnotec.domain.model.security.UserProfile;
import com.selnotec.domain.security.UserNotAuthenticatedException;
import com.selnotec.domain.security.UserNotAuthorizedException;
import com.selnotec.license.v1_0.ILicensedProductFeatures;
import com.selnotec.web.stripes.interceptor.session.TouchUserSession;

import java.util.Set;

import net.sourceforge.stripes.integration.spring.SpringBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TouchUserSession
public abstract class SelnoTecExtJsAjaxActionBase extends ExtJsAjaxActionBase
{
  private static final Logger log = LoggerFactory.getLogger ( SelnoTecExtJsAjaxActionBase.class );

  @SpringBean
  private ILicensedProductFeatures licensedProductFeatures;

  @SpringBean
  private Version productVersion;

  @SpringBean
  private ISecurityService securityService;

  // --------------------------------------------------------------------------
  //
  // Protected interface.
  //
  // --------------------------------------------------------------------------

  protected void checkCurrentUserPermissions ( Set<Permission> requiresAllPermissions, Set<Permission> requiresAnyPermissions )
  {
    // The HTTP session id is the token that identifies the logged-in user to the security service.
    String sessionToken = getSession ().getId ();

    try
    {
      securityService.checkAuthenticatedUserPermissions ( sessionToken, requiresAllPermissions, requiresAnyPermissions );
    }
    catch ( UserNotAuthenticatedException | UserNotAuthorizedException e )
    {
      // Authentication and authorization failures both become an ActionException carrying the
      // original message and cause, so callers handle a single type.
      throw new ActionException ( e.getMessage (), e );
    }
  }

  /**
   * @return the username of the user logged in with this session, null if none
   */
  @Override
  protected String getCurrentPrincipalName ()
  {
    UserProfile userProfile = getCurrentUserProfile ();
    // Returns null when the service gives no profile for this session, i.e. when nobody is logged
    // in.
    return userProfile == null ? null : userProfile.getUsername ();
  }

  protected UserProfile getCurrentUserProfile ()
  {
    String sessionToken = getSession ().getId ();
    return securityService.getAuthenticatedUserProfile ( sessionToken );
  }

  protected final String getFullProductName ()
  {
    // The version text comes from VersionConverter applied to the injected Version, not from the
    // licence's ProductVersion as in IndexAction's title.
    return licensedProductFeatures.getProductName () + " v" + VersionConverter.INSTANCE.toString ( productVersion );
  }

  /**
   * @return The JSON serializer used in this Action Bean.
   */
  @Override
  protected final SelnoTecJsonSerializer getJsonSerializer ()
  {
    // Returns the shared singleton; being final, this method cannot be overridden to swap
    // serializers.
    return SelnoTecJsonSerializer.INSTANCE;
  }

  protected final ILicensedProductFeatures getLicensedProductFeatures ()
  {
    return licensedProductFeatures;
  }

  protected final String getProductName ()
  {
    // Return an unchanged product name.
    return licensedProductFeatures.getProductName ();
  }

  protected final Version getProductVersion ()
  {
    return productVersion;
  }

  protected boolean isCurrentUserAuthenticated ()
  {
    String sessionToken = getSession ().getId ();
    return securityService.isUserAuthenticated ( sessionToken );
  }
}

package com.selnotec.web.extjs.security;

import com.selnotec.common.json.JsonDataMap;
import com.selnotec.common.web.WebUtils;
import com.selnotec.core.deployment.IDeploymentInfoService;
import com.selnotec.core.security.ISecurityService;
import com.selnotec.domain.model.security.LoginOperationRequest;
import com.selnotec.domain.model.security.LoginOperationResult;
import com.selnotec.domain.model.security.LogoutOperationResult;
import com.selnotec.domain.model.security.UserProfile;
import com.selnotec.domain.model.security.UserSessionOrigin;
import com.selnotec.domain.security.RequiresAuthentication;
import com.selnotec.web.SelnoTecExtJsAjaxActionBase;
import com.selnotec.web.stripes.interceptor.license.CheckLicense;
import com.selnotec.web.stripes.interceptor.session.TouchUserSession;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.sourceforge.stripes.action.HandlesEvent;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.UrlBinding;
import net.sourceforge.stripes.integration.spring.SpringBean;
import net.sourceforge.stripes.validation.Validate;
import net.sourceforge.stripes.validation.ValidationMethod;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TouchUserSession( false )
@RequiresAuthentication( false )
@CheckLicense
@UrlBinding( "/security/Security.action" )
public class SecurityAction
  extends SelnoTecExtJsAjaxActionBase
{
  ////
  // Logging.
  ////

  private static final Logger log = LoggerFactory.getLogger( SecurityAction.class );

  ////
  // Services.
  ////

  /**
   * Deployment info service.
   */
  @SpringBean
  private IDeploymentInfoService deploymentInfoService;

  /**
   * Security service.
   */
  @SpringBean
  private ISecurityService securityService;

  ////
  // Action parameters.
  ////

  @Validate( required = true, on = "changePassword" )
  private String oldPassword;

  @Validate( required = true, on = { "changePassword", "resetPasswordFinish" } )
  private String newPassword;

  @Validate( required = true, on = { "changePassword", "resetPasswordFinish" } )
  private String newPassword2;

  @Validate( required = true, on = { "login", "resetPasswordInit" } )
  private String username;

  @Validate( required = true, on = "login" )
  private String password;

  @Validate( required = true, on = "recoverUsername" )
  private String email;

  @Validate( required = true, on = "resetPasswordFinish" )
  private String resetToken;

  public String getEmail()
  {
    return ( email );
  }

  public void setEmail( String email )
  {
    this.email = email;
  }

  public String getNewPassword()
  {
    return ( newPassword );
  }

  public void setNewPassword( String newPassword )
  {
    this.newPassword = newPassword;
  }

  public String getNewPassword2()
  {
    return ( newPassword2 );
  }

  public void setNewPassword2( String newPassword2 )
  {
    this.newPassword2 = newPassword2;
  }

  public String getOldPassword()
  {
    return ( oldPassword );
  }

  public void setOldPassword( String oldPassword )
  {
    this.oldPassword = oldPassword;
  }

  public String getPassword()
  {
    return ( password );
  }

  public void setPassword( String password )
  {
    this.password = password;
  }

  public String getResetToken()
  {
    return ( resetToken );
  }

  public void setResetToken( String resetToken )
  {
    this.resetToken = resetToken;
  }

  public String getUsername()
  {
    return ( username );
  }

  public void setUsername( String username )
  {
    this.username = username;
  }

  ////
  // Web request handlers.
  ////

  @ValidationMethod( on = { "changePassword", "resetPasswordFinish" } )
  public void validateNewPasswordConfirmation()
  {
    if ( !newPassword.equals( newPassword2 ) )
    {
      addLocalizedFieldValidationError( "newPassword2", "passwordsDoNotMatch" );
    }
  }

  @HandlesEvent( "changePassword" )
  public Resolution onChangePassword()
  {
    HttpSession session = getSession();
    String sessionToken = session.getId();

    securityService.changePassword( sessionToken, oldPassword, newPassword );

    // build the JSON root object
    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    // return JSON resolution
    return ( createJsonResolution( jsRoot ) );
  }

  @HandlesEvent( "login" )
  public Resolution onLogin()
  {
    HttpServletRequest httpRequest = getRequest();

    // replace the current HTTP session with a new one
    HttpSession httpSession = WebUtils.replaceSession( httpRequest, false );

    // get the local host name
    String localHost = deploymentInfoService.getDeploymentInfo().getHostInfo().getName();

    // build the login operation request; note we're using the HTTP session ID both as SelnoTec API session token
    // and HTTP session ID
    LoginOperationRequest request = new LoginOperationRequest()
      .withSessionToken( httpSession.getId() )
      .withSessionOrigin( UserSessionOrigin.GUI )
      .withUsername( username )
      .withPassword( password )
      .withLocalHost( localHost )
      .withHttpSessionId( httpSession.getId() )
      .withHttpServerHost( httpRequest.getServerName() )
      .withHttpClientHost( httpRequest.getRemoteHost() );

    // perform the login operation
    LoginOperationResult loginResult = securityService.login( request );

    // build the JSON root object
    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );
    jsRoot.put( "result", loginResult );

    // return JSON resolution
    return ( createJsonResolution( jsRoot ) );
  }

  @HandlesEvent( "logout" )
  public Resolution onLogout()
  {
    HttpSession session = getSession();
    String sessionToken = session.getId();

    // perform the logout operation
    LogoutOperationResult logoutResult = securityService.logout( sessionToken );

    // invalidate the HTTP session associated with the SelnoTec session
    try
    {
      session.invalidate();
    }
    catch ( IllegalStateException e )
    {
      log.warn( "Error invaliding current HTTP session during logout.", e );
    }

    // build the JSON root object
    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );
    jsRoot.put( "result", logoutResult );

    // return JSON resolution
    return ( createJsonResolution( jsRoot ) );
  }

  @HandlesEvent( "recoverUsername" )
  public Resolution onRecoverUsername()
  {
    // find a user profile by the e-mail address
    UserProfile userProfile = securityService.getUserProfileByEmail( email );
    if ( userProfile == null )
    {
      // no user profile found for the e-mail address
      return ( createJsonApplicationErrorResolution( "noUserProfileForEmail", StringEscapeUtils.escapeHtml4( email ) ) );
    }

    // build the JSON root object
    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    // return JSON resolution
    return ( createJsonResolution( jsRoot ) );
  }

  @HandlesEvent( "resetPasswordFinish" )
  public Resolution onResetPasswordFinish()
  {
    // find the user profile by the user name
    UserProfile userProfile = securityService.getUserProfileByUsername( username );
    if ( userProfile == null )
    {
      // no user profile found for the user name
      return ( createJsonApplicationErrorResolution( "noUserProfileForUsername", StringEscapeUtils.escapeHtml4( username ) ) );
    }

    // finish the password reset procedure with the token e-mailed by resetPasswordInit
    securityService.resetPasswordFinish( username, resetToken, newPassword );

    // build the JSON root object
    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    // return JSON resolution
    return ( createJsonResolution( jsRoot ) );
  }

  @HandlesEvent( "resetPasswordInit" )
  public Resolution onResetPasswordInit()
  {
    // find the user profile by the user name
    UserProfile userProfile = securityService.getUserProfileByUsername( username );
    if ( userProfile == null )
    {
      // no user profile found for the user name
      return ( createJsonApplicationErrorResolution( "noUserProfileForUsername", StringEscapeUtils.escapeHtml4( username ) ) );
    }

    // no password reset link URL is passed
    String resetPasswordLinkUrl = null;

    // init the password reset procedure
    securityService.resetPasswordInit( username, resetPasswordLinkUrl );

    // build the JSON root object
    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    // return JSON resolution
    return ( createJsonResolution( jsRoot ) );
  }
}

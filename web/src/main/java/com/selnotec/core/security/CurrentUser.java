package com.selnotec.core.security;

import com.selnotec.domain.model.security.UserProfile;
import com.selnotec.domain.model.security.UserSessionOrigin;

/**
 * Holds the details of the user of the request that the current thread handles.
 */
public final class CurrentUser
{
  private static final ThreadLocal<CurrentUserDetails> DETAILS = new ThreadLocal<> ();

  private CurrentUser ()
  {
  }

  /**
   * Binds the details to the current thread.
   */
  public static void initialize ( CurrentUserDetails details )
  {
    DETAILS.set ( details );
  }

  /**
   * @return the profile of the authenticated user of the current thread's request, or null
   */
  public static UserProfile getUserProfile ()
  {
    CurrentUserDetails details = DETAILS.get ();
    return details == null || !details.authenticated ? null : details.userProfile;
  }

  /**
   * Removes the details from the current thread.
   */
  public static void cleanup ()
  {
    DETAILS.remove ();
  }

  /**
   * The session and user of a request.
   */
  public static class CurrentUserDetails
  {
    private String sessionToken;
    private UserSessionOrigin sessionOrigin;
    private String sessionLocalHost;
    private String sessionHttpServerHost;
    private String sessionHttpClientHost;
    private boolean authenticated;
    private UserProfile userProfile;

    public CurrentUserDetails withSessionToken ( String sessionToken )
    {
      this.sessionToken = sessionToken;
      return this;
    }

    public CurrentUserDetails withSessionOrigin ( UserSessionOrigin sessionOrigin )
    {
      this.sessionOrigin = sessionOrigin;
      return this;
    }

    public CurrentUserDetails withSessionLocalHost ( String sessionLocalHost )
    {
      this.sessionLocalHost = sessionLocalHost;
      return this;
    }

    public CurrentUserDetails withSessionHttpServerHost ( String sessionHttpServerHost )
    {
      this.sessionHttpServerHost = sessionHttpServerHost;
      return this;
    }

    public CurrentUserDetails withSessionHttpClientHost ( String sessionHttpClientHost )
    {
      this.sessionHttpClientHost = sessionHttpClientHost;
      return this;
    }

    public CurrentUserDetails withAuthenticated ( boolean authenticated )
    {
      this.authenticated = authenticated;
      return this;
    }

    public CurrentUserDetails withUserProfile ( UserProfile userProfile )
    {
      this.userProfile = userProfile;
      return this;
    }
  }
}

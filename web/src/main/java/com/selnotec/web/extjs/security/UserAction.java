/*
 * Handles user administration requests sent as AJAX events to /security/User.action. Stripes binds
 * request parameters into the fields, and each handler checks that the target user exists or that
 * the caller may act on it. It then calls the user service and answers with a JSON map holding
 * "success" plus optional "data" and "total". The list and getEffectivePermissions events convert
 * domain objects to JSON maps first, then filter, count, sort and page those maps in that order.
 * The get, getEffectivePermissions and updateProfile events carry no RequiresAnyPermissions
 * annotation and decide access inside the method by comparing the caller's user id with the target
 * id.
 */
package com.selnotec.web.extjs.security;

import com.selnotec.common.json.JsonDataMap;
import com.selnotec.common.web.stripes.action.data.DataFilter;
import com.selnotec.common.web.stripes.action.data.DataFiltering;
import com.selnotec.common.web.stripes.action.data.DataPaging;
import com.selnotec.common.web.stripes.action.data.DataSorter;
import com.selnotec.common.web.stripes.action.data.DataSorting;
import com.selnotec.common.web.stripes.convert.extjs.ExtJsDataFilterTypeConverter;
import com.selnotec.common.web.stripes.convert.extjs.ExtJsDataSorterTypeConverter;
import com.selnotec.core.config.IApplicationConfigService;
import com.selnotec.core.json.IJsonConverterService;
import com.selnotec.core.security.IUserService;
import com.selnotec.domain.model.security.EffectiveUserPermission;
import com.selnotec.domain.model.security.Permission;
import com.selnotec.domain.model.security.User;
import com.selnotec.domain.model.security.UserAccountLockReason;
import com.selnotec.domain.model.security.UserAccountStatus;
import com.selnotec.domain.model.security.UserProfile;
import com.selnotec.domain.model.security.UserStub;
import com.selnotec.domain.security.RequiresAnyPermissions;
import com.selnotec.domain.security.RequiresAuthentication;
import com.selnotec.web.SelnoTecExtJsAjaxActionBase;
import com.selnotec.web.convert.security.JsonUserTypeConverter;
import com.selnotec.web.stripes.interceptor.license.CheckLicense;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.sourceforge.stripes.action.HandlesEvent;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.UrlBinding;
import net.sourceforge.stripes.integration.spring.SpringBean;
import net.sourceforge.stripes.validation.Validate;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authentication is declared once for the whole class, while per-event permissions are declared on
 * the handlers that use the annotation and checked in code elsewhere.
 */
@RequiresAuthentication
@CheckLicense
@UrlBinding( "/security/User.action" )
public class UserAction
  extends SelnoTecExtJsAjaxActionBase
{
  ////
  // Logging.
  ////

  private static final Logger log = LoggerFactory.getLogger( UserAction.class );

  ////
  // Services.
  ////

  /**
   * Application configuration service.
   */
  @SpringBean( "applicationConfigService" )
  private IApplicationConfigService applicationConfigService;

  /**
   * User service.
   */
  @SpringBean( "userService" )
  private IUserService userService;

  /**
   * JSON converter service.
   */
  @SpringBean( "jsonConverterService" )
  private IJsonConverterService jsonConverterService;

  ////
  // Action parameters.
  ////

  @Validate
  private Integer startAt;

  /**
   * Boxed integers stay null when the client sends no paging values, and are handed unchanged to
   * DataPaging in the list and getEffectivePermissions handlers.
   */
  @Validate
  private Integer limit;

  /**
   * The filter is applied to the JSON maps built by jsonConverterService, not to domain objects,
   * so its property names must match the keys of those maps.
   */
  @Validate( converter = ExtJsDataFilterTypeConverter.class )
  private DataFilter filter;

  /**
   * Not validated and used only by the list event, where it goes to userService.getUserStubs
   * before any map-level filtering by the filter field.
   */
  private String filterQuery;

  /**
   * Applied after filtering and counting, together with the request locale, so sorting never
   * changes the reported total.
   */
  @Validate( converter = ExtJsDataSorterTypeConverter.class )
  private DataSorter sort;

  /**
   * Required only for events that address a user by id; update and updateProfile take the target
   * id from the posted user instead.
   */
  @Validate( required = true, on = { "get", "delete", "lock", "unlock", "getEffectivePermissions" } )
  private Long userId;

  /**
   * Parsed from the request's JSON by JsonUserTypeConverter; the add, update and updateProfile
   * events cannot run without it.
   */
  @Validate( required = true, on = { "add", "update", "updateProfile" }, converter = JsonUserTypeConverter.class )
  private User user;

  public DataFilter getFilter()
  {
    return ( filter );
  }

  public void setFilter( DataFilter filter )
  {
    this.filter = filter;
  }

  public String getFilterQuery()
  {
    return ( filterQuery );
  }

  public void setFilterQuery( String filterQuery )
  {
    this.filterQuery = filterQuery;
  }

  public Integer getLimit()
  {
    return ( limit );
  }

  public void setLimit( Integer limit )
  {
    this.limit = limit;
  }

  public DataSorter getSort()
  {
    return ( sort );
  }

  public void setSort( DataSorter sort )
  {
    this.sort = sort;
  }

  public Integer getStartAt()
  {
    return ( startAt );
  }

  public void setStartAt( Integer startAt )
  {
    this.startAt = startAt;
  }

  public User getUser()
  {
    return ( user );
  }

  public void setUser( User user )
  {
    this.user = user;
  }

  public Long getUserId()
  {
    return ( userId );
  }

  public void setUserId( Long userId )
  {
    this.userId = userId;
  }

  ////
  // Web request handlers.
  ////

  @RequiresAnyPermissions( Permission.USER_ADD )
  @HandlesEvent( "add" )
  public Resolution onAdd()
  {
    // Only username uniqueness is checked here; on failure the field errors added by validateUser
    // are returned and no user is created.
    if ( !validateUser( user ) )
    {
      return ( createJsonValidationErrorsResolution() );
    }

    // The id assigned by the service is sent back as data.id, for example
    // {"success":true,"data":{"id":42}}, so the client can address the new record.
    Long userId = userService.addUser( user );

    // build the JSON root object
    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    JsonDataMap jsData = new JsonDataMap();
    jsData.put( "id", userId );

    jsRoot.put( "data", jsData );

    // return JSON resolution
    return ( createJsonResolution( jsRoot ) );
  }

  @RequiresAnyPermissions( Permission.USER_ADD )
  @HandlesEvent( "defaults" )
  public Resolution onDefaults()
  {
    // Default values for a new user form, guarded by the same permission as add because only add
    // uses them.
    User userDefaults = userService.getUserDefaults();

    // build the JSON root object
    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    Locale locale = getLocale();
    // Timestamps in the returned JSON follow the configured "timestampFormat" pattern for the
    // request locale.
    DateFormat dateFormat = applicationConfigService.getDateFormat( "timestampFormat", locale );
    jsRoot.put( "data", jsonConverterService.convertUser( userDefaults, dateFormat ) );

    // return JSON resolution
    return ( createJsonResolution( jsRoot ) );
  }

  @RequiresAnyPermissions( Permission.USER_DELETE )
  @HandlesEvent( "delete" )
  public Resolution onDelete()
  {
    User existingUser = userService.getUserById( userId );
    if ( existingUser == null )
    {
      return ( createJsonApplicationErrorResolution( "userNotFound", userId.toString() ) );
    }

    // Existence is checked first so a missing id gets userNotFound; system users are then refused
    // before the service is asked to delete anything.
    if ( existingUser.isSystem() )
    {
      return ( createJsonApplicationErrorResolution( "systemUserCannotBeDeleted", userId.toString() ) );
    }

    userService.deleteUser( userId, true );

    // build the JSON root object
    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    // return JSON resolution
    return ( createJsonResolution( jsRoot ) );
  }

  @HandlesEvent( "get" )
  public Resolution onGet()
  {
    UserProfile currentUserProfile = getCurrentUserProfile();

    // Viewing one's own account needs no permission. For example, caller 7 asking for userId 7
    // skips the check, while asking for userId 9 passes an empty first set and the four user
    // permissions as the any-of set to checkCurrentUserPermissions.
    if ( !currentUserProfile.getUserId().equals( userId ) ) // viewing/editing another user's account
    {
      // we need to check permission
      Set<Permission> anyPermissions = EnumSet.noneOf( Permission.class );

      anyPermissions.add( Permission.USER_ADD );
      anyPermissions.add( Permission.USER_DELETE );
      anyPermissions.add( Permission.USER_LOCK_UPDATE );
      anyPermissions.add( Permission.USER_UPDATE );

      checkCurrentUserPermissions( EnumSet.noneOf( Permission.class ), anyPermissions );
    }

    User user = userService.getUserById( userId );
    if ( user == null )
    {
      return ( createJsonApplicationErrorResolution( "userNotFound", userId.toString() ) );
    }

    // build the JSON root object
    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    // For users that are not external, the stored password on the returned User object is swapped
    // for a placeholder before conversion, so the JSON carries the placeholder rather than
    // user.getPassword(); external users keep their password field as loaded.
    if ( !userService.isExternalUser( user ) )
    {
      // turn the password into a password placeholder
      String passwordPlaceholder = userService.createPasswordPlaceholder( user.getPassword() );
      user.setPassword( passwordPlaceholder );
    }

    Locale locale = getLocale();
    DateFormat dateFormat = applicationConfigService.getDateFormat( "timestampFormat", locale );
    jsRoot.put( "data", jsonConverterService.convertUser( user, dateFormat ) );

    // return JSON resolution
    return ( createJsonResolution( jsRoot ) );
  }

  @HandlesEvent( "getEffectivePermissions" )
  public Resolution onGetEffectivePermissions()
  {
    UserProfile currentUserProfile = getCurrentUserProfile();

    // A narrower set than onGet: only USER_ADD or USER_UPDATE qualify when reading another user's
    // effective permissions.
    if ( !currentUserProfile.getUserId().equals( userId ) ) // viewing/editing another user's account effective permissions
    {
      // we need to check permission
      Set<Permission> anyPermissions = EnumSet.noneOf( Permission.class );

      anyPermissions.add( Permission.USER_ADD );
      anyPermissions.add( Permission.USER_UPDATE );

      checkCurrentUserPermissions( EnumSet.noneOf( Permission.class ), anyPermissions );
    }

    User user = userService.getUserById( userId );
    if ( user == null )
    {
      return ( createJsonApplicationErrorResolution( "userNotFound", userId.toString() ) );
    }

    // Fetched only after the existence check, so an unknown id yields userNotFound rather than an
    // empty list.
    List<EffectiveUserPermission> effectiveUserPermissions = userService.getEffectivePermissions( userId );

    // build the JSON root object
    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    // JSON data is just an array of Maps so we use List<T>
    List<JsonDataMap> jsEffectiveUserPermissions = new ArrayList<JsonDataMap>( effectiveUserPermissions.size() );
    for ( EffectiveUserPermission userPermission : effectiveUserPermissions )
    {
      JsonDataMap jsEffectiveUserPermission = jsonConverterService.convertEffectiveUserPermission( userPermission );
      jsEffectiveUserPermissions.add( jsEffectiveUserPermission );
    }

    // Filtering, counting, sorting and paging must run in this order: with 30 permissions of which
    // the filter keeps 12, "total" is 12 even if the page then sends only some of them.
    DataFiltering filtering = new DataFiltering( filter );
    jsEffectiveUserPermissions = filtering.apply( jsEffectiveUserPermissions );

    // set the total number of effective permissions - this represents the permissions that matched the filter
    jsRoot.put( "total", jsEffectiveUserPermissions.size() );

    DataSorting sorting = new DataSorting( getLocale(), sort );
    jsEffectiveUserPermissions = sorting.apply( jsEffectiveUserPermissions );

    DataPaging paging = new DataPaging( startAt, limit );
    jsEffectiveUserPermissions = paging.apply( jsEffectiveUserPermissions );

    // set the effective permissions to be paged to the client
    jsRoot.put( "data", jsEffectiveUserPermissions );

    // return JSON resolution
    return ( createJsonResolution( jsRoot ) );
  }

  /**
   * Anyone holding any one of the user or group management permissions may list users, since group
   * editing also needs to pick users.
   */
  @RequiresAnyPermissions( {
    Permission.USER_ADD,
    Permission.USER_DELETE,
    Permission.USER_LOCK_UPDATE,
    Permission.USER_UPDATE,
    Permission.GROUP_ADD,
    Permission.GROUP_DELETE,
    Permission.GROUP_UPDATE
  } )
  @HandlesEvent( "list" )
  public Resolution onList()
  {
    // fetch active and locked user stubs
    Set<UserAccountStatus> accountStatuses = EnumSet.noneOf( UserAccountStatus.class );
    // Only ACTIVE and LOCKED accounts are fetched; stubs in any other status never reach the
    // client, whatever filter is sent.
    accountStatuses.addAll( Arrays.asList( UserAccountStatus.ACTIVE, UserAccountStatus.LOCKED ) );

    List<UserStub> userStubs = userService.getUserStubs( accountStatuses, filterQuery );

    // build the JSON root object
    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    // JSON data is just an array of Maps so we use List<T>
    List<JsonDataMap> jsUserStubs = new ArrayList<JsonDataMap>( userStubs.size() );

    Locale locale = getLocale();
    // The date format is resolved once and reused for every stub in the loop below.
    DateFormat dateFormat = applicationConfigService.getDateFormat( "timestampFormat", locale );

    for ( UserStub userStub : userStubs )
    {
      JsonDataMap jsUserStub = jsonConverterService.convertUserStub( userStub, dateFormat );
      jsUserStubs.add( jsUserStub );
    }

    DataFiltering filtering = new DataFiltering( filter );
    jsUserStubs = filtering.apply( jsUserStubs );

    // set the total number of user stubs - this represents the user stubs that matched the filter
    jsRoot.put( "total", jsUserStubs.size() );

    DataSorting sorting = new DataSorting( locale, sort );
    jsUserStubs = sorting.apply( jsUserStubs );

    // Paging runs last, after "total" has been recorded from the filtered list, so the client can
    // page through all matches.
    DataPaging paging = new DataPaging( startAt, limit );
    jsUserStubs = paging.apply( jsUserStubs );

    // set the user stubs to be paged to the client
    jsRoot.put( "data", jsUserStubs );

    // return JSON resolution
    return ( createJsonResolution( jsRoot ) );
  }

  /**
   * Locking is recorded with reason MANUAL after confirming the user exists; an unknown id returns
   * userNotFound without calling the service.
   */
  @RequiresAnyPermissions( Permission.USER_LOCK_UPDATE )
  @HandlesEvent( "lock" )
  public Resolution onLock()
  {
    User existingUser = userService.getUserById( userId );
    if ( existingUser == null )
    {
      return ( createJsonApplicationErrorResolution( "userNotFound", userId.toString() ) );
    }

    userService.lockUser( userId, UserAccountLockReason.MANUAL );

    // build the JSON root object
    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    // return JSON resolution
    return ( createJsonResolution( jsRoot ) );
  }

  @RequiresAnyPermissions( Permission.USER_LOCK_UPDATE )
  @HandlesEvent( "unlock" )
  public Resolution onUnlock()
  {
    User existingUser = userService.getUserById( userId );
    if ( existingUser == null )
    {
      return ( createJsonApplicationErrorResolution( "userNotFound", userId.toString() ) );
    }

    // Reached only for an existing user; the same USER_LOCK_UPDATE permission guards both lock and
    // unlock.
    userService.unlockUser( userId );

    // build the JSON root object
    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    // return JSON resolution
    return ( createJsonResolution( jsRoot ) );
  }

  @RequiresAnyPermissions( Permission.USER_UPDATE )
  @HandlesEvent( "update" )
  public Resolution onUpdate()
  {
    // The target is identified by the id inside the posted user, so a missing user is reported
    // before any validation errors are collected.
    User existingUser = userService.getUserById( user.getId() );
    if ( existingUser == null )
    {
      return ( createJsonApplicationErrorResolution( "userNotFound", user.getId().toString() ) );
    }

    if ( !validateUser( user ) )
    {
      return ( createJsonValidationErrorsResolution() );
    }

    // Reached only after the existence check and the username uniqueness check have both passed.
    userService.updateUser( user, true );

    // build the JSON root object
    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    // return JSON resolution
    return ( createJsonResolution( jsRoot ) );
  }

  @HandlesEvent( "updateProfile" )
  public Resolution onUpdateProfile()
  {
    UserProfile currentUserProfile = getCurrentUserProfile();

    // Unlike onGet, no permission grants access to another user's profile here; any id other than
    // the caller's own is refused outright.
    if ( !currentUserProfile.getUserId().equals( user.getId() ) ) // viewing/editing another user's account
    {
      return ( createJsonApplicationErrorResolution( "anotherUsersProfileCannotBeUpdated", user.getId().toString() ) );
    }

    User existingUser = userService.getUserById( user.getId() );
    if ( existingUser == null )
    {
      return ( createJsonApplicationErrorResolution( "userNotFound", user.getId().toString() ) );
    }

    if ( !validateUserProfile( user ) )
    {
      return ( createJsonValidationErrorsResolution() );
    }

    // Called only for the caller's own existing account, after profile validation has passed.
    userService.updateUserProfile( user );

    // build the JSON root object
    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    // return JSON resolution
    return ( createJsonResolution( jsRoot ) );
  }

  ////
  // Validation methods.
  ////

  private boolean validateUser( User user )
  {
    boolean valid = true;

    // check if there's no user with the same user name
    User userWithUsername = userService.getUserByUsername( user.getUsername() );
    if ( userWithUsername != null )
    {
      // A null id means a new user, so any existing holder of the name conflicts. On update, the
      // name conflicts only when it belongs to a different id: updating user 5 to a name owned by
      // 5 passes, but a name owned by 8 fails with arguments for the escaped name and "8".
      if ( user.getId() == null || !userWithUsername.getId().equals( user.getId() ) )
      {
        // another user with the same user name found
        addLocalizedFieldValidationError( "username", "usernameNotUnique", StringEscapeUtils.escapeHtml4( user.getUsername() ), userWithUsername.getId().toString() );
        valid = false;
      }
    }

    // False means field errors were added to this action, and the caller returns them through
    // createJsonValidationErrorsResolution.
    return ( valid );
  }

  private boolean validateUserProfile( User user )
  {
    boolean valid = true;

    return ( valid );
  }
}

/*
 * Handles Stripes events for user groups: add, defaults, delete, get, list, listMembers and
 * update, each gated by a permission annotation on top of the class-level authentication and
 * license checks. Changes go through IGroupService after checks: add and update run validateGroup
 * for name uniqueness, update and delete answer "groupNotFound" for unknown ids, and delete
 * refuses system groups. Read events convert domain objects to JSON maps using the application's
 * timestamp format for the request locale; list and listMembers then filter, count, sort and page
 * those maps in that order. Successful responses are JSON maps with success set to true, and
 * failures use the base class's error or validation resolutions.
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
import com.selnotec.core.security.IGroupService;
import com.selnotec.domain.model.security.Group;
import com.selnotec.domain.model.security.GroupStub;
import com.selnotec.domain.model.security.Permission;
import com.selnotec.domain.model.security.UserStub;
import com.selnotec.domain.security.RequiresAnyPermissions;
import com.selnotec.domain.security.RequiresAuthentication;
import com.selnotec.web.SelnoTecExtJsAjaxActionBase;
import com.selnotec.web.convert.security.JsonGroupTypeConverter;
import com.selnotec.web.stripes.interceptor.license.CheckLicense;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sourceforge.stripes.action.HandlesEvent;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.UrlBinding;
import net.sourceforge.stripes.integration.spring.SpringBean;
import net.sourceforge.stripes.validation.Validate;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Group related request handler.
 */
@RequiresAuthentication
@CheckLicense
@UrlBinding( value = "/security/Group.action" )
public class GroupAction
    extends SelnoTecExtJsAjaxActionBase
{
  private static final Logger log = LoggerFactory.getLogger( GroupAction.class );

  @SpringBean( value = "applicationConfigService" )
  private IApplicationConfigService applicationConfigService;

  /**
   * ExtJS filter applied by list and listMembers to the converted JSON maps; it is independent of
   * filterQuery, which goes to the service.
   */
  @Validate( converter = ExtJsDataFilterTypeConverter.class )
  private DataFilter filter;

  // ~ request parameters ----------------------------------------------------------------------------------------------

  private String filterQuery;

  /**
   * Built from the request by JsonGroupTypeConverter and required only for add and update; update
   * reads the target id from it.
   */
  @Validate( required = true, on = { "add", "update" }, converter = JsonGroupTypeConverter.class )
  private Group group;

  /**
   * Required for get, delete and listMembers; update does not use it and takes the id from the
   * bound group instead.
   */
  @Validate( required = true, on = { "get", "delete", "listMembers" } )
  private Long groupId;

  @SpringBean( value = "groupService" )
  private IGroupService groupService;

  @SpringBean( value = "jsonConverterService" )
  private IJsonConverterService jsonConverterService;

  /**
   * Optional page size for list and listMembers, handed to DataPaging with startAt.
   */
  @Validate
  private Integer limit;

  /**
   * Parsed by ExtJsDataSorterTypeConverter and applied with the request locale after filtering.
   */
  @Validate( converter = ExtJsDataSorterTypeConverter.class )
  private DataSorter sort;

  /**
   * Optional paging offset paired with limit.
   */
  @Validate
  private Integer startAt;

  // ~ getter / setter methods -----------------------------------------------------------------------------------------

  public DataFilter getFilter()
  {
    return filter;
  }

  public void setFilter( DataFilter filter )
  {
    this.filter = filter;
  }

  public String getFilterQuery()
  {
    return filterQuery;
  }

  public void setFilterQuery( String filterQuery )
  {
    this.filterQuery = filterQuery;
  }

  public Group getGroup()
  {
    return group;
  }

  public void setGroup( Group group )
  {
    this.group = group;
  }

  public Long getGroupId()
  {
    return groupId;
  }

  public void setGroupId( Long groupId )
  {
    this.groupId = groupId;
  }

  public Integer getLimit()
  {
    return limit;
  }

  public void setLimit( Integer limit )
  {
    this.limit = limit;
  }

  public DataSorter getSort()
  {
    return sort;
  }

  public void setSort( DataSorter sort )
  {
    this.sort = sort;
  }

  public Integer getStartAt()
  {
    return startAt;
  }

  public void setStartAt( Integer startAt )
  {
    this.startAt = startAt;
  }

  // ~ event handler methods -------------------------------------------------------------------------------------------

  @RequiresAnyPermissions( Permission.GROUP_ADD )
  @HandlesEvent( "add" )
  public Resolution onAdd()
  {
    // validate the group
    if ( !validateGroup( group ) )
    {
      // Validation errors return before anything is stored, so a duplicate name never reaches
      // addGroup.
      return createJsonValidationErrorsResolution();
    }

    // The id assigned by the service is returned under data.id.
    Long groupId = groupService.addGroup( group );

    // build the root JSON object
    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    JsonDataMap jsData = new JsonDataMap();
    jsData.put( "id", groupId );

    jsRoot.put( "data", jsData );

    return createJsonResolution( jsRoot );
  }

  /**
   * Requires the same permission as add and returns the service's default group values, converted
   * with the timestamp format for the request locale.
   */
  @RequiresAnyPermissions( Permission.GROUP_ADD )
  @HandlesEvent( "defaults" )
  public Resolution onDefaults()
  {
    Group groupDefaults = groupService.getGroupDefaults();

    // build the root JSON object
    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    Locale locale = getLocale();
    DateFormat dateFormat = applicationConfigService.getDateFormat( "timestampFormat", locale );

    jsRoot.put( "data", jsonConverterService.convertGroup( groupDefaults, dateFormat ) );

    return createJsonResolution( jsRoot );
  }

  @RequiresAnyPermissions( Permission.GROUP_DELETE )
  @HandlesEvent( "delete" )
  public Resolution onDelete()
  {
    // Looking the group up first lets an unknown id yield "groupNotFound" instead of calling
    // deleteGroup.
    Group existingGroup = groupService.getGroupById( groupId );
    if ( existingGroup == null )
    {
      return createJsonApplicationErrorResolution( "groupNotFound", new Object[] { groupId.toString() } );
    }

    // System groups are refused with "systemGroupCannotBeDeleted" and are left unchanged.
    if ( existingGroup.isSystem() )
    {
      return createJsonApplicationErrorResolution( "systemGroupCannotBeDeleted", new Object[] { groupId.toString() } );
    }

    groupService.deleteGroup( groupId );

    // build the root JSON object
    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    return createJsonResolution( jsRoot );
  }

  /**
   * Any one of the three group permissions allows reading a single group.
   */
  @RequiresAnyPermissions( { Permission.GROUP_ADD, Permission.GROUP_DELETE, Permission.GROUP_UPDATE } )
  @HandlesEvent( "get" )
  public Resolution onGet()
  {
    // Unknown ids yield "groupNotFound"; otherwise the group is converted with the locale's
    // timestamp format.
    Group group = groupService.getGroupById( groupId );
    if ( group == null )
    {
      return createJsonApplicationErrorResolution( "groupNotFound", new Object[] { groupId.toString() } );
    }

    // build the root JSON object
    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    Locale locale = getLocale();
    DateFormat dateFormat = applicationConfigService.getDateFormat( "timestampFormat", locale );

    jsRoot.put( "data", jsonConverterService.convertGroup( group, dateFormat ) );

    return createJsonResolution( jsRoot );
  }

  /**
   * Any single user or group permission allows listing groups.
   */
  @RequiresAnyPermissions( { Permission.USER_ADD, Permission.USER_DELETE, Permission.USER_LOCK_UPDATE,
                             Permission.USER_UPDATE,
                             Permission.GROUP_ADD, Permission.GROUP_DELETE, Permission.GROUP_UPDATE } )
  @HandlesEvent( "list" )
  public Resolution onList()
  {
    // filterQuery is passed to the service unchanged; the ExtJS filter below is applied separately
    // to the converted maps.
    List<GroupStub> groupStubs = groupService.getGroupStubs( filterQuery );

    // build the root JSON object
    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    // convert the group stubs to JSON objects
    List<JsonDataMap> jsGroupStubs = new ArrayList<JsonDataMap>( groupStubs.size() );

    Locale locale = getLocale();
    DateFormat dateFormat = applicationConfigService.getDateFormat( "timestampFormat",
                                                                   locale );

    for ( GroupStub groupStub : groupStubs )
    {
      JsonDataMap jsGroupStub = jsonConverterService.convertGroupStub( groupStub, dateFormat );
      jsGroupStubs.add( jsGroupStub );
    }

    // apply data filter
    DataFiltering filtering = new DataFiltering( filter );
    // Filtering precedes the count, so total reflects only matching groups.
    jsGroupStubs = filtering.apply( jsGroupStubs );

    // total is recorded before sorting and paging, so it stays the full filtered count while data
    // holds one page.
    jsRoot.put( "total", jsGroupStubs.size() );

    // apply sorter
    DataSorting sorting = new DataSorting( locale, sort );
    jsGroupStubs = sorting.apply( jsGroupStubs );

    // apply paging
    DataPaging paging = new DataPaging( startAt, limit );
    // Paging runs last, after sorting, so pages are slices of the sorted list.
    jsGroupStubs = paging.apply( jsGroupStubs );

    jsRoot.put( "data", jsGroupStubs );

    return createJsonResolution( jsRoot );
  }

  @RequiresAnyPermissions( { Permission.GROUP_ADD, Permission.GROUP_DELETE, Permission.GROUP_UPDATE } )
  @HandlesEvent( "listMembers" )
  public Resolution onListMembers()
  {
    // There is no existence check on groupId here, unlike get and delete; the response depends
    // only on what getGroupMembers returns.
    List<UserStub> memberStubs = groupService.getGroupMembers( groupId );

    // build the root JSON object
    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    // convert the member stubs to JSON objects
    List<JsonDataMap> jsMemberStubs = new ArrayList<JsonDataMap>( memberStubs.size() );

    Locale locale = getLocale();
    DateFormat dateFormat = applicationConfigService.getDateFormat( "timestampFormat",
                                                                   locale );

    for ( UserStub memberStub : memberStubs )
    {
      // Members are converted with convertUserStub, so their maps have the user stub shape, not
      // the group shape.
      JsonDataMap jsMemberStub = jsonConverterService.convertUserStub( memberStub, dateFormat );
      jsMemberStubs.add( jsMemberStub );
    }

    // apply data filter
    DataFiltering filtering = new DataFiltering( filter );
    jsMemberStubs = filtering.apply( jsMemberStubs );

    // As in list, total is the filtered count taken before sorting and paging.
    jsRoot.put( "total", jsMemberStubs.size() );

    // apply sorter
    DataSorting sorting = new DataSorting( locale, sort );
    jsMemberStubs = sorting.apply( jsMemberStubs );

    // apply paging
    DataPaging paging = new DataPaging( startAt, limit );
    jsMemberStubs = paging.apply( jsMemberStubs );

    jsRoot.put( "data", jsMemberStubs );

    return createJsonResolution( jsRoot );
  }

  @RequiresAnyPermissions( Permission.GROUP_UPDATE )
  @HandlesEvent( "update" )
  public Resolution onUpdate()
  {
    // The id comes from the bound group because groupId is not bound for update; an unknown id
    // yields "groupNotFound".
    Group existingGroup = groupService.getGroupById( group.getId() );
    if ( existingGroup == null )
    {
      return createJsonApplicationErrorResolution( "groupNotFound", new Object[] { group.getId().toString() } );
    }

    // validate the group
    if ( !validateGroup( group ) )
    {
      // Validation runs after the existence check, so an unknown id reports "groupNotFound" even
      // when the name also clashes.
      return createJsonValidationErrorsResolution();
    }

    // Reached only when the group exists and its name is unique among other groups.
    groupService.updateGroup( group );

    // build the root JSON object
    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    return createJsonResolution( jsRoot );
  }

  // ~ private methods -------------------------------------------------------------------------------------------------

  /**
   * Validates the specified group value.
   *
   * @param group the group to validate.
   *
   * @return {@code true} if the group is valid, {@code false} otherwise.
   */
  private boolean validateGroup( Group group )
  {
    // Starts valid and clears the flag on each failed rule; the only rule is name uniqueness.
    boolean valid = true;

    // check whether another group with the same name already exists
    Group groupWithName = groupService.getGroupByName( group.getName() );
    // A name match counts as a clash unless it is the same group: for add (id null) any match
    // fails, and for update a match with id 7 while updating id 7 passes, while a match with id 9
    // fails.
    if ( groupWithName != null && ( group.getId() == null || !groupWithName.getId().equals( group.getId() ) ) )
    {
      // The name is HTML-escaped with escapeHtml4 before it goes into the localized field error,
      // so markup in a name shows as text; the clashing group's id is the second message argument.
      addLocalizedFieldValidationError( "name", "nameNotUnique",
                                        new Object[] { StringEscapeUtils.escapeHtml4( group.getName() ),
                                                       groupWithName.getId().toString() } );
      valid = false;
    }

    // Callers return a validation error resolution when this is false, so the errors added above
    // reach the client.
    return valid;
  }
}

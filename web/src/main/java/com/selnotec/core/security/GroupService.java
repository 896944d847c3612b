/*
 * Stores user groups in JDBC tables: each group is a row in app_groups, its permissions are rows
 * in group_permissions and its members are rows in user_groups. Adding and updating both write the
 * group row first and then go through saveRelations, which replaces all stored permissions and
 * memberships with the group's current lists, and each such write ends with a log line and an
 * audit entry. Loading finds the row by id or by name and then attaches the permissions and a thin
 * User (id and username only) for each member. The stub list computes member counts in SQL and
 * filters the result in memory. The JdbcTemplate and audit service must be set through the setters
 * before any call.
 */
package com.selnotec.core.security;

import com.selnotec.core.audit.IAuditTrailService;
import com.selnotec.domain.model.audit.AuditTrailEntryCategory;
import com.selnotec.domain.model.security.Group;
import com.selnotec.domain.model.security.GroupStub;
import com.selnotec.domain.model.security.User;
import com.selnotec.domain.model.security.UserGroup;
import com.selnotec.domain.model.security.UserStub;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link IGroupService} over the app_groups, group_permissions and user_groups tables.
 */
public class GroupService
  implements IGroupService
{
  private static final Logger log = LoggerFactory.getLogger ( GroupService.class );

  /**
   * Maps only the app_groups columns; loadGroup attaches the permissions and members afterwards.
   */
  private static final RowMapper<Group> GROUP_MAPPER = new RowMapper<Group> ()
  {
    @Override
    public Group mapRow ( ResultSet rs, int rowNum )
      throws SQLException
    {
      Group group = new Group ();
      group.setId ( rs.getLong ( "id" ) );
      group.setName ( rs.getString ( "name" ) );
      group.setDescription ( rs.getString ( "description" ) );
      group.setSystem ( rs.getBoolean ( "is_system" ) );
      return group;
    }
  };

  /**
   * Needs a member_count column in the result, so it fits only queries that compute one, such as
   * the one in getGroupStubs.
   */
  private static final RowMapper<GroupStub> STUB_MAPPER = new RowMapper<GroupStub> ()
  {
    @Override
    public GroupStub mapRow ( ResultSet rs, int rowNum )
      throws SQLException
    {
      GroupStub stub = new GroupStub ();
      stub.setId ( rs.getLong ( "id" ) );
      stub.setName ( rs.getString ( "name" ) );
      stub.setDescription ( rs.getString ( "description" ) );
      stub.setSystem ( rs.getBoolean ( "is_system" ) );
      stub.setMemberCount ( rs.getInt ( "member_count" ) );
      return stub;
    }
  };

  private JdbcTemplate jdbcTemplate;

  private IAuditTrailService auditTrailService;

  public void setJdbcTemplate ( JdbcTemplate jdbcTemplate )
  {
    this.jdbcTemplate = jdbcTemplate;
  }

  public void setAuditTrailService ( IAuditTrailService auditTrailService )
  {
    this.auditTrailService = auditTrailService;
  }

  @Override
  public Group getGroupDefaults ()
  {
    return new Group ();
  }

  @Override
  public Long addGroup ( Group group )
  {
    Map<String, Object> row = new HashMap<> ();
    row.put ( "name", group.getName () );
    row.put ( "description", group.getDescription () );
    // A new group is always stored as non-system; the system flag of the group passed in is not
    // read.
    row.put ( "is_system", Boolean.FALSE );
    Long id = SecurityJdbcSupport.insert ( jdbcTemplate, "app_groups", row );
    // Runs after the insert because the relation rows need the generated id.
    saveRelations ( id, group );
    log.info ( "Group {} added with id {}", group.getName (), id );
    auditTrailService.addEntry ( AuditTrailEntryCategory.GROUP, "ADD", String.valueOf ( id ), group.getName (), null );
    return id;
  }

  @Override
  public Group getGroupById ( Long id )
  {
    return loadGroup ( "id", id );
  }

  @Override
  public Group getGroupByName ( String name )
  {
    return loadGroup ( "name", name );
  }

  /**
   * The column name is concatenated into the SQL; the only callers here pass "id" or "name".
   */
  private Group loadGroup ( String column, Object value )
  {
    List<Group> groups = jdbcTemplate.query ( "SELECT * FROM app_groups WHERE " + column + " = ?", GROUP_MAPPER,
      value );
    if ( groups.isEmpty () )
    {
      return null;
    }
    // If several rows match, the first row the database returns is used.
    Group group = groups.get ( 0 );
    group.getPermission ().addAll ( SecurityJdbcSupport.loadPermissions ( jdbcTemplate, "group_permissions",
      "group_id", group.getId () ) );
    // Each member becomes a User holding only id and username. Passing this group back to
    // updateGroup therefore keeps the memberships, because saveRelations reads only the user ids.
    for ( UserStub member : getGroupMembers ( group.getId () ) )
    {
      User user = new User ();
      user.setId ( member.getId () );
      user.setUsername ( member.getUsername () );
      UserGroup userGroup = new UserGroup ();
      userGroup.setUser ( user );
      group.getUserGroup ().add ( userGroup );
    }
    return group;
  }

  @Override
  public void updateGroup ( Group group )
  {
    // Only name and description change here; is_system is left as stored, and the count of updated
    // rows is not checked.
    jdbcTemplate.update ( "UPDATE app_groups SET name = ?, description = ? WHERE id = ?", group.getName (),
      group.getDescription (), group.getId () );
    saveRelations ( group.getId (), group );
    log.info ( "Group {} updated", group.getId () );
    auditTrailService.addEntry ( AuditTrailEntryCategory.GROUP, "UPDATE", String.valueOf ( group.getId () ),
      group.getName (), null );
  }

  /**
   * Replaces everything stored for the group: permissions and memberships are deleted and then
   * inserted again without duplicates. Entries with no user, or a user with no id, are skipped.
   * For example, members with ids 3, none and 3 give userIds [3, 3], which is saved as one row for
   * user 3.
   */
  private void saveRelations ( Long id, Group group )
  {
    SecurityJdbcSupport.savePermissions ( jdbcTemplate, "group_permissions", "group_id", id, group.getPermission () );
    List<Long> userIds = new ArrayList<> ();
    for ( UserGroup userGroup : group.getUserGroup () )
    {
      if ( userGroup.getUser () != null && userGroup.getUser ().getId () != null )
      {
        userIds.add ( userGroup.getUser ().getId () );
      }
    }
    SecurityJdbcSupport.saveMemberships ( jdbcTemplate, "group_id", id, userIds );
  }

  @Override
  public void deleteGroup ( Long id )
  {
    // The name is read before the delete so the audit entry can carry it; it is null when no group
    // has the id.
    List<String> names = jdbcTemplate.queryForList ( "SELECT name FROM app_groups WHERE id = ?", String.class, id );
    jdbcTemplate.update ( "DELETE FROM app_groups WHERE id = ?", id );
    log.info ( "Group {} deleted", id );
    auditTrailService.addEntry ( AuditTrailEntryCategory.GROUP, "DELETE", String.valueOf ( id ),
      names.isEmpty () ? null : names.get ( 0 ), null );
  }

  @Override
  public List<GroupStub> getGroupStubs ( String filterQuery )
  {
    // Loads every group ordered by name, with a correlated subquery counting its user_groups rows.
    // The Lucene query is then applied to the mapped stubs, and a blank query keeps them all.
    return SecurityJdbcSupport.filter ( jdbcTemplate.query ( "SELECT g.id, g.name, g.description, g.is_system, " +
      "(SELECT COUNT(*) FROM user_groups ug WHERE ug.group_id = g.id) AS member_count FROM app_groups g " +
      "ORDER BY g.name", STUB_MAPPER ), filterQuery );
  }

  @Override
  public List<UserStub> getGroupMembers ( Long id )
  {
    // Appends a JOIN directly to UserService.STUB_SQL, so that SQL must end where a JOIN clause
    // can follow and must alias users as u.
    return jdbcTemplate.query ( UserService.STUB_SQL + "JOIN user_groups ug ON ug.user_id = u.id " +
      "WHERE ug.group_id = ? ORDER BY u.username", UserService.STUB_MAPPER, id );
  }
}

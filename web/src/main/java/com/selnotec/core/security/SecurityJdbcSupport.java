package com.selnotec.core.security;

import com.selnotec.common.DateTimeUtils;
import com.selnotec.core.filter.FilterQueryMatcher;
import com.selnotec.domain.model.security.Permission;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Helpers shared by the security services.
 */
final class SecurityJdbcSupport
{
  private SecurityJdbcSupport ()
  {
  }

  /**
   * Inserts a row into a table with an identity column id.
   *
   * @return the generated id
   */
  static Long insert ( JdbcTemplate jdbcTemplate, String table, Map<String, Object> row )
  {
    return new SimpleJdbcInsert ( jdbcTemplate ).withTableName ( table ).usingGeneratedKeyColumns ( "id" )
      .executeAndReturnKey ( row ).longValue ();
  }

  static Calendar toCalendar ( Timestamp timestamp )
  {
    return timestamp == null ? null : DateTimeUtils.date2Calendar ( timestamp, TimeZone.getDefault () );
  }

  static Timestamp now ()
  {
    return new Timestamp ( System.currentTimeMillis () );
  }

  /**
   * @param table user_permissions or group_permissions
   * @param ownerColumn user_id or group_id
   */
  static List<Permission> loadPermissions ( JdbcTemplate jdbcTemplate, String table, String ownerColumn, Long ownerId )
  {
    List<Permission> permissions = new ArrayList<> ();
    for ( String name : jdbcTemplate.queryForList ( "SELECT permission FROM " + table + " WHERE " + ownerColumn +
      " = ? ORDER BY permission", String.class, ownerId ) )
    {
      permissions.add ( Permission.valueOf ( name ) );
    }
    return permissions;
  }

  /**
   * Replaces the stored permissions of a user or group.
   */
  static void savePermissions ( JdbcTemplate jdbcTemplate, String table, String ownerColumn, Long ownerId,
    List<Permission> permissions )
  {
    jdbcTemplate.update ( "DELETE FROM " + table + " WHERE " + ownerColumn + " = ?", ownerId );
    for ( Permission permission : new LinkedHashSet<> ( permissions ) )
    {
      jdbcTemplate.update ( "INSERT INTO " + table + " (" + ownerColumn + ", permission) VALUES (?, ?)", ownerId,
        permission.name () );
    }
  }

  /**
   * Replaces the memberships of a user (ownerColumn user_id) or of a group (group_id).
   */
  static void saveMemberships ( JdbcTemplate jdbcTemplate, String ownerColumn, Long ownerId, List<Long> otherIds )
  {
    String otherColumn = "user_id".equals ( ownerColumn ) ? "group_id" : "user_id";
    jdbcTemplate.update ( "DELETE FROM user_groups WHERE " + ownerColumn + " = ?", ownerId );
    for ( Long otherId : new LinkedHashSet<> ( otherIds ) )
    {
      jdbcTemplate.update ( "INSERT INTO user_groups (" + ownerColumn + ", " + otherColumn + ") VALUES (?, ?)",
        ownerId, otherId );
    }
  }

  /**
   * @return the beans that match the Lucene filter query (all for a blank one)
   */
  static <T> List<T> filter ( List<T> beans, String filterQuery )
  {
    FilterQueryMatcher matcher = new FilterQueryMatcher ( filterQuery );
    List<T> matching = new ArrayList<> ();
    for ( T bean : beans )
    {
      if ( matcher.matches ( bean ) )
      {
        matching.add ( bean );
      }
    }
    return matching;
  }
}

/*
 * Keeps login sessions as rows keyed by token: addUserSession writes one with both times stamped,
 * getUserSessionByToken reads it back, touchUserSession moves its last-access time and
 * deleteUserSession removes it by id.
 */
package com.selnotec.core.security;

import com.selnotec.domain.model.security.UserSession;
import com.selnotec.domain.model.security.UserSessionOrigin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link IUserSessionService} over the user_sessions table.
 */
public class UserSessionService
  implements IUserSessionService
{
  private static final Logger log = LoggerFactory.getLogger ( UserSessionService.class );

  /**
   * The origin column must hold a UserSessionOrigin constant name, or valueOf throws.
   */
  private static final RowMapper<UserSession> MAPPER = new RowMapper<UserSession> ()
  {
    @Override
    public UserSession mapRow ( ResultSet rs, int rowNum )
      throws SQLException
    {
      UserSession session = new UserSession ();
      session.setId ( rs.getLong ( "id" ) );
      session.setToken ( rs.getString ( "token" ) );
      session.setUserId ( rs.getLong ( "user_id" ) );
      session.setOrigin ( UserSessionOrigin.valueOf ( rs.getString ( "origin" ) ) );
      session.setLocalHost ( rs.getString ( "local_host" ) );
      session.setHttpServerHost ( rs.getString ( "http_server_host" ) );
      session.setHttpClientHost ( rs.getString ( "http_client_host" ) );
      session.setCreatedAt ( SecurityJdbcSupport.toCalendar ( rs.getTimestamp ( "created_at" ) ) );
      session.setLastAccessAt ( SecurityJdbcSupport.toCalendar ( rs.getTimestamp ( "last_access_at" ) ) );
      return session;
    }
  };

  private JdbcTemplate jdbcTemplate;

  public void setJdbcTemplate ( JdbcTemplate jdbcTemplate )
  {
    this.jdbcTemplate = jdbcTemplate;
  }

  @Override
  public Long addUserSession ( UserSession userSession )
  {
    // Any row with the same token is removed first, so reusing a token replaces the old session
    // instead of adding a second row.
    jdbcTemplate.update ( "DELETE FROM user_sessions WHERE token = ?", userSession.getToken () );
    // One timestamp serves both columns, so a new session's created and last-access times are
    // equal.
    Timestamp now = SecurityJdbcSupport.now ();
    Map<String, Object> row = new HashMap<> ();
    row.put ( "token", userSession.getToken () );
    row.put ( "user_id", userSession.getUserId () );
    row.put ( "origin", userSession.getOrigin ().name () );
    row.put ( "local_host", userSession.getLocalHost () );
    row.put ( "http_server_host", userSession.getHttpServerHost () );
    row.put ( "http_client_host", userSession.getHttpClientHost () );
    row.put ( "created_at", now );
    row.put ( "last_access_at", now );
    Long id = SecurityJdbcSupport.insert ( jdbcTemplate, "user_sessions", row );
    log.debug ( "User session {} created for user {}", id, userSession.getUserId () );
    return id;
  }

  @Override
  public UserSession getUserSessionByToken ( String token )
  {
    List<UserSession> sessions = jdbcTemplate.query ( "SELECT * FROM user_sessions WHERE token = ?", MAPPER, token );
    // Returns null when no row has the token, otherwise the first row.
    return sessions.isEmpty () ? null : sessions.get ( 0 );
  }

  @Override
  public void deleteUserSession ( Long id )
  {
    jdbcTemplate.update ( "DELETE FROM user_sessions WHERE id = ?", id );
    log.debug ( "User session {} deleted", id );
  }

  @Override
  public boolean touchUserSession ( String token )
  {
    // True only when a row was updated, so false tells the caller the token has no session, for
    // example after UserService.deleteUser removed it.
    return jdbcTemplate.update ( "UPDATE user_sessions SET last_access_at = ? WHERE token = ?",
      SecurityJdbcSupport.now (), token ) > 0;
  }
}

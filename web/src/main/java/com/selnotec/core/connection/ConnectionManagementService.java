/*
 * Keeps the connection tree in the database. Folders live in connection_folders, linked by
 * parent_id; scheduler connections live in connections, linked by folder_id; each connection's
 * extra key-value settings live in connection_config. The row mappers turn rows into folders and
 * connections, toRow turns a connection back into column values, and saveConfig rewrites its
 * settings after each add or update. Tree reads follow parent links one query at a time. The bulk
 * start, stop and pause methods load a folder's tree and run one scheduler operation per
 * connection, collecting one result each.
 */
package com.selnotec.core.connection;

import com.selnotec.common.DateTimeUtils;
import com.selnotec.core.scheduler.common.ICommonSchedulerService;
import com.selnotec.core.util.CoreUtils;
import com.selnotec.domain.model.connection.Connection;
import com.selnotec.domain.model.connection.ConnectionFolder;
import com.selnotec.domain.model.connection.ConnectionOperationResult;
import com.selnotec.domain.model.connection.SchedulerConnection;
import com.selnotec.domain.model.jmx.Authentication;
import com.selnotec.domain.model.jmx.JmxProtocol;
import com.selnotec.domain.model.jmx.RemoteJmxService;
import com.selnotec.domain.model.scheduler.SchedulerType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.dao.support.DataAccessUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;

/**
 * {@link IConnectionManagementService} over the connection_folders, connections and
 * connection_config tables. The schedulers of a folder are started, stopped and paused through the
 * {@link ICommonSchedulerService}.
 */
public class ConnectionManagementService
  implements IConnectionManagementService
{
  private static final Logger log = LoggerFactory.getLogger ( ConnectionManagementService.class );

  /**
   * Maps only id and name; child folders and connections are added by fillTree.
   */
  private static final RowMapper<ConnectionFolder> FOLDER_MAPPER = new RowMapper<ConnectionFolder> ()
  {
    @Override
    public ConnectionFolder mapRow ( ResultSet rs, int rowNum )
      throws SQLException
    {
      ConnectionFolder folder = new ConnectionFolder ();
      folder.setId ( rs.getLong ( "id" ) );
      folder.setName ( rs.getString ( "name" ) );
      return folder;
    }
  };

  /**
   * Every row becomes a SchedulerConnection, which keeps the casts elsewhere in this class valid;
   * connection_config is read only in getConnection.
   */
  private static final RowMapper<Connection> CONNECTION_MAPPER = new RowMapper<Connection> ()
  {
    @Override
    public Connection mapRow ( ResultSet rs, int rowNum )
      throws SQLException
    {
      RemoteJmxService remoteJmxService = new RemoteJmxService ();
      String protocol = rs.getString ( "jmx_protocol" );
      // The column holds the enum name that toRow writes, so valueOf reads it back; NULL stays
      // null.
      remoteJmxService.setProtocol ( protocol == null ? null : JmxProtocol.valueOf ( protocol ) );
      remoteJmxService.setHost ( rs.getString ( "jmx_host" ) );
      // getObject keeps a NULL port as null, where getInt would give 0.
      remoteJmxService.setPort ( (Integer) rs.getObject ( "jmx_port" ) );
      remoteJmxService.setServiceUrl ( rs.getString ( "jmx_service_url" ) );
      // A NULL column reads as false.
      remoteJmxService.setSecure ( rs.getBoolean ( "jmx_secure" ) );
      // An Authentication is built only when a user name is stored; a password without a user name
      // is not loaded.
      if ( rs.getString ( "jmx_username" ) != null )
      {
        Authentication authentication = new Authentication ();
        authentication.setUsername ( rs.getString ( "jmx_username" ) );
        authentication.setPassword ( rs.getString ( "jmx_password" ) );
        remoteJmxService.setAuthentication ( authentication );
      }

      SchedulerConnection connection = new SchedulerConnection ();
      connection.setId ( rs.getLong ( "id" ) );
      connection.setName ( rs.getString ( "name" ) );
      // Timestamps become calendars in the JVM's default zone, not in a connection's configured
      // zone.
      connection.setCreatedAt ( DateTimeUtils.date2Calendar ( rs.getTimestamp ( "created_at" ), TimeZone.getDefault () ) );
      connection.setUpdatedAt ( DateTimeUtils.date2Calendar ( rs.getTimestamp ( "updated_at" ), TimeZone.getDefault () ) );
      connection.setSchedulerType ( SchedulerType.fromValue ( rs.getString ( "scheduler_type" ) ) );
      connection.setSchedulerObjectName ( rs.getString ( "scheduler_object_name" ) );
      connection.setRemoteJmxService ( remoteJmxService );
      return connection;
    }
  };

  /**
   * An operation on the scheduler of a connection.
   */
  private interface SchedulerOperation
  {
    /**
     * Lets the three bulk methods share one traversal and differ only in the scheduler call.
     */
    void run ( SchedulerConnection connection );
  }

  private ICommonSchedulerService commonSchedulerService;
  private JdbcTemplate jdbcTemplate;
  private MessageSource messageSource;

  public void setCommonSchedulerService ( ICommonSchedulerService commonSchedulerService )
  {
    this.commonSchedulerService = commonSchedulerService;
  }

  public void setJdbcTemplate ( JdbcTemplate jdbcTemplate )
  {
    this.jdbcTemplate = jdbcTemplate;
  }

  public void setMessageSource ( MessageSource messageSource )
  {
    this.messageSource = messageSource;
  }

  @Override
  public Connection getConnection ( Long id )
  {
    // SELECT * so the mapper finds every column it reads.
    List<Connection> connections = jdbcTemplate.query ( "SELECT * FROM connections WHERE id = ?", CONNECTION_MAPPER, id );
    if ( connections.isEmpty () )
    {
      return null;
    }
    SchedulerConnection connection = (SchedulerConnection) connections.get ( 0 );
    for ( Map<String, Object> row : jdbcTemplate.queryForList (
      "SELECT config_key, config_value FROM connection_config WHERE connection_id = ?", id ) )
    {
      // Only this method loads connection_config values; connections from the tree and matching
      // queries do not get them.
      connection.getConfig ().put ( (String) row.get ( "config_key" ), (String) row.get ( "config_value" ) );
    }
    return connection;
  }

  @Override
  public ConnectionFolder getFolder ( Long id )
  {
    List<ConnectionFolder> folders = jdbcTemplate.query ( "SELECT id, name FROM connection_folders WHERE id = ?",
                                                          FOLDER_MAPPER, id );
    return folders.isEmpty () ? null : folders.get ( 0 );
  }

  @Override
  public List<Connection> getMatchingConnections ( RemoteJmxService remoteJmxService, ObjectName schedulerObjectName )
  {
    List<Connection> matching = new ArrayList<> ();
    // Every connection is read and compared in memory, so the cost grows with the number of
    // connections.
    for ( Connection connection : jdbcTemplate.query ( "SELECT * FROM connections", CONNECTION_MAPPER ) )
    {
      SchedulerConnection schedulerConnection = (SchedulerConnection) connection;
      // toObjectName gives null for a stored name that does not parse, and no ObjectName equals
      // null, so such connections never match.
      if ( schedulerConnection.getRemoteJmxService ().equals ( remoteJmxService ) &&
           schedulerObjectName.equals ( toObjectName ( schedulerConnection.getSchedulerObjectName () ) ) )
      {
        matching.add ( connection );
      }
    }
    return matching;
  }

  @Override
  public String getConnectionPath ( Long id )
  {
    // The loop starts at the folder holding the connection and stops before the root, whose name
    // never appears. Example: for connection Orders in folder Production directly under the root,
    // the path starts as /Orders. Production has a parent, so /Production is inserted in front,
    // giving /Production/Orders. The root has no parent, so the loop ends.
    StringBuilder path = new StringBuilder ( "/" ).append ( getConnection ( id ).getName () );
    for ( ConnectionFolder folder = getConnectionParent ( id ); getFolderParent ( folder.getId () ) != null;
          folder = getFolderParent ( folder.getId () ) )
    {
      path.insert ( 0, folder.getName () ).insert ( 0, '/' );
    }
    return path.toString ();
  }

  @Override
  public ConnectionFolder getConnectionParent ( Long id )
  {
    // The join follows connections.folder_id to the folder row.
    List<ConnectionFolder> folders = jdbcTemplate.query ( "SELECT f.id, f.name FROM connection_folders f JOIN " +
      "connections c ON c.folder_id = f.id WHERE c.id = ?", FOLDER_MAPPER, id );
    return folders.isEmpty () ? null : folders.get ( 0 );
  }

  @Override
  public ConnectionFolder getFolderParent ( Long id )
  {
    // Joins a folder to its parent; the root, with parent_id NULL, yields no row and so null.
    List<ConnectionFolder> folders = jdbcTemplate.query ( "SELECT p.id, p.name FROM connection_folders p JOIN " +
      "connection_folders f ON f.parent_id = p.id WHERE f.id = ?", FOLDER_MAPPER, id );
    return folders.isEmpty () ? null : folders.get ( 0 );
  }

  @Override
  public boolean folderContainsConnection ( Long folderId, String name, Long... excludeIds )
  {
    // The same name check serves connections and folders, differing only in table and parent
    // column.
    return CoreUtils.containsName ( jdbcTemplate, "connections", "folder_id", folderId, name, excludeIds );
  }

  @Override
  public boolean folderContainsFolder ( Long folderId, String name, Long... excludeIds )
  {
    return CoreUtils.containsName ( jdbcTemplate, "connection_folders", "parent_id", folderId, name, excludeIds );
  }

  @Override
  public Long addConnection ( Long folderId, SchedulerConnection connection )
  {
    Map<String, Object> row = toRow ( connection );
    row.put ( "folder_id", folderId );
    // created_at takes the same timestamp as updated_at, so a new connection shows equal times.
    row.put ( "created_at", row.get ( "updated_at" ) );
    // The generated id is needed before saveConfig, since connection_config rows refer to it.
    Long id = new SimpleJdbcInsert ( jdbcTemplate ).withTableName ( "connections" ).usingGeneratedKeyColumns ( "id" )
      .executeAndReturnKey ( row ).longValue ();
    saveConfig ( id, connection );
    log.info ( "Connection {} added with id {}", connection.getName (), id );
    return id;
  }

  @Override
  public void updateSchedulerConnection ( SchedulerConnection connection )
  {
    Map<String, Object> row = toRow ( connection );
    // stored passwords are not handed out, so an update that names a user but no password keeps it
    if ( row.get ( "jmx_username" ) != null &&
         ( row.get ( "jmx_password" ) == null || "".equals ( row.get ( "jmx_password" ) ) ) )
    {
      // singleResult gives null when no row exists and throws when more than one does.
      row.put ( "jmx_password", DataAccessUtils.singleResult ( jdbcTemplate.queryForList (
        "SELECT jmx_password FROM connections WHERE id = ?", String.class, connection.getId () ) ) );
    }
    jdbcTemplate.update ( "UPDATE connections SET name = ?, scheduler_type = ?, scheduler_object_name = ?, " +
      "jmx_protocol = ?, jmx_host = ?, jmx_port = ?, jmx_service_url = ?, jmx_secure = ?, jmx_username = ?, " +
      "jmx_password = ?, updated_at = ? WHERE id = ?", row.get ( "name" ), row.get ( "scheduler_type" ),
      row.get ( "scheduler_object_name" ), row.get ( "jmx_protocol" ), row.get ( "jmx_host" ), row.get ( "jmx_port" ),
      row.get ( "jmx_service_url" ), row.get ( "jmx_secure" ), row.get ( "jmx_username" ), row.get ( "jmx_password" ),
      row.get ( "updated_at" ), connection.getId () );
    // Settings are rewritten even when unchanged, so the map must hold the full set, not only the
    // changes.
    saveConfig ( connection.getId (), connection );
    log.info ( "Connection {} updated", connection.getId () );
  }

  private static Map<String, Object> toRow ( SchedulerConnection connection )
  {
    RemoteJmxService remoteJmxService = connection.getRemoteJmxService ();
    Authentication authentication = remoteJmxService.getAuthentication ();
    // Keys are the column names, so addConnection can pass the map straight to SimpleJdbcInsert.
    Map<String, Object> row = new HashMap<> ();
    row.put ( "name", connection.getName () );
    row.put ( "scheduler_type", connection.getSchedulerType ().value () );
    row.put ( "scheduler_object_name", connection.getSchedulerObjectName () );
    row.put ( "jmx_protocol", remoteJmxService.getProtocol () == null ? null : remoteJmxService.getProtocol ().name () );
    row.put ( "jmx_host", remoteJmxService.getHost () );
    row.put ( "jmx_port", remoteJmxService.getPort () );
    row.put ( "jmx_service_url", remoteJmxService.getServiceUrl () );
    row.put ( "jmx_secure", remoteJmxService.isSecure () );
    row.put ( "jmx_username", authentication == null ? null : authentication.getUsername () );
    row.put ( "jmx_password", authentication == null ? null : authentication.getPassword () );
    // Stamped at conversion, so each add or update records the time of the call.
    row.put ( "updated_at", new Timestamp ( System.currentTimeMillis () ) );
    return row;
  }

  private void saveConfig ( Long id, SchedulerConnection connection )
  {
    // Delete then insert replaces the whole set: a key missing from the map is removed, and an
    // empty map clears all settings.
    jdbcTemplate.update ( "DELETE FROM connection_config WHERE connection_id = ?", id );
    for ( Map.Entry<String, String> entry : connection.getConfig ().entrySet () )
    {
      jdbcTemplate.update ( "INSERT INTO connection_config (connection_id, config_key, config_value) VALUES (?, ?, ?)",
                            id, entry.getKey (), entry.getValue () );
    }
  }

  @Override
  public void deleteConnection ( Long id )
  {
    // Only the connections row is deleted by this statement.
    jdbcTemplate.update ( "DELETE FROM connections WHERE id = ?", id );
    log.info ( "Connection {} deleted", id );
  }

  @Override
  public void moveConnection ( Long id, Long targetFolderId )
  {
    jdbcTemplate.update ( "UPDATE connections SET folder_id = ? WHERE id = ?", targetFolderId, id );
  }

  @Override
  public Long addFolder ( Long parentFolderId, String name )
  {
    Map<String, Object> row = new HashMap<> ();
    row.put ( "parent_id", parentFolderId );
    row.put ( "name", name );
    // The map keys are the column names of connection_folders, so SimpleJdbcInsert builds the
    // insert from them and returns the generated id.
    return new SimpleJdbcInsert ( jdbcTemplate ).withTableName ( "connection_folders" ).usingGeneratedKeyColumns ( "id" )
      .executeAndReturnKey ( row ).longValue ();
  }

  @Override
  public void renameFolder ( Long id, String name )
  {
    jdbcTemplate.update ( "UPDATE connection_folders SET name = ? WHERE id = ?", name, id );
  }

  @Override
  public void deleteFolder ( Long id )
  {
    jdbcTemplate.update ( "DELETE FROM connection_folders WHERE id = ?", id );
    log.info ( "Connection folder {} deleted", id );
  }

  @Override
  public void moveFolder ( Long id, Long targetFolderId )
  {
    // Walks from the target up to the root; meeting the moved folder on the way means the target
    // is that folder or lies inside it. For example, moving folder 3 into its subfolder 7 finds 7,
    // then its parent 3, and throws before any update.
    for ( ConnectionFolder folder = getFolder ( targetFolderId ); folder != null; folder = getFolderParent ( folder.getId () ) )
    {
      if ( folder.getId ().equals ( id ) )
      {
        throw new IllegalArgumentException ( "Folder " + id + " cannot be moved into itself or its folders." );
      }
    }
    jdbcTemplate.update ( "UPDATE connection_folders SET parent_id = ? WHERE id = ?", targetFolderId, id );
  }

  @Override
  public List<ConnectionOperationResult> startAllSchedulers ( Long folderId, Boolean recursive )
  {
    // The lambda adapts the scheduler service call to SchedulerOperation.
    return runOnAllSchedulers ( folderId, recursive, connection -> commonSchedulerService.startScheduler ( connection ) );
  }

  @Override
  public List<ConnectionOperationResult> stopAllSchedulers ( Long folderId, Boolean recursive )
  {
    return runOnAllSchedulers ( folderId, recursive, connection -> commonSchedulerService.stopScheduler ( connection ) );
  }

  @Override
  public List<ConnectionOperationResult> pauseAllSchedulers ( Long folderId, Boolean recursive )
  {
    return runOnAllSchedulers ( folderId, recursive, connection -> commonSchedulerService.pauseScheduler ( connection ) );
  }

  private List<ConnectionOperationResult> runOnAllSchedulers ( Long folderId, Boolean recursive,
                                                               SchedulerOperation operation )
  {
    List<ConnectionOperationResult> results = new ArrayList<> ();
    // The whole tree below the folder is loaded even when recursive is false, and getFolderTree
    // does not use the locale. An unknown folder id gives an empty list.
    ConnectionFolder folder = getFolderTree ( folderId, Locale.getDefault () );
    if ( folder != null )
    {
      // A null recursive flag counts as false.
      runOnAllSchedulers ( folder, Boolean.TRUE.equals ( recursive ), operation, results );
    }
    return results;
  }

  private void runOnAllSchedulers ( ConnectionFolder folder, boolean recursive, SchedulerOperation operation,
                                    List<ConnectionOperationResult> results )
  {
    for ( Connection connection : folder.getConnection () )
    {
      ConnectionOperationResult result = new ConnectionOperationResult ();
      result.setConnectionId ( connection.getId () );
      result.setConnectionName ( connection.getName () );
      try
      {
        // Each connection's failure is caught and recorded, so one failing scheduler does not stop
        // the rest; only RuntimeException is caught.
        operation.run ( (SchedulerConnection) connection );
        result.setSuccess ( true );
      }
      catch ( RuntimeException e )
      {
        log.info ( "Operation on the scheduler of connection " + connection.getId () + " failed", e );
        // valueOf turns a null message into the text "null", so a failed result always carries a
        // message.
        result.setErrorMessage ( String.valueOf ( e.getMessage () ) );
      }
      results.add ( result );
    }
    // Results come in tree order: the folder's connections by name, then each child folder depth
    // first, also by name.
    if ( recursive )
    {
      for ( ConnectionFolder childFolder : folder.getChildrenFolder () )
      {
        runOnAllSchedulers ( childFolder, true, operation, results );
      }
    }
  }

  @Override
  public ConnectionFolder getRootTree ( Locale locale )
  {
    // queryForObject needs exactly one folder without a parent; none or several make it throw.
    Long rootId = jdbcTemplate.queryForObject ( "SELECT id FROM connection_folders WHERE parent_id IS NULL", Long.class );
    ConnectionFolder root = getFolderTree ( rootId, locale );
    // The stored name is the fallback when the message source has no rootFolderName entry for the
    // locale.
    root.setName ( messageSource.getMessage ( ConnectionManagementService.class.getName () + ".rootFolderName", null,
                                              root.getName (), locale ) );
    return root;
  }

  @Override
  public ConnectionFolder getFolderTree ( Long id, Locale locale )
  {
    ConnectionFolder folder = getFolder ( id );
    if ( folder != null )
    {
      fillTree ( folder );
    }
    return folder;
  }

  private void fillTree ( ConnectionFolder folder )
  {
    // ORDER BY name gives the sorted order that the tree and the bulk results keep; each folder
    // costs two queries plus those of its children.
    folder.getChildrenFolder ().addAll ( jdbcTemplate.query (
      "SELECT id, name FROM connection_folders WHERE parent_id = ? ORDER BY name", FOLDER_MAPPER, folder.getId () ) );
    folder.getConnection ().addAll ( jdbcTemplate.query (
      "SELECT * FROM connections WHERE folder_id = ? ORDER BY name", CONNECTION_MAPPER, folder.getId () ) );
    for ( ConnectionFolder childFolder : folder.getChildrenFolder () )
    {
      fillTree ( childFolder );
    }
  }

  private static ObjectName toObjectName ( String name )
  {
    try
    {
      return new ObjectName ( name );
    }
    catch ( MalformedObjectNameException e )
    {
      // A malformed name yields null instead of an exception, so getMatchingConnections simply
      // skips it.
      return null;
    }
  }
}

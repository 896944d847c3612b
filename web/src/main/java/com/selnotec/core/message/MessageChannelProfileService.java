/*
 * Stores a tree of folders and message channel profiles in two tables and reads it back through
 * two row mappers. Reading a folder by id and then filling its tree recursively gives a folder
 * with every folder and profile below it, each level sorted by name. The parent lookups walk the
 * tree upwards; moveFolder uses them to refuse a move that would create a cycle. Writing a profile
 * stores its channel name and its config as JSON in separate columns, and the profile mapper puts
 * the two back together so the JSON serializer can choose the config's class.
 */
package com.selnotec.core.message;

import com.selnotec.core.json.SelnoTecJsonSerializer;
import com.selnotec.core.util.CoreUtils;
import com.selnotec.domain.model.message.channel.MessageChannel;
import com.selnotec.domain.model.message.channel.MessageChannelProfile;
import com.selnotec.domain.model.message.channel.MessageChannelProfileFolder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;

/**
 * {@link IMessageChannelProfileService} over the message_channel_profile_folders and
 * message_channel_profiles tables. A profile's config is stored as its JSON; the profile's channel
 * names its class when it is read.
 */
public class MessageChannelProfileService
  implements IMessageChannelProfileService
{
  private static final Logger log = LoggerFactory.getLogger ( MessageChannelProfileService.class );

  /**
   * Maps a folder row to a folder with only its id and name; children are added by fillTree.
   */
  private static final RowMapper<MessageChannelProfileFolder> FOLDER_MAPPER =
    new RowMapper<MessageChannelProfileFolder> ()
  {
    @Override
    public MessageChannelProfileFolder mapRow ( ResultSet rs, int rowNum )
      throws SQLException
    {
      MessageChannelProfileFolder folder = new MessageChannelProfileFolder ();
      folder.setId ( rs.getLong ( "id" ) );
      folder.setName ( rs.getString ( "name" ) );
      return folder;
    }
  };

  private static final RowMapper<MessageChannelProfile> PROFILE_MAPPER = new RowMapper<MessageChannelProfile> ()
  {
    @Override
    public MessageChannelProfile mapRow ( ResultSet rs, int rowNum )
      throws SQLException
    {
      // valueOf fails on a stored channel name that no enum constant has, so only a known constant
      // name goes into the JSON built below.
      MessageChannel channel = MessageChannel.valueOf ( rs.getString ( "channel" ) );
      // Wraps the stored config JSON with the channel name, because the serializer reads "channel"
      // to pick the config class; a channel X with stored config {"a":1} becomes {"channel": "X",
      // "channelConfig": {"a":1}}.
      MessageChannelProfile profile = SelnoTecJsonSerializer.INSTANCE.deserializeMessageChannelProfile (
        "{\"channel\": \"" + channel.name () + "\", \"channelConfig\": " + rs.getString ( "channel_config" ) + "}" );
      profile.setId ( rs.getLong ( "id" ) );
      profile.setName ( rs.getString ( "name" ) );
      return profile;
    }
  };

  /**
   * Ends with a space so that a WHERE clause can be appended directly.
   */
  private static final String PROFILE_SELECT_SQL =
    "SELECT id, name, channel, channel_config FROM message_channel_profiles ";

  private JdbcTemplate jdbcTemplate;
  private MessageSource messageSource;

  public void setJdbcTemplate ( JdbcTemplate jdbcTemplate )
  {
    this.jdbcTemplate = jdbcTemplate;
  }

  public void setMessageSource ( MessageSource messageSource )
  {
    this.messageSource = messageSource;
  }

  @Override
  public MessageChannelProfileFolder getFolder ( Long id, Locale locale )
  {
    // The single-argument overload reads only the folder row; the tree and the root name are added
    // here.
    MessageChannelProfileFolder folder = getFolder ( id );
    if ( folder != null )
    {
      fillTree ( folder );
      if ( ROOT_FOLDER_ID.equals ( id ) )
      {
        // Only the root folder gets a name from the message source; the stored name is the default
        // message when the locale has no entry.
        folder.setName ( messageSource.getMessage ( MessageChannelProfileService.class.getName () + ".rootFolderName",
                                                    null, folder.getName (), locale ) );
      }
    }
    return folder;
  }

  private MessageChannelProfileFolder getFolder ( Long id )
  {
    List<MessageChannelProfileFolder> folders = jdbcTemplate.query (
      "SELECT id, name FROM message_channel_profile_folders WHERE id = ?", FOLDER_MAPPER, id );
    return folders.isEmpty () ? null : folders.get ( 0 );
  }

  /**
   * Depth first: each folder costs two queries, one for its subfolders and one for its profiles,
   * then recurses into each subfolder, so the recursion is as deep as the tree.
   */
  private void fillTree ( MessageChannelProfileFolder folder )
  {
    folder.getChildrenFolder ().addAll ( jdbcTemplate.query (
      "SELECT id, name FROM message_channel_profile_folders WHERE parent_id = ? ORDER BY name", FOLDER_MAPPER,
      folder.getId () ) );
    folder.getProfile ().addAll ( jdbcTemplate.query ( PROFILE_SELECT_SQL + "WHERE folder_id = ? ORDER BY name",
                                                       PROFILE_MAPPER, folder.getId () ) );
    for ( MessageChannelProfileFolder childFolder : folder.getChildrenFolder () )
    {
      fillTree ( childFolder );
    }
  }

  @Override
  public MessageChannelProfileFolder getFolderParent ( Long id )
  {
    // Self-join from the folder to its parent row; a folder with no parent_id, such as the root,
    // matches no row and gives null.
    List<MessageChannelProfileFolder> folders = jdbcTemplate.query ( "SELECT p.id, p.name FROM " +
      "message_channel_profile_folders p JOIN message_channel_profile_folders f ON f.parent_id = p.id WHERE f.id = ?",
      FOLDER_MAPPER, id );
    return folders.isEmpty () ? null : folders.get ( 0 );
  }

  @Override
  public MessageChannelProfileFolder getProfileParent ( Long id )
  {
    List<MessageChannelProfileFolder> folders = jdbcTemplate.query ( "SELECT f.id, f.name FROM " +
      "message_channel_profile_folders f JOIN message_channel_profiles p ON p.folder_id = f.id WHERE p.id = ?",
      FOLDER_MAPPER, id );
    return folders.isEmpty () ? null : folders.get ( 0 );
  }

  @Override
  public boolean folderContainsFolder ( Long folderId, String name, Long... excludeIds )
  {
    // The table and the column that links rows to their folder are what separates the folder check
    // from the profile check below.
    return CoreUtils.containsName ( jdbcTemplate, "message_channel_profile_folders", "parent_id", folderId, name, excludeIds );
  }

  @Override
  public boolean folderContainsProfile ( Long folderId, String name, Long... excludeIds )
  {
    return CoreUtils.containsName ( jdbcTemplate, "message_channel_profiles", "folder_id", folderId, name, excludeIds );
  }

  @Override
  public Long addFolder ( Long parentFolderId, String name )
  {
    Map<String, Object> row = new HashMap<> ();
    row.put ( "parent_id", parentFolderId );
    row.put ( "name", name );
    // The map keys are the column names; the id comes from the database's generated key.
    return new SimpleJdbcInsert ( jdbcTemplate ).withTableName ( "message_channel_profile_folders" )
      .usingGeneratedKeyColumns ( "id" ).executeAndReturnKey ( row ).longValue ();
  }

  @Override
  public void renameFolder ( Long id, String name )
  {
    jdbcTemplate.update ( "UPDATE message_channel_profile_folders SET name = ? WHERE id = ?", name, id );
  }

  @Override
  public void deleteFolder ( Long id )
  {
    if ( ROOT_FOLDER_ID.equals ( id ) )
    {
      throw new IllegalArgumentException ( "The root folder cannot be deleted." );
    }
    // Only the folder row is deleted here.
    jdbcTemplate.update ( "DELETE FROM message_channel_profile_folders WHERE id = ?", id );
    log.info ( "Message channel profile folder {} deleted", id );
  }

  @Override
  public void moveFolder ( Long id, Long targetFolderId )
  {
    // Walks from the target folder up to the root. With folders 1 > 5 > 9, moving 5 into 9 visits
    // 9 and then 5 and throws; moving 9 into 1 visits only 1 and is done. An unknown target ends
    // the loop at once and the update still runs.
    for ( MessageChannelProfileFolder folder = getFolder ( targetFolderId ); folder != null;
          folder = getFolderParent ( folder.getId () ) )
    {
      if ( folder.getId ().equals ( id ) )
      {
        throw new IllegalArgumentException ( "Folder " + id + " cannot be moved into itself or its folders." );
      }
    }
    jdbcTemplate.update ( "UPDATE message_channel_profile_folders SET parent_id = ? WHERE id = ?", targetFolderId, id );
  }

  @Override
  public Long addProfile ( Long folderId, MessageChannelProfile profile )
  {
    Map<String, Object> row = new HashMap<> ();
    row.put ( "folder_id", folderId );
    row.put ( "name", profile.getName () );
    // Channel and config are stored apart; PROFILE_MAPPER joins them again on reading.
    row.put ( "channel", profile.getChannel ().name () );
    row.put ( "channel_config", SelnoTecJsonSerializer.INSTANCE.serializeObject ( profile.getChannelConfig () ) );
    Long id = new SimpleJdbcInsert ( jdbcTemplate ).withTableName ( "message_channel_profiles" )
      .usingGeneratedKeyColumns ( "id" ).executeAndReturnKey ( row ).longValue ();
    log.info ( "Message channel profile {} added with id {}", profile.getName (), id );
    return id;
  }

  @Override
  public MessageChannelProfile getProfile ( Long id )
  {
    List<MessageChannelProfile> profiles = jdbcTemplate.query ( PROFILE_SELECT_SQL + "WHERE id = ?", PROFILE_MAPPER,
                                                                id );
    return profiles.isEmpty () ? null : profiles.get ( 0 );
  }

  @Override
  public Set<MessageChannelProfile> getProfiles ( Set<Long> ids )
  {
    // An empty set returns early, because "IN ()" with no placeholders is not valid SQL.
    if ( ids.isEmpty () )
    {
      return new HashSet<> ();
    }
    // One placeholder per id: three ids give "?, ?, ?". Ids without a row are simply missing from
    // the result.
    String placeholders = String.join ( ", ", Collections.nCopies ( ids.size (), "?" ) );
    return new HashSet<> ( jdbcTemplate.query ( PROFILE_SELECT_SQL + "WHERE id IN (" + placeholders + ")",
                                                PROFILE_MAPPER, ids.toArray () ) );
  }

  @Override
  public void updateProfile ( MessageChannelProfile profile )
  {
    // Matches by the profile's id; without a row with that id nothing changes.
    jdbcTemplate.update ( "UPDATE message_channel_profiles SET name = ?, channel = ?, channel_config = ? WHERE id = ?",
                          profile.getName (), profile.getChannel ().name (),
                          SelnoTecJsonSerializer.INSTANCE.serializeObject ( profile.getChannelConfig () ),
                          profile.getId () );
    log.info ( "Message channel profile {} updated", profile.getId () );
  }

  @Override
  public void deleteProfile ( Long id )
  {
    jdbcTemplate.update ( "DELETE FROM message_channel_profiles WHERE id = ?", id );
    log.info ( "Message channel profile {} deleted", id );
  }

  @Override
  public void moveProfile ( Long id, Long targetFolderId )
  {
    jdbcTemplate.update ( "UPDATE message_channel_profiles SET folder_id = ? WHERE id = ?", targetFolderId, id );
  }
}

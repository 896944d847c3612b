package com.selnotec.core.message;

import com.selnotec.domain.model.message.channel.MessageChannelProfile;
import com.selnotec.domain.model.message.channel.MessageChannelProfileFolder;

import java.util.Locale;
import java.util.Set;

/**
 * The message channel profile tree: folders and the profiles in them. Names are unique among the
 * folders, resp. the profiles, of a folder.
 */
public interface IMessageChannelProfileService
{
  /**
   * The id of the root folder, which is always there.
   */
  Long ROOT_FOLDER_ID = 1L;

  /**
   * @param locale the locale of the root folder's name
   * @return the folder with all its folders and profiles below, null if there is none with the id
   */
  MessageChannelProfileFolder getFolder ( Long id, Locale locale );

  /**
   * @return the parent folder (without its children), null for the root folder
   */
  MessageChannelProfileFolder getFolderParent ( Long id );

  /**
   * @return the folder (without its children) that holds the profile
   */
  MessageChannelProfileFolder getProfileParent ( Long id );

  /**
   * @param excludeIds folders not counted, e.g. the one being renamed
   */
  boolean folderContainsFolder ( Long folderId, String name, Long... excludeIds );

  /**
   * @param excludeIds profiles not counted, e.g. the one being renamed
   */
  boolean folderContainsProfile ( Long folderId, String name, Long... excludeIds );

  /**
   * @return the id of the new folder
   */
  Long addFolder ( Long parentFolderId, String name );

  void renameFolder ( Long id, String name );

  /**
   * Deletes the folder with its folders and profiles.
   *
   * @throws IllegalArgumentException for the root folder
   */
  void deleteFolder ( Long id );

  /**
   * @throws IllegalArgumentException when the target is the folder itself or one of its folders
   */
  void moveFolder ( Long id, Long targetFolderId );

  /**
   * @return the id of the new profile
   */
  Long addProfile ( Long folderId, MessageChannelProfile profile );

  /**
   * @return the profile, null if there is none with the id
   */
  MessageChannelProfile getProfile ( Long id );

  /**
   * @return the profiles of the ids that there are
   */
  Set<MessageChannelProfile> getProfiles ( Set<Long> ids );

  /**
   * Saves the name, channel and config of the profile of the profile's id.
   */
  void updateProfile ( MessageChannelProfile profile );

  void deleteProfile ( Long id );

  void moveProfile ( Long id, Long targetFolderId );
}

package com.selnotec.core.connection;

import com.selnotec.domain.model.connection.Connection;
import com.selnotec.domain.model.connection.ConnectionFolder;
import com.selnotec.domain.model.connection.ConnectionOperationResult;
import com.selnotec.domain.model.connection.SchedulerConnection;
import com.selnotec.domain.model.jmx.RemoteJmxService;

import java.util.List;
import java.util.Locale;

import javax.management.ObjectName;

/**
 * The connection tree: folders and the scheduler connections in them.
 */
public interface IConnectionManagementService
{
  /**
   * @return the connection, null if there is none with the id
   */
  Connection getConnection ( Long id );

  /**
   * @return the folder without its children, null if there is none with the id
   */
  ConnectionFolder getFolder ( Long id );

  /**
   * @return the connections to the scheduler of the object name at the JMX service
   */
  List<Connection> getMatchingConnections ( RemoteJmxService remoteJmxService, ObjectName schedulerObjectName );

  /**
   * @return the folder names from below the root down to the connection's name, e.g. /Production/Orders
   */
  String getConnectionPath ( Long id );

  ConnectionFolder getConnectionParent ( Long id );

  /**
   * @return the parent folder, null for the root folder
   */
  ConnectionFolder getFolderParent ( Long id );

  /**
   * @param excludeIds connections not counted, e.g. the one being renamed
   */
  boolean folderContainsConnection ( Long folderId, String name, Long... excludeIds );

  /**
   * @param excludeIds folders not counted, e.g. the one being renamed
   */
  boolean folderContainsFolder ( Long folderId, String name, Long... excludeIds );

  /**
   * @return the id of the new connection
   */
  Long addConnection ( Long folderId, SchedulerConnection connection );

  /**
   * Saves the connection of the connection's id.
   */
  void updateSchedulerConnection ( SchedulerConnection connection );

  void deleteConnection ( Long id );

  void moveConnection ( Long id, Long targetFolderId );

  /**
   * @return the id of the new folder
   */
  Long addFolder ( Long parentFolderId, String name );

  void renameFolder ( Long id, String name );

  /**
   * Deletes the folder with its folders and connections.
   */
  void deleteFolder ( Long id );

  /**
   * @throws IllegalArgumentException when the target folder is the folder or lies in it
   */
  void moveFolder ( Long id, Long targetFolderId );

  /**
   * @param recursive also the schedulers of the folders in the folder
   * @return the outcome per connection
   */
  List<ConnectionOperationResult> startAllSchedulers ( Long folderId, Boolean recursive );

  List<ConnectionOperationResult> stopAllSchedulers ( Long folderId, Boolean recursive );

  List<ConnectionOperationResult> pauseAllSchedulers ( Long folderId, Boolean recursive );

  /**
   * @return the root folder with the whole tree, its name in the locale
   */
  ConnectionFolder getRootTree ( Locale locale );

  /**
   * @return the folder with the whole tree below it, null if there is none with the id
   */
  ConnectionFolder getFolderTree ( Long id, Locale locale );
}

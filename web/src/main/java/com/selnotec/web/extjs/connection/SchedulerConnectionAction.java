/*
 * Handles the AJAX events that read and edit scheduler connections and the folders that hold them.
 * Stripes binds request parameters into the fields below, and each field is required only for the
 * events listed in its @Validate annotation. Each handler looks up the affected items through the
 * connection management service and checks name clashes in the relevant folder before it changes
 * anything. It answers with a JSON map holding "success" and an optional "data" map, or with an
 * application error or field validation error resolution. Adding or updating a scheduler
 * connection also rejects a JMX service and scheduler object name pair that another connection
 * already uses.
 */
package com.selnotec.web.extjs.connection;

import com.selnotec.common.json.JsonDataMap;
import com.selnotec.common.web.stripes.action.ActionException;
import com.selnotec.core.connection.IConnectionConfigService;
import com.selnotec.core.connection.IConnectionManagementService;
import com.selnotec.core.json.IJsonDataMapConverterService;
import com.selnotec.core.ws.ConnectionService;
import com.selnotec.domain.model.connection.Connection;
import com.selnotec.domain.model.connection.ConnectionFolder;
import com.selnotec.domain.model.connection.SchedulerConnection;
import com.selnotec.domain.model.jmx.RemoteJmxService;
import com.selnotec.domain.model.scheduler.SchedulerType;
import com.selnotec.web.SelnoTecExtJsAjaxActionBase;
import com.selnotec.web.convert.JsonSchedulerConnectionTypeConverter;
import com.selnotec.web.stripes.interceptor.CheckLicense;

import java.util.List;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import net.sourceforge.stripes.action.HandlesEvent;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.UrlBinding;
import net.sourceforge.stripes.integration.spring.SpringBean;
import net.sourceforge.stripes.validation.Validate;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles <i>scheduler connection</i> requests.
 *
 * @see com.selnotec.domain.model.connection.SchedulerConnection
 */
@UrlBinding ( "/connection/SchedulerConnection.action" )
@CheckLicense
public class SchedulerConnectionAction
  extends SelnoTecExtJsAjaxActionBase
{
  /**
   * Logger.
   */
  private static final Logger log = LoggerFactory.getLogger (SchedulerConnectionAction.class);

  /**
   * Connection service.
   */
  @SpringBean ( "connectionManagementService" )
  private IConnectionManagementService connectionService;

  /**
   * Connection config service.
   */
  @SpringBean ( "connectionConfigService" )
  private IConnectionConfigService connectionConfigService;

  /**
   * JsonDataMap converter service.
   */
  @SpringBean ( "jsonDataMapConverterService" )
  private IJsonDataMapConverterService jsonDataMapConverterService;

  /**
   * ID of a connection.
   */
  @Validate ( required = true, on = {"getConnection", "updateConnection", "deleteConnection", "moveConnection"} )
  private Long connectionId;

  /**
   * A connection.
   */
  @Validate ( required = true, on = {"addConnection", "updateConnection"}, converter = JsonSchedulerConnectionTypeConverter.class )
  private SchedulerConnection connection;

  /**
   * ID of a parent folder.
   */
  @Validate ( required = true, on = {"addConnection", "addFolder"} )
  private Long parentFolderId;

  /**
   * ID of a target folder.
   */
  @Validate ( required = true, on = {"moveConnection", "moveFolder"} )
  private Long targetFolderId;

  /**
   * ID of a connection folder.
   */
  @Validate ( required = true, on = {"deleteFolder", "updateFolder", "moveFolder"} )
  private Long folderId;

  /**
   * Name of a connection folder.
   */
  @Validate ( required = true, on = {"addFolder", "updateFolder"} )
  private String folderName;

  /**
   * Scheduler type.
   */
  @Validate ( required = true, on = {"getDefaultConnectionConfig"} )
  private SchedulerType schedulerType;

  // Required for getConnection, updateConnection, deleteConnection and moveConnection, so those
  // handlers call toString on it in their not-found branches without a null check.
  public Long getConnectionId ()
  {
    return connectionId;
  }

  public void setConnectionId ( Long connectionId )
  {
    this.connectionId = connectionId;
  }

  public SchedulerConnection getConnection ()
  {
    return connection;
  }

  // Receives the value built by JsonSchedulerConnectionTypeConverter from the request. It is
  // required only for addConnection and updateConnection, the two events that read it.
  public void setConnection ( SchedulerConnection connection )
  {
    this.connection = connection;
  }

  // Required for addConnection and addFolder, where it names the folder that receives the new
  // item.
  public Long getParentFolderId ()
  {
    return parentFolderId;
  }

  public void setParentFolderId ( Long parentFolderId )
  {
    this.parentFolderId = parentFolderId;
  }

  // Required for moveConnection and moveFolder as the destination folder.
  public Long getTargetFolderId ()
  {
    return targetFolderId;
  }

  public void setTargetFolderId ( Long targetFolderId )
  {
    this.targetFolderId = targetFolderId;
  }

  // Required for deleteFolder, updateFolder and moveFolder.
  public Long getFolderId ()
  {
    return folderId;
  }

  public void setFolderId ( Long folderId )
  {
    this.folderId = folderId;
  }

  // Required for addFolder and updateFolder, where it is checked against the names of sibling
  // folders before use.
  public String getFolderName ()
  {
    return folderName;
  }

  public void setFolderName ( String folderName )
  {
    this.folderName = folderName;
  }

  // Required only for getDefaultConnectionConfig, which uses it to pick the master config entries.
  public SchedulerType getSchedulerType ()
  {
    return schedulerType;
  }

  public void setSchedulerType ( SchedulerType schedulerType )
  {
    this.schedulerType = schedulerType;
  }

  /**
   * Returns the connection with the specified ID.
   *
   * @return a JSON response.
   */
  @HandlesEvent ( "getConnection" )
  public Resolution onGetConnection ()
  {
    // The lookup may return any Connection subtype. Null falls through to the connectionNotFound
    // error at the end, while a non-scheduler type raises an ActionException instead of a JSON
    // error.
    Connection connection = connectionService.getConnection ( connectionId );

    if ( connection != null )
    {
      if ( connection instanceof SchedulerConnection )
      {
        // All JMX fields below, including the password, are read from the result of
        // withoutPassword rather than from the stored connection.
        SchedulerConnection schedulerConnection = ConnectionService.withoutPassword ( (SchedulerConnection) connection );

        JsonDataMap jsRoot = new JsonDataMap ();
        jsRoot.put ( "success", Boolean.TRUE );

        RemoteJmxService remoteJmxService = schedulerConnection.getRemoteJmxService ();

        JsonDataMap jsData = new JsonDataMap ();

        jsData.put ( "id", connection.getId () );
        jsData.put ( "createdAt", connection.getCreatedAt () );
        jsData.put ( "updatedAt", connection.getUpdatedAt () );
        jsData.put ( "name", connection.getName () );

        // Each optional JMX attribute is written only when non-null, so an absent key tells the
        // client the value is unset. The secure flag, scheduler type and object name are always
        // written.
        if ( remoteJmxService.getProtocol () != null )
        {
          jsData.put ( "protocol", remoteJmxService.getProtocol ().name () );
        }

        if ( remoteJmxService.getHost () != null )
        {
          jsData.put ( "host", remoteJmxService.getHost () );
        }

        if ( remoteJmxService.getPort () != null )
        {
          jsData.put ( "port", remoteJmxService.getPort () );
        }

        if ( remoteJmxService.getServiceUrl () != null )
        {
          jsData.put ( "serviceUrl", remoteJmxService.getServiceUrl () );
        }

        if ( remoteJmxService.getAuthentication () != null )
        {
          jsData.put ( "username", remoteJmxService.getAuthentication ().getUsername () );
          jsData.put ( "password", remoteJmxService.getAuthentication ().getPassword () );
        }

        jsData.put ( "secure", remoteJmxService.isSecure () );
        jsData.put ( "schedulerType", schedulerConnection.getSchedulerType () );
        jsData.put ( "schedulerObjectName", schedulerConnection.getSchedulerObjectName () );

        // The per-connection config entries are merged into the same data map. With putAll, a
        // config key equal to one of the fixed keys above would replace that value.
        JsonDataMap configJsData = jsonDataMapConverterService.convertConfigEntries
        (
          connectionConfigService.getConfigEntries ( connection.getId () )
        );

        jsData.putAll ( configJsData );

        jsRoot.put ( "data", jsData );
        return createJsonResolution ( jsRoot );
      }

      // Reached only when the stored connection exists but is not a SchedulerConnection.
      throw new ActionException ( "Unsupported connection type: " + connection.getClass ().getName () );
    }

    return createJsonApplicationErrorResolution ( "connectionNotFound", connectionId.toString () );
  }

  /**
   * Adds a new connection.
   *
   * @return a JSON response.
   */
  @HandlesEvent ( "addConnection" )
  public Resolution onAddConnection ()
  {
    // Declared outside the try so that it is definitely assigned after the catch block, which
    // always returns.
    ObjectName schedulerObjectName;

    RemoteJmxService remoteJmxService = connection.getRemoteJmxService ();

    try
    {
      // The object name is parsed before any folder lookup. A malformed name returns a field error
      // on schedulerObjectName, carrying the HTML-escaped input, and no other check runs.
      schedulerObjectName = new ObjectName ( connection.getSchedulerObjectName () );
    }
    catch ( MalformedObjectNameException e )
    {
      addLocalizedFieldValidationError ( "schedulerObjectName", "invalidValue", StringEscapeUtils.escapeHtml4 ( connection.getSchedulerObjectName () ) );
      return createJsonValidationErrorsResolution ();
    }

    // A missing parent folder is an application error, not a field error, and is reported only
    // once the object name is valid.
    ConnectionFolder parentFolder = connectionService.getFolder ( parentFolderId );

    if ( parentFolder == null )
    {
      return createJsonApplicationErrorResolution ( "folderNotFound", parentFolderId.toString () );
    }

    // The empty exclusion array means any connection of that name already in the folder counts as
    // a clash.
    if ( ! connectionService.folderContainsConnection ( parentFolder.getId (), connection.getName (), new Long [ 0 ] ) )
    {
      // Any registered connection with the same remote JMX service and scheduler object name
      // blocks the add, whichever folder it sits in.
      List<Connection> existingConnections = connectionService.getMatchingConnections
      (
        remoteJmxService,
        schedulerObjectName
      );

      if ( existingConnections.isEmpty () )
      {
        // The ID returned by the service is the only data sent back to the client.
        Long connectionId = connectionService.addConnection ( parentFolderId, connection );

        JsonDataMap jsRoot = new JsonDataMap ();
        jsRoot.put ( "success", Boolean.TRUE );

        JsonDataMap jsData = new JsonDataMap ();
        jsData.put ( "id", connectionId );

        jsRoot.put ( "data", jsData );

        return createJsonResolution ( jsRoot );
      }
      else
      {
        // Only the first match is reported, by its folder path, escaped because it is placed into
        // a message.
        return createJsonApplicationErrorResolution ( "connectionAlreadyRegistered",
          StringEscapeUtils.escapeHtml4 ( connectionService.getConnectionPath ( existingConnections.get ( 0 ).getId () ) ) );
      }
    }
    else
    {
      // The name clash becomes a field error on "name", with the connection name and the folder
      // name both HTML-escaped.
      addLocalizedFieldValidationError ( "name", "connectionAlreadyExistsFieldValidation", StringEscapeUtils.escapeHtml4 ( connection.getName () ),
            StringEscapeUtils.escapeHtml4 ( parentFolder.getName () ) );
      return createJsonValidationErrorsResolution ();
    }
  }

  /**
   * Updates the connection with the specified ID.
   *
   * @return a JSON response.
   */
  @HandlesEvent ( "updateConnection" )
  public Resolution onUpdateConnection ()
  {
    // Only the existence and type of the stored connection are checked here. The new values come
    // entirely from the bound connection field.
    Connection oldConnection = connectionService.getConnection ( connectionId );

    if ( oldConnection != null )
    {
      if ( oldConnection instanceof SchedulerConnection )
      {
        ObjectName schedulerObjectName;

        RemoteJmxService remoteJmxService = connection.getRemoteJmxService ();

        try
        {
          schedulerObjectName = new ObjectName ( connection.getSchedulerObjectName () );
        }
        catch ( MalformedObjectNameException e )
        {
          addLocalizedFieldValidationError ( "schedulerObjectName", "invalidValue", StringEscapeUtils.escapeHtml4 ( connection.getSchedulerObjectName () ) );
          return createJsonValidationErrorsResolution ();
        }

        // The parent comes from the stored connection, so the name check covers the folder the
        // connection currently lives in.
        ConnectionFolder parentFolder = connectionService.getConnectionParent ( connectionId );

        // Excluding connectionId lets a connection keep its own name without clashing with itself.
        if ( ! connectionService.folderContainsConnection ( parentFolder.getId (), connection.getName (), new Long [] { connectionId } ) )
        {
          List<Connection> existingConnections = connectionService.getMatchingConnections
          (
            remoteJmxService,
            schedulerObjectName
          );

          // first registered connection, other than the one being updated, for the same scheduler
          Connection conflictingConnection = null;

          // The matches can include the connection being updated, so it is skipped. For example,
          // updating ID 7 with matches [7, 12] makes 12 the conflict, while matches [7] leave it
          // null and the update goes ahead.
          for ( Connection existingConnection : existingConnections )
          {
            if ( ! existingConnection.getId ().equals ( connectionId ) )
            {
              conflictingConnection = existingConnection;
              break;
            }
          }

          if ( conflictingConnection == null )
          {
            // The bound object is passed to the service as is. The response echoes connectionId
            // rather than an ID read from the service.
            connectionService.updateSchedulerConnection ( connection );

            JsonDataMap jsRoot = new JsonDataMap ();
            jsRoot.put ( "success", Boolean.TRUE );

            JsonDataMap jsData = new JsonDataMap ();
            jsData.put ( "id", connectionId );

            jsRoot.put ( "data", jsData );

            return createJsonResolution ( jsRoot );
          }
          else
          {
            return createJsonApplicationErrorResolution ( "connectionAlreadyRegistered",
              StringEscapeUtils.escapeHtml4 ( connectionService.getConnectionPath ( conflictingConnection.getId () ) ) );
          }
        }
        else
        {
          addLocalizedFieldValidationError ( "name", "connectionAlreadyExistsFieldValidation", StringEscapeUtils.escapeHtml4 ( connection.getName () ),
            StringEscapeUtils.escapeHtml4 ( parentFolder.getName () ) );
          return createJsonValidationErrorsResolution ();
        }
      }

      // Reached when the stored connection exists but is another type, even though the bound field
      // is a SchedulerConnection.
      throw new ActionException ( "Unsupported connection type: " + oldConnection.getClass ().getName () );
    }

    return createJsonApplicationErrorResolution ( "connectionNotFound", connectionId.toString () );
  }

  /**
   * Deletes the connection with the specified ID.
   *
   * @return a JSON response.
   */
  @HandlesEvent ( "deleteConnection" )
  public Resolution onDeleteConnection ()
  {
    // As in the other connection handlers, a missing ID gives a JSON error, but a wrong type
    // throws.
    Connection connection = connectionService.getConnection ( connectionId );

    if ( connection != null )
    {
      if ( connection instanceof SchedulerConnection )
      {
        // Deletion runs only for scheduler connections. What else it removes, such as config
        // entries, is up to the service.
        connectionService.deleteConnection ( connectionId );

        JsonDataMap jsRoot = new JsonDataMap ();
        jsRoot.put ( "success", Boolean.TRUE );

        return createJsonResolution ( jsRoot );
      }

      throw new ActionException ( "Unsupported connection type: " + connection.getClass ().getName () );
    }

    return createJsonApplicationErrorResolution ( "connectionNotFound", connectionId.toString () );
  }

  /**
   * Moves the connection with the specified ID into the folder with the specified target folder ID.
   *
   * @return a JSON response.
   */
  @HandlesEvent ( "moveConnection" )
  public Resolution onMoveConnection ()
  {
    // The success map is built up front but returned only after a successful move. Every failure
    // branch returns its own error instead.
    JsonDataMap jsRoot = new JsonDataMap ();
    jsRoot.put ( "success", Boolean.TRUE );

    Connection connection = connectionService.getConnection ( connectionId );

    if ( connection != null )
    {
      ConnectionFolder targetFolder = connectionService.getFolder ( targetFolderId );

      if ( targetFolder != null )
      {
        // No ID is excluded, so the moved connection itself is not exempt from the name check in
        // the target folder.
        if ( ! connectionService.folderContainsConnection ( targetFolder.getId (), connection.getName (), new Long [ 0 ] ) )
        {
          connectionService.moveConnection ( connectionId, targetFolderId );
        }
        else
        {
          // Unlike the add and update handlers, a clash here is an application error and not a
          // field validation error.
          return createJsonApplicationErrorResolution ( "connectionAlreadyExists", StringEscapeUtils.escapeHtml4 ( connection.getName () ),
            StringEscapeUtils.escapeHtml4 ( targetFolder.getName () ) );
        }
      }
      else
      {
        return createJsonApplicationErrorResolution ( "targetFolderNotFound", targetFolderId.toString () );
      }
    }
    else
    {
      return createJsonApplicationErrorResolution ( "connectionNotFound", connectionId.toString () );
    }

    // Reached only through the branch that called moveConnection.
    return createJsonResolution ( jsRoot );
  }

  /**
   * Returns default connection configuration.
   *
   * @return a JSON response.
   */
  @HandlesEvent ( "getDefaultConnectionConfig" )
  public Resolution onGetDefaultConnectionConfig ()
  {
    JsonDataMap jsRoot = new JsonDataMap ();
    jsRoot.put ( "success", Boolean.TRUE );

    // Uses the master entries for the requested scheduler type rather than the entries of any
    // stored connection.
    JsonDataMap configJsData = jsonDataMapConverterService.convertConfigEntries
    (
      connectionConfigService.getSchedulerConnectionMasterEntries ( schedulerType )
    );

    // Copying into a new map makes "data" hold only the converted config keys.
    JsonDataMap jsData = new JsonDataMap ();
    jsData.putAll ( configJsData );

    jsRoot.put ( "data", jsData );
    return createJsonResolution ( jsRoot );
  }

  /**
   * Adds a new folder.
   *
   * @return a JSON response.
   */
  @HandlesEvent ( "addFolder" )
  public Resolution onAddFolder ()
  {
    // The parent is looked up first. A missing parent skips the name check and reaches
    // folderNotFound at the end.
    ConnectionFolder parentFolder = connectionService.getFolder ( parentFolderId );

    if ( parentFolder != null )
    {
      // With nothing excluded, any sibling folder that already has folderName blocks the add.
      if ( ! connectionService.folderContainsFolder ( parentFolder.getId (), folderName, new Long [ 0 ] ) )
      {
        // The new folder's ID is returned so the client can address it in later events.
        Long folderId = connectionService.addFolder ( parentFolderId, folderName );

        JsonDataMap jsRoot = new JsonDataMap ();
        jsRoot.put ( "success", Boolean.TRUE );

        JsonDataMap jsData = new JsonDataMap ();
        jsData.put ( "id", folderId );

        jsRoot.put ( "data", jsData );

        return createJsonResolution ( jsRoot );
      }
      else
      {
        // Reported as a field error on "name", with the requested name and the parent name both
        // escaped.
        addLocalizedFieldValidationError ( "name", "folderAlreadyExistsFieldValidation", StringEscapeUtils.escapeHtml4 ( folderName ),
          StringEscapeUtils.escapeHtml4 ( parentFolder.getName () ) );
        return createJsonValidationErrorsResolution ();
      }
    }

    return createJsonApplicationErrorResolution ( "folderNotFound", parentFolderId.toString () );
  }

  /**
   * Renames the folder with the specified ID to the specified folder name.
   *
   * @return a JSON response.
   */
  @HandlesEvent ( "updateFolder" )
  public Resolution onUpdateFolder ()
  {
    ConnectionFolder folder = connectionService.getFolder ( folderId );

    if ( folder != null )
    {
      // The clash check runs among the folder's siblings, under its current parent.
      ConnectionFolder parentFolder = connectionService.getFolderParent ( folderId );

      // Excluding folderId means renaming a folder to its current name passes the check and still
      // calls renameFolder.
      if ( ! connectionService.folderContainsFolder ( parentFolder.getId (), folderName, new Long [] { folderId } ) )
      {
        // Only the ID and the new name are passed on. The folder object loaded above serves just
        // as an existence check.
        connectionService.renameFolder ( folderId, folderName );

        JsonDataMap jsRoot = new JsonDataMap ();
        jsRoot.put ( "success", Boolean.TRUE );

        return createJsonResolution ( jsRoot );
      }
      else
      {
        addLocalizedFieldValidationError ( "name", "folderAlreadyExistsFieldValidation", StringEscapeUtils.escapeHtml4 ( folderName ),
          StringEscapeUtils.escapeHtml4 ( parentFolder.getName () ) );
        return createJsonValidationErrorsResolution ();
      }
    }
    else
    {
      return createJsonApplicationErrorResolution ( "folderNotFound", folderId.toString () );
    }
  }

  /**
   * Deletes the folder with the specified ID.
   *
   * @return a JSON response.
   */
  @HandlesEvent ( "deleteFolder" )
  public Resolution onDeleteFolder ()
  {
    // The existence check lets a bad ID return folderNotFound instead of reaching the service.
    ConnectionFolder folder = connectionService.getFolder ( folderId );

    if ( folder != null )
    {
      // What becomes of the folder's connections and subfolders is decided inside deleteFolder.
      connectionService.deleteFolder ( folderId );

      JsonDataMap jsRoot = new JsonDataMap ();
      jsRoot.put ( "success", Boolean.TRUE );

      return createJsonResolution ( jsRoot );
    }

    return createJsonApplicationErrorResolution ( "folderNotFound", folderId.toString () );
  }

  /**
   * Moves the folder with the specified ID into the folder with the specified target folder ID.
   *
   * @return a JSON response.
   */
  @HandlesEvent ( "moveFolder" )
  public Resolution onMoveFolder ()
  {
    // As in onMoveConnection, the success map is returned only if the move itself runs.
    JsonDataMap jsRoot = new JsonDataMap ();
    jsRoot.put ( "success", Boolean.TRUE );

    ConnectionFolder folder = connectionService.getFolder ( folderId );

    if ( folder != null )
    {
      ConnectionFolder targetFolder = connectionService.getFolder ( targetFolderId );

      if ( targetFolder != null )
      {
        // The folder's current name is checked in the target folder with no exclusions, so the
        // moved folder itself is not exempt.
        if ( ! connectionService.folderContainsFolder ( targetFolder.getId (), folder.getName (), new Long[0] )  )
        {
          connectionService.moveFolder ( folderId, targetFolderId );
        }
        else
        {
          // A clash is an application error with both names HTML-escaped, matching
          // onMoveConnection.
          return createJsonApplicationErrorResolution ( "folderAlreadyExists", StringEscapeUtils.escapeHtml4 ( folder.getName () ),
            StringEscapeUtils.escapeHtml4 ( targetFolder.getName () ) );
        }
      }
      else
      {
        return createJsonApplicationErrorResolution ( "targetFolderNotFound", targetFolderId.toString () );
      }
    }
    else
    {
      return createJsonApplicationErrorResolution ( "folderNotFound", folderId.toString () );
    }

    // Reached only after moveFolder has been called.
    return createJsonResolution ( jsRoot );
  }

}

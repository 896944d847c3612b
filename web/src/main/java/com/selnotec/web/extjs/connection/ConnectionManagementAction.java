/*
 * Handles the AJAX events of a connection-management UI that keeps scheduler connections in a tree
 * of folders. Stripes binds request parameters to the fields through the setters and enforces the
 * per-event @Validate rules, then runs the method whose @HandlesEvent name matches the request.
 * Each handler looks up the affected connections or folders through connectionManagementService
 * and checks that they exist and that names are unique in the folder. On a failed check it returns
 * an application-error or field-validation resolution; otherwise it calls the service and answers
 * with a JSON map holding "success" set to true and an optional "data" entry.
 */
package com.selnotec.web.extjs.connection;

import com.selnotec.common.json.JsonDataMap;
import com.selnotec.common.web.stripes.action.ActionException;
import com.selnotec.core.connection.IConnectionConfigService;
import com.selnotec.core.connection.IConnectionManagementService;
import com.selnotec.core.json.IJsonConverterService;
import com.selnotec.core.ws.ConnectionService;
import com.selnotec.domain.model.connection.Connection;
import com.selnotec.domain.model.connection.ConnectionFolder;
import com.selnotec.domain.model.connection.ConnectionOperationResult;
import com.selnotec.domain.model.connection.SchedulerConnection;
import com.selnotec.domain.model.jmx.RemoteJmxService;
import com.selnotec.domain.model.scheduler.SchedulerType;
import com.selnotec.domain.model.security.Permission;
import com.selnotec.domain.security.RequiresAnyPermissions;
import com.selnotec.domain.security.RequiresAuthentication;
import com.selnotec.web.SelnoTecExtJsAjaxActionBase;
import com.selnotec.web.convert.JsonSchedulerConnectionTypeConverter;
import com.selnotec.web.stripes.interceptor.license.CheckLicense;

import java.text.DateFormat;
import java.util.List;
import java.util.Locale;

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
 * Handles AJAX requests from Connection Management user interface.
 */
@RequiresAuthentication
@CheckLicense
@UrlBinding(value = "/connection/ConnectionManagement.action")
public class ConnectionManagementAction
    extends SelnoTecExtJsAjaxActionBase
{
  private static final Logger log = LoggerFactory.getLogger( ConnectionManagementAction.class );

  /**
   * Injected by bean name; turns a loaded connection and the scheduler-type master config entries
   * into JsonDataMap payloads.
   */
  @SpringBean( "jsonConverterService" )
  private IJsonConverterService jsonConverterService;

  /**
   * Injected by bean name; every lookup, name-uniqueness check, persistence call and bulk
   * start/stop/pause in this class goes through this service.
   */
  @SpringBean( "connectionManagementService" )
  private IConnectionManagementService connectionManagementService;

  /**
   * Injected by bean name; supplies the per-connection timestamp DateFormat and the master config
   * entries for a scheduler type.
   */
  @SpringBean( "connectionConfigService" )
  private IConnectionConfigService connectionConfigService;

  // input data

  @Validate( required = true, on = { "deleteFolder", "updateFolder", "moveFolder", "startAll", "stopAll", "pauseAll" } )
  private Long folderId;

  /**
   * Required for the listed events, like folderId above for its events, so the required check
   * fails a request that lacks it before the handler runs; handlers call toString() on these ids
   * without a null check for that reason.
   */
  @Validate( required = true, on = { "getConnection", "updateConnection", "deleteConnection", "moveConnection" } )
  private Long connectionId;

  /**
   * Destination folder for moveConnection and moveFolder; it is checked for existence before
   * anything is moved.
   */
  @Validate( required = true, on = { "moveConnection", "moveFolder" } )
  private Long targetFolderId;

  /**
   * Built from the submitted JSON by JsonSchedulerConnectionTypeConverter; on updateConnection it
   * carries the new state, while connectionId names the stored connection being replaced.
   */
  @Validate( required = true, on = { "addConnection", "updateConnection" }, converter = JsonSchedulerConnectionTypeConverter.class )
  private SchedulerConnection connection;

  /**
   * New folder name for addFolder and the replacement name for updateFolder.
   */
  @Validate( required = true, on = { "addFolder", "updateFolder" } )
  private String folderName;

  /**
   * Folder that receives a new connection or folder; it must exist or the handler returns
   * "folderNotFound".
   */
  @Validate( required = true, on = { "addConnection", "addFolder" } )
  private Long parentFolderId;

  /**
   * Passed unchanged to the service's pauseAll, startAll and stopAll operations together with
   * folderId.
   */
  @Validate( required = true, on = { "startAll", "stopAll", "pauseAll" } )
  private Boolean recursive;

  /**
   * Chooses which master config entries getDefaultConnectionConfig returns.
   */
  @Validate( required = true, on = "getDefaultConnectionConfig" )
  private SchedulerType schedulerType;
  
  // --------------------------------------------------------------------------------------------------------------------
  //
  // Constructor(s).
  //
  // --------------------------------------------------------------------------------------------------------------------

  public ConnectionManagementAction()
  {
  }

  // --------------------------------------------------------------------------------------------------------------------
  //
  // Getters/setter.
  //
  // --------------------------------------------------------------------------------------------------------------------
  
  public SchedulerConnection getConnection()
  {
    return connection;
  }

  /**
   * Stripes calls this with the object produced by the JSON converter; the handlers then read it
   * through the field.
   */
  public void setConnection( SchedulerConnection connection )
  {
    this.connection = connection;
  }

  public Long getConnectionId()
  {
    return connectionId;
  }

  public void setConnectionId( Long connectionId )
  {
    this.connectionId = connectionId;
  }

  public Long getFolderId()
  {
    return folderId;
  }

  public void setFolderId( Long folderId )
  {
    this.folderId = folderId;
  }

  public String getFolderName()
  {
    return folderName;
  }

  public void setFolderName( String folderName )
  {
    this.folderName = folderName;
  }

  public Long getParentFolderId()
  {
    return parentFolderId;
  }

  public void setParentFolderId( Long parentFolderId )
  {
    this.parentFolderId = parentFolderId;
  }

  public Boolean getRecursive()
  {
    return recursive;
  }

  public void setRecursive( Boolean recursive )
  {
    this.recursive = recursive;
  }

  public SchedulerType getSchedulerType()
  {
    return schedulerType;
  }

  public void setSchedulerType( SchedulerType schedulerType )
  {
    this.schedulerType = schedulerType;
  }

  public Long getTargetFolderId()
  {
    return targetFolderId;
  }

  public void setTargetFolderId( Long targetFolderId )
  {
    this.targetFolderId = targetFolderId;
  }

  // --------------------------------------------------------------------------------------------------------------------
  //
  // Action handlers.
  //
  // --------------------------------------------------------------------------------------------------------------------

  @RequiresAnyPermissions( Permission.CONNECTION_ADD )
  @HandlesEvent( "addConnection" )
  public Resolution onAddConnection()
  {
    // The JMX service and the parsed object name together form the key for the check that a
    // scheduler is not registered twice.
    RemoteJmxService remoteJmxService = connection.getRemoteJmxService();

    ObjectName schedulerObjectName;
    try
    {
      // Parsing comes first, so a malformed name is reported against the schedulerObjectName field
      // before any database lookup; for example "abc", which has no domain separator, throws
      // MalformedObjectNameException.
      schedulerObjectName = new ObjectName( connection.getSchedulerObjectName() );
    }
    catch ( MalformedObjectNameException e )
    {
      // The rejected value is HTML-escaped because it is echoed into the UI message; for example
      // "<b>" becomes "&lt;b&gt;".
      addLocalizedFieldValidationError( "schedulerObjectName", "invalidValue", StringEscapeUtils.escapeHtml4( connection.getSchedulerObjectName() ) );
      return createJsonValidationErrorsResolution();
    }

    // A missing parent is an application error that carries the requested id, not a field error.
    ConnectionFolder parentFolder = connectionManagementService.getFolder( parentFolderId );
    if ( parentFolder == null )
    {
      return createJsonApplicationErrorResolution( "folderNotFound", parentFolderId.toString() );
    }

    // make sure the connection name is unique in the parent folder
    if ( connectionManagementService.folderContainsConnection( parentFolder.getId(), connection.getName() ) )
    {
      // The clash is attached to the "name" field, with both the connection name and the parent
      // folder name escaped for the message.
      addLocalizedFieldValidationError( "name", "connectionAlreadyExistsFieldValidation",
                                        StringEscapeUtils.escapeHtml4( connection.getName() ),
                                        StringEscapeUtils.escapeHtml4( parentFolder.getName() ) );

      return createJsonValidationErrorsResolution();
    }

    // make sure there is no existing connection which registers the same scheduler at the same JMX service
    List<Connection> existingConnections =
        connectionManagementService.getMatchingConnections( remoteJmxService, schedulerObjectName );

    // Any match blocks the add; the message names only the path of the first match in the returned
    // list.
    if ( !existingConnections.isEmpty() )
    {
      // scheduler already registered, cannot continue
      return createJsonApplicationErrorResolution( "connectionAlreadyRegistered",
                                                   StringEscapeUtils.escapeHtml4( connectionManagementService.getConnectionPath( existingConnections.get( 0 ).getId() ) ) );
    }

    // The service stores the connection under parentFolderId and returns the new id, which the
    // client receives as data.id.
    Long connectionId = connectionManagementService.addConnection( parentFolderId, connection );

    // The success reply takes the form {"success": true, "data": {"id": <new id>}}.
    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    JsonDataMap jsData = new JsonDataMap();
    jsData.put( "id", connectionId );

    jsRoot.put( "data", jsData );

    return createJsonResolution( jsRoot );
  }

  @RequiresAnyPermissions( Permission.CONNECTION_FLD_ADD )
  @HandlesEvent( "addFolder" )
  public Resolution onAddFolder()
  {
    // Same existence rule as addConnection: an unknown parent yields "folderNotFound" with the id.
    ConnectionFolder parentFolder = connectionManagementService.getFolder( parentFolderId );
    if ( parentFolder == null )
    {
      return createJsonApplicationErrorResolution( "folderNotFound", parentFolderId.toString() );
    }

    // make sure the folder name is unique in the parent folder
    if ( connectionManagementService.folderContainsFolder( parentFolder.getId(), folderName ) )
    {
      // The check here uses folder names only; connection names in the same parent are not
      // consulted.
      addLocalizedFieldValidationError( "name", "folderAlreadyExistsFieldValidation",
                                        StringEscapeUtils.escapeHtml4( folderName ),
                                        StringEscapeUtils.escapeHtml4( parentFolder.getName() ) );

      return createJsonValidationErrorsResolution();
    }

    // The new folder's id is returned to the client in data.id, following the addConnection reply
    // shape.
    Long folderId = connectionManagementService.addFolder( parentFolderId, folderName );

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    JsonDataMap jsData = new JsonDataMap();
    jsData.put( "id", folderId );

    jsRoot.put( "data", jsData );

    return createJsonResolution( jsRoot );
  }

  @RequiresAnyPermissions( Permission.CONNECTION_DELETE )
  @HandlesEvent( "deleteConnection" )
  public Resolution onDeleteConnection()
  {
    // The loaded connection is used only to check that it exists and to check its type; the delete
    // itself goes by id.
    Connection connection = connectionManagementService.getConnection( connectionId );
    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", connectionId.toString() );
    }

    // Only SchedulerConnection is handled; any other subtype throws ActionException rather than
    // returning a JSON error.
    if ( connection instanceof SchedulerConnection )
    {
      connectionManagementService.deleteConnection( connectionId );

      JsonDataMap jsRoot = new JsonDataMap();
      jsRoot.put( "success", Boolean.TRUE );

      return createJsonResolution( jsRoot );
    }
    else
    {
      throw new ActionException( "Unsupported connection type: " + connection.getClass().getName() );
    }
  }

  @RequiresAnyPermissions( Permission.CONNECTION_FLD_DELETE )
  @HandlesEvent( "deleteFolder" )
  public Resolution onDeleteFolder()
  {
    // The folder is loaded only to confirm it exists; the reply to a successful delete carries no
    // data.
    ConnectionFolder folder = connectionManagementService.getFolder( folderId );
    if ( folder == null )
    {
      return createJsonApplicationErrorResolution( "folderNotFound", folderId.toString() );
    }

    connectionManagementService.deleteFolder( folderId );

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    return createJsonResolution( jsRoot );
  }


  /**
   * Unlike the other read-only handler below, this has no permission annotation, so the
   * class-level authentication rule alone applies.
   */
  @HandlesEvent( "getConnection" )
  public Resolution onGetConnection()
  {
    Connection connection = connectionManagementService.getConnection( connectionId );
    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", connectionId.toString() );
    }

    Locale locale = getLocale();

    // The timestamp format depends on both the request locale and this connection's id, so it is
    // resolved per request and per connection.
    DateFormat timestampFormat = connectionConfigService.getDateFormat( "timestampFormat", locale, connection.getId() );

    if ( connection instanceof SchedulerConnection )
    {
      // The JSON is built from what withoutPassword returns, not from the connection as loaded.
      SchedulerConnection schedulerConnection = ConnectionService.withoutPassword( ( SchedulerConnection ) connection );

      JsonDataMap jsRoot = new JsonDataMap();
      jsRoot.put( "success", Boolean.TRUE );

      JsonDataMap jsData = jsonConverterService.convertConnection( schedulerConnection, timestampFormat );

      jsRoot.put( "data", jsData );

      return createJsonResolution( jsRoot );
    }
    else
    {
      throw new ActionException( "Unsupported connection type: " + connection.getClass().getName() );
    }
  }

  @HandlesEvent( "getDefaultConnectionConfig" )
  public Resolution onGetDefaultConnectionConfig()
  {
    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    // The master entries for the requested schedulerType are converted once and then copied into a
    // new map that becomes data.
    JsonDataMap configJsData =
        jsonConverterService.convertMasterConfigEntryList(
            connectionConfigService.getSchedulerConnectionMasterEntries( schedulerType ) );

    JsonDataMap jsData = new JsonDataMap();
    jsData.putAll( configJsData );
    
    jsRoot.put( "data", jsData );

    return createJsonResolution( jsRoot );
  }

  @RequiresAnyPermissions( Permission.CONNECTION_MOVE )
  @HandlesEvent( "moveConnection" )
  public Resolution onMoveConnection()
  {
    // The success map is built before the checks but returned only at the end; each failed check
    // returns its own error resolution instead.
    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    Connection connection = connectionManagementService.getConnection( connectionId );
    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", connectionId.toString() );
    }

    // A missing target has its own error key, "targetFolderNotFound", distinct from a missing
    // source.
    ConnectionFolder targetFolder = connectionManagementService.getFolder( targetFolderId );
    if ( targetFolder == null )
    {
      return createJsonApplicationErrorResolution( "targetFolderNotFound", targetFolderId.toString() );
    }

    // make sure the connection with the same name does not exist in the target folder
    if ( connectionManagementService.folderContainsConnection( targetFolder.getId(), connection.getName() ) )
    {
      // Unlike addConnection, a name clash here is an application error with the connection and
      // folder names, not a field validation error.
      return createJsonApplicationErrorResolution( "connectionAlreadyExists",
                                                   StringEscapeUtils.escapeHtml4( connection.getName() ),
                                                   StringEscapeUtils.escapeHtml4( targetFolder.getName() ) );
    }

    // The connection keeps its id and name; only its parent changes to targetFolderId.
    connectionManagementService.moveConnection( connectionId, targetFolderId );

    return createJsonResolution( jsRoot );
  }

  @RequiresAnyPermissions( Permission.CONNECTION_FLD_MOVE )
  @HandlesEvent( "moveFolder" )
  public Resolution onMoveFolder()
  {
    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    // Both the moved folder and the target must exist, and each missing case has its own error
    // key.
    ConnectionFolder folder = connectionManagementService.getFolder( folderId );
    if ( folder == null )
    {
      return createJsonApplicationErrorResolution( "folderNotFound", folderId.toString() );
    }

    ConnectionFolder targetFolder = connectionManagementService.getFolder( targetFolderId );
    if ( targetFolder == null )
    {
      return createJsonApplicationErrorResolution( "targetFolderNotFound", targetFolderId.toString() );
    }

    // make sure the folder with the same name does not exist in the target folder
    if ( connectionManagementService.folderContainsFolder( targetFolder.getId(), folder.getName() ) )
    {
      // Uses folder names only, matching the check in addFolder but reported as an application
      // error.
      return createJsonApplicationErrorResolution( "folderAlreadyExists",
                                                   StringEscapeUtils.escapeHtml4( folder.getName() ),
                                                   StringEscapeUtils.escapeHtml4( targetFolder.getName() ) );
    }

    connectionManagementService.moveFolder( folderId, targetFolderId );

    return createJsonResolution( jsRoot );
  }

  @RequiresAnyPermissions( Permission.SCHEDULER_PAUSE )
  @HandlesEvent( "pauseAll" )
  public Resolution onPauseAll()
  {
    // The service's per-connection results are put into data as they are; serialization is left to
    // createJsonResolution.
    List<ConnectionOperationResult> result = connectionManagementService.pauseAllSchedulers( folderId, recursive );

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );
    jsRoot.put( "data", result );

    return createJsonResolution( jsRoot );
  }

  @RequiresAnyPermissions( Permission.SCHEDULER_START )
  @HandlesEvent( "startAll" )
  public Resolution onStartAll()
  {
    // Mirrors pauseAll: the same folderId and recursive inputs, with the result list returned in
    // data.
    List<ConnectionOperationResult> result = connectionManagementService.startAllSchedulers( folderId, recursive );

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );
    jsRoot.put( "data", result );

    return createJsonResolution( jsRoot );
  }

  @RequiresAnyPermissions( Permission.SCHEDULER_STOP )
  @HandlesEvent( "stopAll" )
  public Resolution onStopAll()
  {
    // Mirrors pauseAll and startAll with the stop operation.
    List<ConnectionOperationResult> result = connectionManagementService.stopAllSchedulers( folderId, recursive );

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );
    jsRoot.put( "data", result );

    return createJsonResolution( jsRoot );
  }

  @RequiresAnyPermissions( Permission.CONNECTION_UPDATE )
  @HandlesEvent( "updateConnection" )
  public Resolution onUpdateConnection()
  {
    // The stored connection serves only for the existence and type checks; the new values all come
    // from the bound connection field.
    Connection oldConnection = connectionManagementService.getConnection( connectionId );
    if ( oldConnection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", connectionId.toString() );
    }
    
    if ( oldConnection instanceof SchedulerConnection )
    {
      RemoteJmxService remoteJmxService = connection.getRemoteJmxService();

      ObjectName schedulerObjectName;
      try
      {
        // As in addConnection, a malformed object name is reported as a field error before any
        // other check.
        schedulerObjectName = new ObjectName( connection.getSchedulerObjectName() );
      }
      catch ( MalformedObjectNameException e )
      {
        addLocalizedFieldValidationError( "schedulerObjectName", "invalidValue", StringEscapeUtils.escapeHtml4( connection.getSchedulerObjectName() ) );
        return createJsonValidationErrorsResolution();
      }

      // The parent is looked up from the stored connection, so the name check applies to the
      // folder it currently lives in.
      ConnectionFolder parentFolder = connectionManagementService.getConnectionParent( connectionId );

      // make sure the connection name is unique in the parent folder, ignore the connection being updated
      if ( connectionManagementService.folderContainsConnection( parentFolder.getId(), connection.getName(), connectionId ) )
      {
        addLocalizedFieldValidationError( "name", "connectionAlreadyExistsFieldValidation",
                                          StringEscapeUtils.escapeHtml4( connection.getName() ),
                                          StringEscapeUtils.escapeHtml4( parentFolder.getName() ) );

        return createJsonValidationErrorsResolution();
      }

      // make sure there is no connection which registers the same scheduler at the same JMX service
      for ( Connection existingConnection :
          connectionManagementService.getMatchingConnections( remoteJmxService, schedulerObjectName ) )
      {
        // The connection being updated may match itself; for example, when updating id 7, matches
        // [7] pass while matches [7, 9] fail with the path of connection 9.
        if ( !existingConnection.getId().equals( connectionId ) )
        {
          // scheduler already registered, cannot continue
          return createJsonApplicationErrorResolution( "connectionAlreadyRegistered",
                                                       StringEscapeUtils.escapeHtml4( connectionManagementService.getConnectionPath( existingConnection.getId() ) ) );
        }
      }

      // Persists the bound connection; the reply echoes connectionId as data.id.
      connectionManagementService.updateSchedulerConnection( connection );

      JsonDataMap jsRoot = new JsonDataMap();
      jsRoot.put( "success", Boolean.TRUE );

      JsonDataMap jsData = new JsonDataMap();
      jsData.put( "id", connectionId );

      jsRoot.put( "data", jsData );

      return createJsonResolution( jsRoot );
    }
    else
    {
      throw new ActionException( "Unsupported connection type: " + oldConnection.getClass().getName() );
    }
  }

  @RequiresAnyPermissions( Permission.CONNECTION_FLD_UPDATE )
  @HandlesEvent( "updateFolder" )
  public Resolution onUpdateFolder()
  {
    // The folder is loaded only to confirm it exists; its parent comes from a separate service
    // call.
    ConnectionFolder folder = connectionManagementService.getFolder( folderId );
    if ( folder == null )
    {
      return createJsonApplicationErrorResolution( "folderNotFound", folderId.toString() );
    }

    // make sure there's no folder in the parent folder with the same name
    ConnectionFolder parentFolder = connectionManagementService.getFolderParent( folderId );

    // make sure the folder name is unique in the parent folder, ignore the folder we're about to rename
    if ( connectionManagementService.folderContainsFolder( parentFolder.getId(), folderName, folderId ) )
    {
      addLocalizedFieldValidationError( "name", "folderAlreadyExistsFieldValidation",
                                        StringEscapeUtils.escapeHtml4( folderName ),
                                        StringEscapeUtils.escapeHtml4( parentFolder.getName() ) );

      return createJsonValidationErrorsResolution();
    }

    // Changes the name only; the folder stays under the same parent.
    connectionManagementService.renameFolder( folderId, folderName );

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    return createJsonResolution( jsRoot );
  }
}

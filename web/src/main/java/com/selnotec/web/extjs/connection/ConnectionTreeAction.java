/*
 * Answers AJAX "tree" requests with JSON describing a folder tree of scheduler connections for an
 * ExtJS tree. Stripes binds the node and eagerLoad request parameters, then onTree loads either
 * the root folder or a numbered folder from the management service and hands it to
 * convertFolder2JsonDataMaps. That method emits child folders first, then connections, and
 * recurses into subfolders when eagerLoad is set. Each scheduler connection is queried for its
 * live status and version, with UNREACHABLE used when the query fails. Reachable connections
 * outside the LITE edition are also probed for the JVM agent and Public API, which may add a
 * warning icon to the node.
 */
package com.selnotec.web.extjs.connection;

import com.selnotec.common.json.JsonDataMap;
import com.selnotec.common.text.StringUtils;
import com.selnotec.common.web.stripes.action.ActionException;
import com.selnotec.core.IAgentService;
import com.selnotec.core.connection.IConnectionConfigService;
import com.selnotec.core.connection.IConnectionManagementService;
import com.selnotec.core.scheduler.common.ICommonSchedulerService;
import com.selnotec.domain.DomainUtils;
import com.selnotec.domain.convert.common.VersionConverter;
import com.selnotec.domain.model.agent.AgentInfo;
import com.selnotec.domain.model.agent.RegisteredSchedulerInfo;
import com.selnotec.domain.model.common.Version;
import com.selnotec.domain.model.connection.Connection;
import com.selnotec.domain.model.connection.ConnectionFolder;
import com.selnotec.domain.model.connection.SchedulerConnection;
import com.selnotec.domain.model.scheduler.PublicApiInfo;
import com.selnotec.domain.model.scheduler.Scheduler;
import com.selnotec.domain.model.scheduler.SchedulerStatus;
import com.selnotec.domain.security.RequiresAuthentication;
import com.selnotec.license.v1_0.impl.product.selnotec.ProductEdition;
import com.selnotec.web.SelnoTecExtJsAjaxActionBase;
import com.selnotec.web.extjs.scheduler.SchedulerActionUtils;
import com.selnotec.web.stripes.interceptor.license.CheckLicense;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sourceforge.stripes.action.HandlesEvent;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.UrlBinding;
import net.sourceforge.stripes.integration.spring.SpringBean;
import net.sourceforge.stripes.validation.Validate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Action bean for handling the AJAX requests from the <em>Connections</em> page.
 * </p>
 */
@RequiresAuthentication
@CheckLicense
@UrlBinding( "/connection/ConnectionTree.action" )
public class ConnectionTreeAction
    extends SelnoTecExtJsAjaxActionBase
{

    /**
     * Logs failed scheduler and agent probes at debug level and missing icon files at warn level.
     */
    private static final Logger log = LoggerFactory.getLogger( ConnectionTreeAction.class );

    /**
     * Used only in setNameAndJvmAgentAndPublicApiAttributes to detect the JVM agent, read its info
     * and check version and edition compatibility.
     */
    @SpringBean( "agentService" )
    private IAgentService agentService;

    /**
     * Supplies each connection's live scheduler status and version, and masks the password in the
     * remote JMX service before it is written to a log.
     */
    @SpringBean( "commonSchedulerService" )
    private ICommonSchedulerService commonSchedulerService;

    /**
     * Read once per connection node to get its "timeZone" setting.
     */
    @SpringBean( "connectionConfigService" )
    private IConnectionConfigService connectionConfigService;

    /**
     * Loads the localized root tree or a single folder tree for onTree.
     */
    @SpringBean( "connectionManagementService" )
    private IConnectionManagementService connectionManagementService;

    /**
     * With the default false, only direct children are returned, and non-empty child folders are
     * sent with loaded=false so the client asks for them later. With true, nested contents are
     * included under "data".
     */
    private boolean eagerLoad = false;

    /**
     * Required only for the "tree" event. Expected values are "root" or "folder-<id>".
     */
    @Validate( required = true, on = "tree" )
    private String node;

    public String getNode()
    {
        return node;
    }

    public void setNode( String node )
    {
        this.node = node;
    }

    public boolean isEagerLoad()
    {
        return eagerLoad;
    }

    public void setEagerLoad( boolean eagerLoad )
    {
        this.eagerLoad = eagerLoad;
    }

    /**
     * <p>
     * Called to load the children of a tree node on the <em>Connections</em> page.
     * The node to load is passed to the action bean in the node request parameter.
     * If node has value root, the children of the root folder are loaded, otherwise
     * the node is expected in the form folder-&lt;id&gt;.
     * If eagerLoad is true, the subfolders are loaded recursively.
     * </p>
     *
     * @return The view.
     */
    @HandlesEvent( "tree" )
    public Resolution onTree()
    {
        // Success stays true even when the requested folder is not found; that case returns an
        // empty data list instead of an error.
        JsonDataMap jsRoot = new JsonDataMap();
        jsRoot.put( "success", Boolean.TRUE );

        // A root request also describes the root folder itself. Any other request returns only the
        // folder's contents under "data".
        if ( "root".equals( node ) )
        {
            ConnectionFolder root = connectionManagementService.getRootTree( getLocale() );

            jsRoot.put( "id", "root" );
            jsRoot.put( "name", root.getName() );
            jsRoot.put( "nodeType", "folder" );
            jsRoot.put( "folderId", "folder-" + root.getId() );
            jsRoot.put( "folderName", root.getName() );

            // Convert the contents of the root folder
            List<JsonDataMap> jsFolders = convertFolder2JsonDataMaps( root );

            // The root becomes a leaf when it holds neither subfolders nor connections, so the
            // tree shows no expander for it.
            jsRoot.put( "leaf", jsFolders.isEmpty() );
            jsRoot.put( "data", jsFolders );
        }
        else
        {
            // Only the part after the first dash is used and the prefix is not checked. For
            // example, "folder-42" yields 42. A value with no dash makes the index access throw,
            // and a non-numeric part makes parseLong throw.
            String[] nodeParts = node.split( "-" );

            Long folderId = Long.parseLong( nodeParts[1] );

            ConnectionFolder folder = connectionManagementService.getFolderTree( folderId, getLocale() );

            // An unknown folder id is answered with an empty list, so the client shows an empty
            // folder.
            if ( folder == null )
            {
                jsRoot.put( "data", Collections.emptyList() );
            }
            else
            {
                List<JsonDataMap> jsFolder = convertFolder2JsonDataMaps( folder );
                jsRoot.put( "data", jsFolder );
            }
        }

        return createJsonResolution( jsRoot );
    }

    /**
     * Child folders are added before connections, so folders come first within each level. Any
     * connection that is not a SchedulerConnection throws ActionException, which fails the whole
     * response rather than skipping that node.
     */
    private <T extends Scheduler> List<JsonDataMap> convertFolder2JsonDataMaps( ConnectionFolder folder )
    {
        List<JsonDataMap> jsFolder = new ArrayList<JsonDataMap>();

        for ( ConnectionFolder childFolder : folder.getChildrenFolder() )
        {
            JsonDataMap jsChildFolder = new JsonDataMap();
            // A folder with no subfolders and no connections is marked loaded, so the client will
            // not request its contents. Leaf stays false so it still renders as a folder.
            boolean isEmptyFolder = childFolder.getChildrenFolder().isEmpty() && childFolder.getConnection().isEmpty();

            jsChildFolder.put( "id", "folder-" + childFolder.getId() );
            jsChildFolder.put( "name", childFolder.getName() );
            jsChildFolder.put( "leaf", Boolean.FALSE );
            jsChildFolder.put( "loaded", isEmptyFolder );
            jsChildFolder.put( "cls", "folder" );
            jsChildFolder.put( "iconCls", getFolderIconClass( childFolder ) );
            jsChildFolder.put( "nodeType", "folder" );
            jsChildFolder.put( "folderId", childFolder.getId() );
            jsChildFolder.put( "folderName", childFolder.getName() );

            jsFolder.add( jsChildFolder );

            // The map is already in the list, so adding "data" afterwards still appears in the
            // output. Under eager load every child folder gets a "data" list, empty or not, and
            // recursion goes as deep as the folder nesting.
            if ( eagerLoad )
            {
                jsChildFolder.put( "data", convertFolder2JsonDataMaps( childFolder ) );
            }
        }

        // Connections are appended after all child folders of this level.
        for ( Connection connection : folder.getConnection() )
        {
            if ( connection instanceof SchedulerConnection )
            {
                SchedulerConnection schedulerConnection = (SchedulerConnection) connection;

                jsFolder.add( convertSchedulerConnection2JsonDataMap( schedulerConnection ) );
            }
            else
            {
                throw new ActionException( "Unsupported connection type: " + connection.getClass().getName() );
            }
        }

        return jsFolder;
    }

    /**
     * <p>
     * Serializes the connection information to JSON data map.
     * </p>
     *
     * @param connection The connection to be serialized.
     *
     * @return The JSON data map containing the connection information.
     */
    private JsonDataMap convertSchedulerConnection2JsonDataMap( SchedulerConnection connection )
    {
        // These defaults remain when getScheduler throws, so one unreachable scheduler is shown as
        // UNREACHABLE with a null version instead of breaking the tree.
        SchedulerStatus schedulerStatus = SchedulerStatus.UNREACHABLE;
        Version schedulerVersion = null;
        try
        {
            Scheduler scheduler = commonSchedulerService.getScheduler( connection );
            schedulerStatus = scheduler.getStatus();
            schedulerVersion = scheduler.getVersion();
        }
        catch ( Exception e )
        {
            // The JMX service passes through blankAuthPassword before it reaches the log message.
            log.debug( "Cannot obtain status and version of Quartz scheduler: " +
                       connection.getSchedulerObjectName() + " at: " +
                       commonSchedulerService.blankAuthPassword( connection.getRemoteJmxService() ), e );
        }

        JsonDataMap jsConnection = new JsonDataMap();

        jsConnection.put( "id", "connection-" + connection.getId() );
        // Status decides whether agent and Public API info and a warning icon are added.
        setNameAndJvmAgentAndPublicApiAttributes( jsConnection, connection, schedulerStatus );
        jsConnection.put( "leaf", Boolean.TRUE );
        jsConnection.put( "cls", getConnectionClass( connection, schedulerStatus ) );
        jsConnection.put( "iconCls", getConnectionIconClass( connection, schedulerStatus ) );
        jsConnection.put( "nodeType", "connection" );
        jsConnection.put( "connectionId", connection.getId() );
        jsConnection.put( "connectionName", connection.getName() );
        jsConnection.put( "schedulerObjectName", connection.getSchedulerObjectName() );
        jsConnection.put( "schedulerType", connection.getSchedulerType() );
        jsConnection.put( "schedulerVersion", schedulerVersion );
        // The status is sent in its value() string form.
        jsConnection.put( "schedulerStatus", schedulerStatus.value() );

        // The per-connection "timeZone" setting is converted with the request locale before being
        // sent.
        jsConnection.put( "schedulerTimeZone",
                          DomainUtils.convertTimeZone( connectionConfigService.getTimeZone( "timeZone", connection.getId() ),
                                                       getLocale() ) );

        return jsConnection;
    }

    /**
     * Only UNREACHABLE gives "connectionUnreachable"; every other status gives
     * "connectionEnabled".
     */
    private <T extends Connection> String getConnectionClass( T connection, SchedulerStatus status )
    {
        if ( status == SchedulerStatus.UNREACHABLE )
        {
            return "connectionUnreachable";
        }
        else
        {
            return "connectionEnabled";
        }
    }

    /**
     * The class name is "connection" followed by the capitalized lower-case scheduler type value
     * and the capitalized lower-case status value. It falls back to the type-only class when the
     * matching 16x16 icon file is missing from /images/icon/scheduler/<type>/.
     */
    private <T extends Connection> String getConnectionIconClass( T connection, SchedulerStatus status )
    {
        if ( connection instanceof SchedulerConnection )
        {
            SchedulerConnection schedulerConnection = (SchedulerConnection) connection;

            String typeStr = schedulerConnection.getSchedulerType().value().toLowerCase();
            String statusStr = status.value().toLowerCase();

            String iconClass = "connection" + StringUtils.capitalize( typeStr ) + StringUtils.capitalize( statusStr );

            // getRealPath returns null when the container cannot map the path to a file on disk.
            // In that case the file check is skipped and the status-specific class is kept.
            String schedulerIconsDirPath = getContext().getServletContext()
                .getRealPath( "/images/icon/scheduler/" + typeStr );

            if ( schedulerIconsDirPath != null )
            {
                String iconName = "connection-" + statusStr + "-16x16.png";
                File iconFile = new File( schedulerIconsDirPath, iconName );

                // The fallback is used if the file is absent, is a directory, or cannot be read.
                if ( !iconFile.exists() || !iconFile.isFile() || !iconFile.canRead() )
                {
                    iconClass = "connection" + StringUtils.capitalize( typeStr.toLowerCase() );
                    log.warn( "Connection icon file: {} not found, using fall-back icon class.", iconFile );
                }
            }

            return iconClass;
        }
        else
        {
            // Only scheduler connections have icon classes.
            throw new ActionException( "Unsupported connection type: " + connection.getClass().getName() );
        }
    }

    /**
     * Every folder gets the same class.
     */
    private String getFolderIconClass( ConnectionFolder folder )
    {
        return "folder";
    }

    /**
     * Builds an HTML img tag whose data-qtip attribute holds the localized message for the key and
     * arguments, for ExtJS quick tips. The icon path is relative to the page.
     */
    private String getWarningIconWithTooltip( String tooltipMsgKey, Object... tooltipMsgArgs )
    {
        StringBuilder result = new StringBuilder();

        String tooltipMsg = getLocalizedMessage( tooltipMsgKey, tooltipMsgArgs );

        result.append( "<img data-qtip=\"" );
        result.append( tooltipMsg );
        result.append( "\" " +
                       "style=\"margin-bottom: -1px; margin-left: 2px; padding: 0px; width: 10px; height: 10px;\" " +
                       "src=\"images/icon/warn-10x10.png\">" );

        return result.toString();
    }

    /**
     * Always sets "name". Only when the scheduler is reachable does it add the jvmAgentInfo and
     * publicApiInfo maps and possibly a warning icon.
     */
    private void setNameAndJvmAgentAndPublicApiAttributes( JsonDataMap jsConnection,
                                                           SchedulerConnection connection,
                                                           SchedulerStatus schedulerStatus )
    {
        String nodeName = connection.getName();

        jsConnection.put( "name", nodeName );

        String warningIconHtml = null;

        if ( schedulerStatus != SchedulerStatus.UNREACHABLE )
        {
            // Add JVM agent and Public API information
            JsonDataMap jsJvmAgentInfo = new JsonDataMap();
            // Both info maps start as not detected and not ready and are placed in jsConnection
            // before probing. Later puts therefore reach the output, and the defaults remain if
            // the edition is LITE or a probe throws.
            jsJvmAgentInfo.put( "detected", false );
            jsJvmAgentInfo.put( "ready", false );
            jsConnection.put( "jvmAgentInfo", jsJvmAgentInfo );

            JsonDataMap jsPublicApiInfo = new JsonDataMap();
            jsPublicApiInfo.put( "detected", false );
            jsPublicApiInfo.put( "ready", false );
            jsConnection.put( "publicApiInfo", jsPublicApiInfo );

            // The SelnoTec Agent detection is skipped in the LITE edition.
            if ( !ProductEdition.LITE.getValue().equals( getLicensedProductFeatures().getProductEdition() ) )
            {
                try
                {
                    // Every agent call goes through the connection's remote JMX service.
                    boolean jvmAgentDetected = agentService.isAgentDetected( connection.getRemoteJmxService() );
                    jsJvmAgentInfo.put( "detected", jvmAgentDetected );

                    if ( jvmAgentDetected )
                    {
                        AgentInfo jvmAgentInfo = agentService.getAgentInfo( connection.getRemoteJmxService() );

                        Version jvmAgentVersion = jvmAgentInfo.getVersion();
                        boolean jvmAgentCompatibleVersion = agentService.isCompatibleAgentVersion( jvmAgentVersion );

                        String jvmAgentEdition = jvmAgentInfo.getEdition();
                        boolean jvmAgentCompatibleEdition = agentService.isCompatibleAgentEdition( jvmAgentEdition );

                        // The agent counts as ready only when both its version and its edition are
                        // compatible.
                        boolean jvmAgentReady = ( jvmAgentCompatibleVersion && jvmAgentCompatibleEdition );
                        jsJvmAgentInfo.put( "ready", jvmAgentReady );
                        jsJvmAgentInfo.put( "compatibleVersion", jvmAgentCompatibleVersion );
                        jsJvmAgentInfo.put( "compatibleEdition", jvmAgentCompatibleEdition );
                        jsJvmAgentInfo.put( "version", jvmAgentVersion );
                        jsJvmAgentInfo.put( "edition", jvmAgentEdition );
                        // Public API details are requested only from a ready agent. Otherwise
                        // publicApiInfo keeps its false defaults.
                        if ( jvmAgentReady )
                        {
                            RegisteredSchedulerInfo schedulerInfo = agentService.getRegisteredSchedulerInfo(
                                connection.getRemoteJmxService(),
                                connection.getSchedulerType(),
                                connection.getSchedulerObjectName() );

                            PublicApiInfo publicApiInfo = schedulerInfo.getPublicApiInfo();

                            boolean publicApiDetected = publicApiInfo.isDetected();
                            boolean publicApiLoadedCorrectly = publicApiInfo.isLoadedCorrectly();
                            boolean publicApiCompatibleVersion = publicApiInfo.isCompatibleVersion();
                            boolean publicApiReady = publicApiInfo.isReady();
                            Version publicApiVersion = publicApiInfo.getVersion();

                            jsPublicApiInfo.put( "detected", publicApiDetected );
                            jsPublicApiInfo.put( "loadedCorrectly", publicApiLoadedCorrectly );
                            jsPublicApiInfo.put( "compatibleVersion", publicApiCompatibleVersion );
                            jsPublicApiInfo.put( "ready", publicApiReady );
                            jsPublicApiInfo.put( "version", publicApiVersion );

                            // Check if Public API is ready and generate warning message if it isn't.
                            if ( !publicApiReady )
                            {
                                if ( !publicApiDetected )
                                {
                                    warningIconHtml = getWarningIconWithTooltip(
                                        "publicApiNotDetectedTooltipMsg",
                                        SchedulerActionUtils.getSchedulerTypeAsString( connection.getSchedulerType() ) );
                                }
                                else if ( !publicApiLoadedCorrectly )
                                {
                                    warningIconHtml = getWarningIconWithTooltip(
                                        "publicApiNotLoadedCorrectlyTooltipMsg",
                                        SchedulerActionUtils.getSchedulerTypeAsString( connection.getSchedulerType() ) );
                                }
                                else if ( !publicApiCompatibleVersion )
                                {
                                    warningIconHtml = getWarningIconWithTooltip(
                                        "publicApiNotCompatibleTooltipMsg",
                                        SchedulerActionUtils.getSchedulerTypeAsString( connection.getSchedulerType() ),
                                        VersionConverter.INSTANCE.toString( publicApiVersion ),
                                        VersionConverter.INSTANCE.toString( jvmAgentVersion ) );
                                }
                            }
                        }
                        else
                        {
                            // A non-ready agent with a compatible version must have an
                            // incompatible edition, so the else branch covers that case. The
                            // version message compares the agent version with the product version.
                            if ( !jvmAgentCompatibleVersion )
                            {
                                // Incompatible JVM agent version.
                                warningIconHtml = getWarningIconWithTooltip(
                                    "jvmAgentIncompatibleVersionTooltipMsg",
                                    SchedulerActionUtils.getSchedulerTypeAsString( connection.getSchedulerType() ),
                                    VersionConverter.INSTANCE.toString( jvmAgentVersion ),
                                    VersionConverter.INSTANCE.toString( getProductVersion() ) );
                            }
                            else
                            {
                                // Incompatible JVM agent product edition.
                                warningIconHtml = getWarningIconWithTooltip(
                                    "jvmAgentIncompatibleEditionTooltipMsg",
                                    SchedulerActionUtils.getSchedulerTypeAsString( connection.getSchedulerType() ),
                                    jvmAgentEdition,
                                    getLicensedProductFeatures().getProductEdition() );
                            }
                        }
                    }
                    else
                    {
                        // JVM agent not detected.
                        warningIconHtml = getWarningIconWithTooltip(
                            "jvmAgentNotAvailableTooltipMsg",
                            SchedulerActionUtils.getSchedulerTypeAsString( connection.getSchedulerType() ) );
                    }
                }
                catch ( Exception e )
                {
                    // Any failure during probing is only logged at debug. Values already put into
                    // the info maps remain, and no warning is added unless one was built before
                    // the failure.
                    log.debug( "Cannot obtain SelnoTec JVM Agent / SelnoTec Public API Library information for Quartz scheduler: " +
                               connection.getSchedulerObjectName() + " at: " +
                               commonSchedulerService.blankAuthPassword( connection.getRemoteJmxService() ), e );
                }
            }
        }

        // The key is present only when a warning was built. It is absent for unreachable
        // connections, the LITE edition, a fully ready agent and API, and failed probes.
        if ( StringUtils.isNotBlank( warningIconHtml ) )
        {
            jsConnection.put( "warningIconHtml", warningIconHtml );
        }
    }

}

/*
 * Serves the message channel profile browser of an ExtJS web console as AJAX events on one URL,
 * keeping profiles in a tree of folders. Stripes binds request parameters into the fields below,
 * and @Validate marks which parameters each event requires. Most handlers first load the folders
 * or profiles named by those ids through the profile service and return an application error if
 * one is missing. They then check for a name clash in the destination folder and only afterwards
 * call the service to change anything, returning a JSON map with success set to true. The tree
 * event returns nested folder and profile nodes whose prefixed ids come back as the node
 * parameter, and sendTestMessage sends a localized message through the message service.
 */
package com.selnotec.web.extjs.message;

import com.selnotec.common.CommonUtils;
import com.selnotec.common.json.JsonDataMap;
import com.selnotec.common.text.StringUtils;
import com.selnotec.core.json.IJsonConverterService;
import com.selnotec.core.message.IMessageChannelProfileService;
import com.selnotec.core.message.IMessageService;
import com.selnotec.domain.model.message.channel.MessageChannel;
import com.selnotec.domain.model.message.channel.MessageChannelConfig;
import com.selnotec.domain.model.message.channel.MessageChannelProfile;
import com.selnotec.domain.model.message.channel.MessageChannelProfileFolder;
import com.selnotec.domain.model.security.Permission;
import com.selnotec.domain.security.RequiresAnyPermissions;
import com.selnotec.domain.security.RequiresAuthentication;
import com.selnotec.web.SelnoTecExtJsAjaxActionBase;
import com.selnotec.web.convert.message.channel.JsonMessageChannelProfileTypeConverter;
import com.selnotec.web.stripes.interceptor.license.CheckLicense;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sourceforge.stripes.action.HandlesEvent;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.UrlBinding;
import net.sourceforge.stripes.integration.spring.SpringBean;
import net.sourceforge.stripes.validation.Validate;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;

/**
 * Handles the SelnoTec web console message channel profile browser requests.
 * 
 */
@RequiresAuthentication
@CheckLicense
@UrlBinding( "/message/MessageChannelProfile.action" )
public class MessageChannelProfileAction
    extends SelnoTecExtJsAjaxActionBase
{
    // -----------------------------------------------------------------------------------------------------------------
    //  Static final fields.
    // -----------------------------------------------------------------------------------------------------------------

    private final static Logger log = LoggerFactory.getLogger( MessageChannelProfileAction.class );

    // -----------------------------------------------------------------------------------------------------------------
    //  Injected fields.
    // -----------------------------------------------------------------------------------------------------------------

    /**
     * The Spring MessageSource implementation.
     */
    @SpringBean( "messageSource" )
    private MessageSource messageSource;

    /**
     * The JSON converter service.
     */
    @SpringBean( "jsonConverterService" )
    private IJsonConverterService jsonConverterService;

    /**
     * The message channel profile service.
     */
    @SpringBean( "messageChannelProfileService" )
    private IMessageChannelProfileService messageChannelProfileService;

    /**
     * The message service.
     */
    @SpringBean( "messageService" )
    private IMessageService messageService;

    // -----------------------------------------------------------------------------------------------------------------
    //  Action binding fields.
    // -----------------------------------------------------------------------------------------------------------------

    @Validate( required = true, on = "tree" )
    private String node;

    /**
     * Required for getProfile, deleteProfile and moveProfile; updateProfile takes its id from the
     * bound profile instead.
     */
    @Validate( required = true, on = { "getProfile", "deleteProfile", "moveProfile" } )
    private Long profileId;

    /**
     * Folder that a new folder or profile is created in; read by both onAddFolder and
     * onAddProfile.
     */
    @Validate( required = true, on = "addProfile" )
    private Long parentFolderId;

    /**
     * Built from the request's JSON by JsonMessageChannelProfileTypeConverter. For sendTestMessage
     * it carries the channel and channel config to test, not a stored profile.
     */
    @Validate( required = true, on = { "addProfile", "updateProfile", "sendTestMessage" }, converter = JsonMessageChannelProfileTypeConverter.class )
    private MessageChannelProfile profile;

    /**
     * Not validated by Stripes; onSendTestMessage decides per channel whether it must be present.
     */
    private String recipients;

    /**
     * New name for addFolder and updateFolder; names are unique per parent folder, as the handlers
     * check through the service.
     */
    @Validate( required = true, on = { "addFolder", "updateFolder" } )
    private String folderName;

    /**
     * Folder acted on by deleteFolder, moveFolder and updateFolder.
     */
    @Validate( required = true, on = { "deleteFolder", "moveFolder" } )
    private Long folderId;

    /**
     * Destination folder for moveProfile and moveFolder.
     */
    @Validate( required = true, on = { "moveProfile", "moveFolder" } )
    private Long targetFolderId;

    // -----------------------------------------------------------------------------------------------------------------
    //  Getters and setters.
    // -----------------------------------------------------------------------------------------------------------------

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

    public String getNode()
    {
        return node;
    }

    public void setNode( String node )
    {
        this.node = node;
    }

    public Long getParentFolderId()
    {
        return parentFolderId;
    }

    public void setParentFolderId( Long parentFolderId )
    {
        this.parentFolderId = parentFolderId;
    }

    public MessageChannelProfile getProfile()
    {
        return profile;
    }

    public void setProfile( MessageChannelProfile profile )
    {
        this.profile = profile;
    }

    public Long getProfileId()
    {
        return profileId;
    }

    public void setProfileId( Long profileId )
    {
        this.profileId = profileId;
    }

    public String getRecipients()
    {
        return recipients;
    }

    public void setRecipients( String recipients )
    {
        this.recipients = recipients;
    }

    public Long getTargetFolderId()
    {
        return targetFolderId;
    }

    public void setTargetFolderId( Long targetFolderId )
    {
        this.targetFolderId = targetFolderId;
    }

    // -----------------------------------------------------------------------------------------------------------------
    //  Event handlers.
    // -----------------------------------------------------------------------------------------------------------------

    @RequiresAnyPermissions( Permission.MSG_CHANNEL_PROFILE_FLD_ADD )
    @HandlesEvent( "addFolder" )
    public Resolution onAddFolder()
    {
        // The success map is built up front, but the error paths return their own resolutions, so
        // it only reaches the client when the folder is added.
        JsonDataMap jsRoot = new JsonDataMap();
        jsRoot.put( "success", Boolean.TRUE );

        // check if parent folder exists
        MessageChannelProfileFolder parentFolder = messageChannelProfileService.getFolder( parentFolderId, getLocale() );
        // A missing parent is an application error that carries the id as text, not a field error.
        if ( parentFolder == null )
        {
            return createJsonApplicationErrorResolution( "folderNotFound", parentFolderId.toString() );
        }

        // Duplicate names are rejected before anything is written. The folder and parent names are
        // HTML-escaped because they are put into a localized message shown by the client.
        if ( messageChannelProfileService.folderContainsFolder( parentFolderId, folderName ) )
        {
            addLocalizedFieldValidationError( "name", "folderAlreadyExistsFieldValidation",
                             StringEscapeUtils.escapeHtml4( folderName ),
                             StringEscapeUtils.escapeHtml4( parentFolder.getName() ) );

            return createJsonValidationErrorsResolution();
        }

        // Reached only after both checks pass, so a clash never creates a second folder with the
        // same name.
        messageChannelProfileService.addFolder( parentFolderId, folderName );
        return createJsonResolution( jsRoot );
    }

    @RequiresAnyPermissions( { Permission.MSG_CHANNEL_PROFILE_ADD } )
    @HandlesEvent( "addProfile" )
    public Resolution onAddProfile()
    {
        JsonDataMap jsRoot = new JsonDataMap();
        jsRoot.put( "success", Boolean.TRUE );

        // check if parent folder exists
        MessageChannelProfileFolder parentFolder = messageChannelProfileService.getFolder( parentFolderId, getLocale() );
        if ( parentFolder == null )
        {
            return createJsonApplicationErrorResolution( "folderNotFound", parentFolderId.toString() );
        }

        // The clash check uses the name from the submitted profile against the profiles already in
        // the parent folder.
        if ( messageChannelProfileService.folderContainsProfile( parentFolderId, profile.getName() ) )
        {
            addLocalizedFieldValidationError( "name", "profileAlreadyExistsFieldValidation",
                             StringEscapeUtils.escapeHtml4( profile.getName() ),
                             StringEscapeUtils.escapeHtml4( parentFolder.getName() ) );

            return createJsonValidationErrorsResolution();
        }

        // The bound profile, as built by the converter, is handed to the service to be stored
        // under the parent folder.
        messageChannelProfileService.addProfile( parentFolderId, profile );
        return createJsonResolution( jsRoot );
    }

    @RequiresAnyPermissions( { Permission.MSG_CHANNEL_PROFILE_FLD_DELETE } )
    @HandlesEvent( "deleteFolder" )
    public Resolution onDeleteFolder()
    {
        JsonDataMap jsRoot = new JsonDataMap();
        jsRoot.put( "success", Boolean.TRUE );

        // see if the folder exists
        MessageChannelProfileFolder folder = messageChannelProfileService.getFolder( folderId, getLocale() );
        if ( folder == null )
        {
            return createJsonApplicationErrorResolution( "folderNotFound", folderId.toString() );
        }

        // Only the folder's existence is checked here; what happens to its subfolders and profiles
        // is left to the service.
        messageChannelProfileService.deleteFolder( folderId );
        return createJsonResolution( jsRoot );
    }

    @RequiresAnyPermissions( { Permission.MSG_CHANNEL_PROFILE_DELETE } )
    @HandlesEvent( "deleteProfile" )
    public Resolution onDeleteProfile()
    {
        // The local profile variable below shadows the bound profile field. Only its existence
        // matters before deleting by id.
        JsonDataMap jsRoot = new JsonDataMap();
        jsRoot.put( "success", Boolean.TRUE );

        // see if the message channel profile exists
        MessageChannelProfile profile = messageChannelProfileService.getProfile( profileId );
        if ( profile == null )
        {
            return createJsonApplicationErrorResolution( "profileNotFound", profileId.toString() );
        }

        messageChannelProfileService.deleteProfile( profileId );
        return createJsonResolution( jsRoot );
    }

    @HandlesEvent( "getProfile" )
    public Resolution onGetProfile()
    {
        JsonDataMap jsRoot = new JsonDataMap();
        jsRoot.put( "success", Boolean.TRUE );

        // The looked-up profile is local; the bound profile field is not used by this event.
        MessageChannelProfile profile = messageChannelProfileService.getProfile( profileId );

        if ( profile == null )
        {
            return createJsonApplicationErrorResolution( "profileNotFound", profileId.toString() );
        }

        // The stored profile is turned into JSON by the converter service and returned under
        // "data" for the edit form.
        jsRoot.put( "data", jsonConverterService.convertMessageChannelProfile( profile ) );
        return createJsonResolution( jsRoot );
    }

    @RequiresAnyPermissions( { Permission.MSG_CHANNEL_PROFILE_FLD_MOVE } )
    @HandlesEvent( "moveFolder" )
    public Resolution onMoveFolder()
    {
        JsonDataMap jsRoot = new JsonDataMap();
        jsRoot.put( "success", Boolean.TRUE );

        // see if the folder exists
        MessageChannelProfileFolder folder = messageChannelProfileService.getFolder( folderId, getLocale() );
        // The folder being moved is needed both to prove it exists and for its name in the clash
        // check.
        if ( folder == null )
        {
            return createJsonApplicationErrorResolution( "folderNotFound", folderId.toString() );
        }

        // see if the target folder exists
        MessageChannelProfileFolder targetFolder = messageChannelProfileService.getFolder( targetFolderId, getLocale() );
        if ( targetFolder == null )
        {
            return createJsonApplicationErrorResolution( "targetFolderNotFound", targetFolderId.toString() );
        }

        // A folder with the same name already in the target is reported as an application error,
        // not a field error. The escaped folder and target names are passed as message arguments.
        if ( messageChannelProfileService.folderContainsFolder( targetFolder.getId(), folder.getName() ) )
        {
            return createJsonApplicationErrorResolution( "folderAlreadyExists",
                             StringEscapeUtils.escapeHtml4( folder.getName() ),
                             StringEscapeUtils.escapeHtml4( targetFolder.getName() ) );

        }

        // Ids are passed rather than the loaded objects; the loaded folders served only for the
        // checks above.
        messageChannelProfileService.moveFolder( folderId, targetFolderId );
        return createJsonResolution( jsRoot );
    }

    @RequiresAnyPermissions( { Permission.MSG_CHANNEL_PROFILE_MOVE } )
    @HandlesEvent( "moveProfile" )
    public Resolution onMoveProfile()
    {
        JsonDataMap jsRoot = new JsonDataMap();
        jsRoot.put( "success", Boolean.TRUE );

        // see if the source profile exists
        MessageChannelProfile profile = messageChannelProfileService.getProfile( profileId );
        if ( profile == null )
        {
            return createJsonApplicationErrorResolution( "profileNotFound", profileId.toString() );
        }

        // see if the target folder exists
        MessageChannelProfileFolder targetFolder = messageChannelProfileService.getFolder( targetFolderId, getLocale() );
        if ( targetFolder == null )
        {
            return createJsonApplicationErrorResolution( "targetFolderNotFound", targetFolderId.toString() );
        }

        // Same rule as adding a profile: names must be unique within the destination folder.
        if ( messageChannelProfileService.folderContainsProfile( targetFolder.getId(), profile.getName() ) )
        {
            return createJsonApplicationErrorResolution( "profileAlreadyExists",
                             StringEscapeUtils.escapeHtml4( profile.getName() ),
                             StringEscapeUtils.escapeHtml4( targetFolder.getName() ) );
        }

        // Both existence checks and the clash check have passed before the profile is moved.
        messageChannelProfileService.moveProfile( profileId, targetFolderId );
        return createJsonResolution( jsRoot );
    }

    @RequiresAnyPermissions( { Permission.MSG_CHANNEL_PROFILE_ADD, Permission.MSG_CHANNEL_PROFILE_UPDATE } )
    @HandlesEvent( "sendTestMessage" )
    public Resolution onSendTestMessage()
    {
        try
        {
            // Keys are the class's fully qualified name plus a suffix, for example
            // "com.selnotec.web.extjs.message.MessageChannelProfileAction.sendTestMessageSubject".
            // Spring's getMessage without a default throws if a key is missing, and that is caught
            // below as a send error.
            String subjectMsgKey = MessageChannelProfileAction.class.getName() + ".sendTestMessageSubject";
            String subject       = messageSource.getMessage( subjectMsgKey, null, getLocale() );
            String bodyMsgKey    = MessageChannelProfileAction.class.getName() + ".sendTestMessageBody";
            String body          = messageSource.getMessage( bodyMsgKey, null, getLocale() );

            // Channel and config come from the submitted profile, so settings can be tested before
            // they are saved.
            MessageChannel       channel          = profile.getChannel();
            MessageChannelConfig msgChannelConfig = profile.getChannelConfig();

            // Recipients are demanded for every channel except the six listed, and only null
            // counts as absent. For example, an SNMPV2C_TRAP with no recipients passes through,
            // while a channel outside the list with null recipients returns a field error on
            // "recipients".
            if ( channel != MessageChannel.COLLABORATION_HIPCHAT &&
                 channel != MessageChannel.COLLABORATION_SLACK &&
                 channel != MessageChannel.SNMPV1_TRAP &&
                 channel != MessageChannel.SNMPV2C_TRAP &&
                 channel != MessageChannel.SNMPV3_TRAP &&
                 channel != MessageChannel.WEB_SERVICE &&
                 recipients == null )
            {
                addLocalizedFieldValidationError( "recipients", "valueNotPresent" );
                return createJsonValidationErrorsResolution();
            }

            // Recipients may be null here for the listed channels; the service gets the localized
            // subject and body.
            messageService.sendTestMessage( channel, msgChannelConfig, recipients, subject, body );

            JsonDataMap jsRoot = new JsonDataMap();
            jsRoot.put( "success", Boolean.TRUE );
            return createJsonResolution( jsRoot );
        }
        catch ( Exception e )
        {
            // Every exception, from message lookup or from sending, ends up here and is logged
            // with its stack trace before being turned into a JSON error.
            log.warn( "Error sending test message.", e );

            // The client sees the root cause's simple class name, plus its message when that is
            // not blank. For example, "ConnectException: Connection refused", HTML-escaped before
            // it is returned as the "sendError" argument.
            Throwable       rootCause = CommonUtils.getRootCause( e );
            StringBuilder   causeMsg  = new StringBuilder( rootCause.getClass().getSimpleName() );

            if ( StringUtils.isNotBlank( rootCause.getMessage() ) )
            {
                causeMsg.append( ": " ).append( rootCause.getMessage() );
            }

            return createJsonApplicationErrorResolution( "sendError", StringEscapeUtils.escapeHtml4( causeMsg.toString() ) );
        }
    }

    @HandlesEvent( "tree" )
    public Resolution onTree()
    {
        JsonDataMap jsRoot = new JsonDataMap();
        jsRoot.put( "success", Boolean.TRUE );

        // For the literal node "root", the root folder is loaded by the service's constant id.
        // Because the conversion recurses, the reply holds the whole tree.
        if ( "root".equals( node ) )
        {
            // load the root folder and return the tree of folders and profiles contained within it
            MessageChannelProfileFolder folder = messageChannelProfileService.getFolder( IMessageChannelProfileService.ROOT_FOLDER_ID, getLocale() );

            List<JsonDataMap> jsData = convertFolder2JsonDataMaps( folder );
            jsRoot.put( "data", jsData );
        }
        else
        {
            //There are two different ID format:
            //folder-ID
            //profile-ID
            String[] nodeParts = node.split( "-" );
            // A node such as "folder-12" splits into ["folder", "12"], giving 12. The prefix is
            // not checked, so the number is always looked up as a folder id.
            Long id = Long.parseLong( nodeParts[1] );

            // load the children folders and profiles contained within the selected folder

            MessageChannelProfileFolder folder = messageChannelProfileService.getFolder( id, getLocale() );

            // A folder deleted since the tree was drawn yields an empty list rather than an error,
            // so the client simply shows no children.
            if ( folder == null )
            {
                // the selected folder no longer exists
                jsRoot.put( "data", Collections.emptyList() );
            }
            else
            {
                // The selected folder's subfolders, with their own subtrees, come first, followed
                // by its profiles.
                List<JsonDataMap> jsData = convertFolder2JsonDataMaps( folder );

                jsRoot.put( "data", jsData );
            }
        }

        return createJsonResolution( jsRoot );
    }


    @RequiresAnyPermissions( { Permission.MSG_CHANNEL_PROFILE_FLD_UPDATE } )
    @HandlesEvent( "updateFolder" )
    public Resolution onUpdateFolder()
    {
        JsonDataMap jsRoot = new JsonDataMap();
        jsRoot.put( "success", Boolean.TRUE );

        // see if the source folder exists
        MessageChannelProfileFolder folder = messageChannelProfileService.getFolder( folderId, getLocale() );
        if ( folder == null )
        {
            return createJsonApplicationErrorResolution( "folderNotFound", folderId.toString() );
        }

        // The parent is needed to check the new name among the renamed folder's siblings and to
        // name that parent in the error.
        MessageChannelProfileFolder parentFolder = messageChannelProfileService.getFolderParent( folderId );

        // Unlike addFolder, this check is also given folderId, the folder being renamed.
        if ( messageChannelProfileService.folderContainsFolder( parentFolder.getId(), folderName, folderId ) )
        {
            addLocalizedFieldValidationError( "name", "folderAlreadyExistsFieldValidation",
                                              StringEscapeUtils.escapeHtml4( folderName ),
                                              StringEscapeUtils.escapeHtml4( parentFolder.getName() ) );

            return createJsonValidationErrorsResolution();
        }

         // The rename is done by id and name; the loaded folder object is not changed here.
         messageChannelProfileService.renameFolder( folderId, folderName );

        return createJsonResolution( jsRoot );
    }

    @RequiresAnyPermissions( { Permission.MSG_CHANNEL_PROFILE_UPDATE } )
    @HandlesEvent( "updateProfile" )
    public Resolution onUpdateProfile()
    {
        JsonDataMap jsRoot = new JsonDataMap();
        jsRoot.put( "success", Boolean.TRUE );

        // see if the source profile exists
        Long profileId = profile.getId();
        // The id comes from the submitted profile JSON; this local profileId shadows the bound
        // field.
        MessageChannelProfile oldProfile = messageChannelProfileService.getProfile( profileId );
        if ( oldProfile == null )
        {
            return createJsonApplicationErrorResolution( "profileNotFound", profileId.toString() );
        }

        // The stored parent is looked up by id, so an update never moves a profile between
        // folders.
        MessageChannelProfileFolder parentFolder = messageChannelProfileService.getProfileParent( profile.getId() );

        // The clash check is also given profileId, the profile being updated.
        if ( messageChannelProfileService.folderContainsProfile( parentFolder.getId(), profile.getName(), profileId ) )
        {
            addLocalizedFieldValidationError( "name", "profileAlreadyExistsFieldValidation",
                                              StringEscapeUtils.escapeHtml4( profile.getName() ),
                                              StringEscapeUtils.escapeHtml4( parentFolder.getName() ) );

            return createJsonValidationErrorsResolution();
        }


        // Only name, channel and channel config are copied onto the stored profile; its other
        // stored state stays as loaded.
        oldProfile.setName( profile.getName() );
        oldProfile.setChannel( profile.getChannel() );
        oldProfile.setChannelConfig( profile.getChannelConfig() );

        // The loaded entity, not the submitted one, is saved.
        messageChannelProfileService.updateProfile( oldProfile );

        return createJsonResolution( jsRoot );
    }


    // -----------------------------------------------------------------------------------------------------------------
    //  Private methods.
    // -----------------------------------------------------------------------------------------------------------------

    private List<JsonDataMap> convertFolder2JsonDataMaps( MessageChannelProfileFolder folder )
    {
        // converts a folder into a list of json data maps - for tree view

        List<JsonDataMap> jsFolder = new ArrayList<JsonDataMap>();

        // convert children folders first

        for ( MessageChannelProfileFolder childFolder : folder.getChildrenFolder() )
        {
            // Each child folder becomes a non-leaf node even when empty, so the tree still shows
            // it as a folder.
            JsonDataMap jsChildFolder  = new JsonDataMap();

            // ExtJS treats a node with loaded true as having its children already, so empty
            // folders never trigger a child request. Non-empty ones are left false even though
            // their children are also nested below.
            boolean isEmptyFolder      = childFolder.getChildrenFolder().isEmpty() && childFolder.getProfile().isEmpty();

            // The prefix keeps folder and profile ids apart in one tree, and it is what onTree
            // splits on. For example, folder 5 becomes "folder-5".
            jsChildFolder.put( "id",        "folder-" + childFolder.getId() );
            // The bare numeric id is sent as well, so the client need not parse the prefixed id.
            jsChildFolder.put( "folderId",  childFolder.getId() );
            jsChildFolder.put( "name",      childFolder.getName() );
            jsChildFolder.put( "leaf",      Boolean.FALSE );
            // Only empty folders are marked loaded, as computed from the child folder and profile
            // lists.
            jsChildFolder.put( "loaded",    isEmptyFolder );
            jsChildFolder.put( "cls",       "folder" );
            jsChildFolder.put( "iconCls",   getFolderIconClass( childFolder ) );
            jsChildFolder.put( "nodeType",  "folder" );

            // The map is added before "data" is filled in. The list holds the same reference, so
            // the recursive result still appears in the reply.
            jsFolder.add( jsChildFolder );
            // Recursion nests each folder's whole subtree under "data", so its depth equals the
            // folder tree's depth.
            jsChildFolder.put( "data",  convertFolder2JsonDataMaps( childFolder ) );
        }

        // convert all child profiles in this folder

        for ( MessageChannelProfile profile : folder.getProfile() )
        {
            // Profiles are leaves and carry no "data" entry.
            JsonDataMap jsProfile = convertProfile2JsonDataMap( profile );

            jsFolder.add( jsProfile );
        }

        // Folders come first, then profiles, each group in the order the folder's collections
        // return them.
        return jsFolder;
    }

    private JsonDataMap convertProfile2JsonDataMap( MessageChannelProfile profile )
    {
        JsonDataMap jsProfile = new JsonDataMap();

        //add id field - special, profile may have the same ID as folder

        jsProfile.put("id",        "profile-"+profile.getId()  );
        // Numeric id without the prefix, for getProfile and the other events that take profileId.
        jsProfile.put("profileId", profile.getId()             );

        jsProfile.put( "name",      profile.getName()           );
        jsProfile.put( "leaf",      Boolean.TRUE               );
        jsProfile.put( "cls",       getProfileClass( profile ) );
        jsProfile.put( "iconCls",   getProfileIconClass( profile ) );
        jsProfile.put( "nodeType",  "profile" );
        // The channel's enum constant name, for example SNMPV3_TRAP; the same string is also used
        // as iconCls.
        jsProfile.put( "messageChannel", profile.getChannel().name() );

        return jsProfile;
    }

    private String getFolderIconClass( MessageChannelProfileFolder folder )
    {
        // Every folder gets the same class; the folder argument is not consulted.
        return "folder";
    }

    private String getProfileClass( MessageChannelProfile profile )
    {
        // Every profile gets the same class regardless of its channel.
        return "profile";
    }

    private String getProfileIconClass( MessageChannelProfile profile )
    {
        MessageChannel channel = profile.getChannel();

        // The icon class is the enum constant name, so each channel type maps to its own CSS
        // class, such as COLLABORATION_SLACK.
        return channel.name();
    }
}

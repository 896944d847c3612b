/*
 * Serves message data over two Stripes events. downloadAttachment takes a scheduler connection id
 * and an attachment id either from plain request parameters, allowed only for authenticated users,
 * or from the encrypted p parameter, and streams the attachment either as a download or for inline
 * viewing. listForCreator requires authentication and fetches recent messages of one creator
 * within a fetch period. It adds each message's channel profile and creator name through two
 * batch-lookup helpers, converts the messages to JSON, then filters, sorts and pages the rows.
 * Before downloadAttachment runs, validateOnDownloadAttachment demands both plain ids whenever p
 * is absent.
 */
package com.selnotec.web.extjs.message;

import com.selnotec.common.json.JsonDataMap;
import com.selnotec.common.web.stripes.action.ActionException;
import com.selnotec.common.web.stripes.action.data.DataFilter;
import com.selnotec.common.web.stripes.action.data.DataFiltering;
import com.selnotec.common.web.stripes.action.data.DataPaging;
import com.selnotec.common.web.stripes.action.data.DataSorter;
import com.selnotec.common.web.stripes.action.data.DataSorting;
import com.selnotec.common.web.stripes.convert.extjs.ExtJsDataFilterTypeConverter;
import com.selnotec.common.web.stripes.convert.extjs.ExtJsDataSorterTypeConverter;
import com.selnotec.common.web.stripes.type.EncryptedRequestParam;
import com.selnotec.core.config.IApplicationConfigService;
import com.selnotec.core.connection.IConnectionConfigService;
import com.selnotec.core.connection.IConnectionManagementService;
import com.selnotec.core.json.IJsonConverterService;
import com.selnotec.core.message.IMessageChannelProfileService;
import com.selnotec.core.message.IMessageService;
import com.selnotec.core.scheduler.quartz.notif.IQuartzExecNotificationRuleService;
import com.selnotec.domain.model.connection.SchedulerConnection;
import com.selnotec.domain.model.message.Message;
import com.selnotec.domain.model.message.MessageAttachment;
import com.selnotec.domain.model.message.MessageCreatorType;
import com.selnotec.domain.model.message.channel.MessageChannelProfile;
import com.selnotec.domain.model.scheduler.NotificationRule;
import com.selnotec.domain.security.RequiresAuthentication;
import com.selnotec.domain.security.UserNotAuthenticatedException;
import com.selnotec.domain.type.TimePeriod;
import com.selnotec.web.SelnoTecExtJsAjaxActionBase;
import com.selnotec.web.convert.common.JsonTimePeriodTypeConverter;
import com.selnotec.web.extjs.scheduler.SchedulerActionUtils;
import com.selnotec.web.stripes.interceptor.license.CheckLicense;

import java.io.StringReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import net.sourceforge.stripes.action.HandlesEvent;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.StreamingResolution;
import net.sourceforge.stripes.action.UrlBinding;
import net.sourceforge.stripes.integration.spring.SpringBean;
import net.sourceforge.stripes.validation.Validate;
import net.sourceforge.stripes.validation.ValidationErrors;
import net.sourceforge.stripes.validation.ValidationMethod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles requests related to messages.
 *
 */
@RequiresAuthentication( false )
@CheckLicense
@UrlBinding( "/message/Message.action" )
public class MessageAction extends SelnoTecExtJsAjaxActionBase
{
  private static final Logger log = LoggerFactory.getLogger( MessageAction.class );

  // values of the optional third component of the encrypted 'p' request parameter
  private static final String DOWNLOAD_ATTACHMENT_ACTION_DOWNLOAD = "download";
  /**
   * Passing this value leaves the streamed response without a file name; the download value is the
   * default in onDownloadAttachment.
   */
  private static final String DOWNLOAD_ATTACHMENT_ACTION_VIEW = "view";

  @SpringBean( "applicationConfigService" )
  private IApplicationConfigService applicationConfigService;

  /**
   * Only type-checked here; validateOnDownloadAttachment requires it, and only when p is absent.
   */
  @Validate( on = "downloadAttachment" )
  private Long attachmentId;

  @SpringBean( "connectionConfigService" )
  private IConnectionConfigService connectionConfigService;

  /**
   * Not required by the annotation for either event; for downloadAttachment the validation method
   * demands it when p is missing, and a present p replaces it.
   */
  @Validate( on = { "listForCreator", "downloadAttachment" } )
  private Long connectionId;

  @SpringBean( "connectionManagementService" )
  private IConnectionManagementService connectionManagementService;

  @Validate( required = true, on = "listForCreator" )
  private Long creatorId;

  @Validate( required = true, on = "listForCreator" )
  private MessageCreatorType creatorType;

  /**
   * Converted from JSON by JsonTimePeriodTypeConverter; onListForCreator changes this bound object
   * by overriding its time zone with the connection's before querying.
   */
  @Validate( required = true, on = "listForCreator", converter = JsonTimePeriodTypeConverter.class )
  private TimePeriod fetchPeriod;

  /**
   * Parsed from the ExtJS filter format and applied to the converted JSON rows, not to the service
   * query.
   */
  @Validate( converter = ExtJsDataFilterTypeConverter.class )
  private DataFilter filter;

  @SpringBean( "jsonConverterService" )
  private IJsonConverterService jsonConverterService;

  /**
   * Page size for DataPaging together with startAt; either may be null when the request omits it.
   */
  @Validate
  private Integer limit;

  /**
   * Passed straight to the message service as the fetch cap, before any filtering or paging.
   */
  @Validate
  private Integer maxFetchSize;

  @SpringBean( "messageChannelProfileService" )
  private IMessageChannelProfileService messageChannelProfileService;

  @SpringBean( "messageService" )
  private IMessageService messageService;

  /**
   * An encrypted 'p' (parameter) param.
   * <p/>
   * Its value has the format <code>connectionId|attachmentId[|action]</code>. When it is present, the
   * <code>connectionId</code> and <code>attachmentId</code> parameters are ignored; these are taken from
   * authenticated users only.
   */
  @Validate( on = "downloadAttachment" )
  private EncryptedRequestParam p;

  @SpringBean( "quartzExecNotificationRuleService" )
  private IQuartzExecNotificationRuleService quartzExecNotificationRuleService;

  /**
   * Applied after filtering, together with the request locale.
   */
  @Validate( converter = ExtJsDataSorterTypeConverter.class )
  private DataSorter sort;

  @Validate
  private Integer startAt;


  public MessageAction()
  {
  }

  public Long getAttachmentId()
  {
    return attachmentId;
  }

  public void setAttachmentId( Long attachmentId )
  {
    this.attachmentId = attachmentId;
  }

  public Long getConnectionId()
  {
    return connectionId;
  }

  public void setConnectionId( Long connectionId )
  {
    this.connectionId = connectionId;
  }

  public Long getCreatorId()
  {
    return creatorId;
  }

  public void setCreatorId( Long creatorId )
  {
    this.creatorId = creatorId;
  }

  public MessageCreatorType getCreatorType()
  {
    return creatorType;
  }

  public void setCreatorType( MessageCreatorType creatorType )
  {
    this.creatorType = creatorType;
  }

  public TimePeriod getFetchPeriod()
  {
    return fetchPeriod;
  }

  public void setFetchPeriod( TimePeriod fetchPeriod )
  {
    this.fetchPeriod = fetchPeriod;
  }

  public DataFilter getFilter()
  {
    return filter;
  }

  public void setFilter( DataFilter filter )
  {
    this.filter = filter;
  }

  public Integer getLimit()
  {
    return limit;
  }

  public void setLimit( Integer limit )
  {
    this.limit = limit;
  }

  public Integer getMaxFetchSize()
  {
    return maxFetchSize;
  }

  public void setMaxFetchSize( Integer maxFetchSize )
  {
    this.maxFetchSize = maxFetchSize;
  }

  public EncryptedRequestParam getP()
  {
    return p;
  }

  public void setP( EncryptedRequestParam p )
  {
    this.p = p;
  }

  public DataSorter getSort()
  {
    return sort;
  }

  public void setSort( DataSorter sort )
  {
    this.sort = sort;
  }

  public Integer getStartAt()
  {
    return startAt;
  }

  public void setStartAt( Integer startAt )
  {
    this.startAt = startAt;
  }

  @HandlesEvent( "downloadAttachment" )
  @SuppressWarnings( "unused" )
  public Resolution onDownloadAttachment()
  {
    // Stays the download mode unless p carries a third component.
    String downloadAction = DOWNLOAD_ATTACHMENT_ACTION_DOWNLOAD;

    // These locals shadow the fields of the same name; only the p == null branch copies the field
    // values in.
    Long connectionId;
    Long attachmentId;

    if ( p == null )
    {
      // plain IDs are taken from logged-in users only; links for everybody carry the encrypted 'p'
      if ( !isCurrentUserAuthenticated() )
      {
        throw new UserNotAuthenticatedException( "Downloading an attachment by its plain IDs requires an authenticated user." );
      }

      connectionId = this.connectionId;
      attachmentId = this.attachmentId;
    }
    else
    {
      // The pipe is escaped because split takes a regular expression; "7|42|view" yields
      // connection 7, attachment 42 and action view, parts past the third are ignored, and a
      // single part such as "7" ends in ActionException.
      String[] paramValues = p.getValue().split( "\\|" );
      if ( paramValues.length < 2 )
      {
        throw new ActionException( "Invalid format of encrypted parameter value: " + p.getValue() );
      }
      else
      {
        String connectionIdStr = paramValues[0];
        // Long.parseLong throws NumberFormatException for a non-numeric part, which then leaves
        // this method.
        connectionId = Long.parseLong( connectionIdStr );

        String attachmentIdStr = paramValues[1];
        attachmentId = Long.parseLong( attachmentIdStr );

        if ( paramValues.length > 2 )
        {
          downloadAction = paramValues[2];
        }
      }
    }

    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", connectionId.toString() );
    }

    // get attachment
    MessageAttachment messageAttachment = messageService.getMessageAttachment( connection, attachmentId );

    if ( messageAttachment == null )
    {
      return createJsonApplicationErrorResolution( "attachmentNotFound", attachmentId.toString() );
    }

    // The contents string is wrapped in a StringReader, so the attachment is streamed as
    // characters under its stored MIME type.
    final StreamingResolution res = new StreamingResolution( messageAttachment.getMimeType(), new StringReader( messageAttachment.getContents() ) );

    // Only setting a file name makes Stripes mark the response as an attachment; view, and any
    // other action string, leave it unset, so the browser may show it inline.
    if ( DOWNLOAD_ATTACHMENT_ACTION_DOWNLOAD.equals( downloadAction ) )
    {
      res.setFilename( messageAttachment.getName() );
    }
    else if ( DOWNLOAD_ATTACHMENT_ACTION_VIEW.equals( downloadAction ) )
    {
      // no further action
    }

    return res;
  }

  /**
   * Overrides the class-level RequiresAuthentication(false), so this event alone demands a
   * logged-in user.
   */
  @RequiresAuthentication
  @HandlesEvent( "listForCreator" )
  @SuppressWarnings( "unused" )
  public Resolution onListForCreator()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", connectionId.toString() );
    }

    // Read from the connection's configuration under the key timeZone.
    TimeZone timeZone = connectionConfigService.getTimeZone( "timeZone", connectionId );

    // override the time zone of the fetch period with the connection-specific time zone
    fetchPeriod.overrideTimeZone( timeZone );

    // maxFetchSize caps this fetch; the filtering and paging below only narrow what came back.
    List<Message> messages = messageService.getRecentMessagesCreatedBy( connection, creatorType, creatorId, fetchPeriod, maxFetchSize );

    final JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    // Sized to the fetched count; the two lookup maps built next cover the whole list in one batch
    // each, rather than one lookup per message.
    List<JsonDataMap> jsMessages = new ArrayList<JsonDataMap>( messages.size() );

    // map of message ids to their respective channel profiles
    Map<Long, MessageChannelProfile> msgChannelProfileMap = getProfilesForMessages( messages );

    // map of message ids to the names of their respective creators
    Map<Long, String> msgCreatorNameMap = getCreatorNamesForMessages( connection, messages );

    Locale locale = getLocale();

    // Timestamps use the connection's configured pattern in the request locale.
    DateFormat timestampFormat = connectionConfigService.getDateFormat( "timestampFormat", locale, connection.getId() );

    for ( Message message : messages )
    {
      // get the channel profile
      final MessageChannelProfile msgChannelProfile = msgChannelProfileMap.get( message.getId() );

      // get creator name
      final String creatorName = msgCreatorNameMap.get( message.getId() );

      // A message without an entry in either map passes null here; for example, every message not
      // created by a Quartz execution notification rule has no creator name.
      JsonDataMap jsMessage = jsonConverterService.convertMessage( message,
                                                                   msgChannelProfile,
                                                                   creatorName,
                                                                   messageService.getMaxErrorCount(),
                                                                   timestampFormat );
      jsMessages.add( jsMessage );
    }

    DataFiltering filtering = new DataFiltering( filter );
    // Filtering runs first, so the total below counts matching rows, not fetched rows.
    jsMessages = filtering.apply( jsMessages );

    // Recorded before paging: with 120 fetched, 45 matching and limit 20, total is 45 while data
    // holds 20 rows.
    jsRoot.put( "total", jsMessages.size() );

    DataSorting sorting = new DataSorting( locale, sort );
    jsMessages = sorting.apply( jsMessages );

    // startAt and limit select the page from the sorted rows.
    DataPaging paging = new DataPaging( startAt, limit );
    jsMessages = paging.apply( jsMessages );

    jsRoot.put( "data", jsMessages );

    return createJsonResolution( jsRoot );
  }

  /**
   * Runs on downloadAttachment before the handler; when p is present no plain id is checked,
   * because p supplies both.
   */
  @ValidationMethod( on = "downloadAttachment" )
  public void validateOnDownloadAttachment( ValidationErrors errors )
  {
    if ( p == null )
    {
      if ( connectionId == null )
      {
        addLocalizedFieldValidationError( "connectionId", "valueNotPresent" );
      }

      if ( attachmentId == null )
      {
        addLocalizedFieldValidationError( "attachmentId", "valueNotPresent" );
      }
    }
  }

  /**
   * Returns the Quartz execution notification rule names for messages that were sent by Quartz execution notification rules.
   *
   * @param connection the scheduler connection.
   * @param messages   the list of involved messages.
   * @return map of message ids to the names of the notification rules that created them.
   */
  private Map<Long, String> getCreatorNamesForMessages( SchedulerConnection connection, List<Message> messages )
  {
    // get the distinct ids of QuartzExecNotification rules that have sent the messages
    Set<Long> quartzExecNotifRuleIds = new HashSet<Long>();

    // Only messages created by a Quartz execution notification rule contribute ids, and the set
    // drops duplicates so each rule is requested once.
    for ( Message message : messages )
    {
      switch ( message.getCreatorType() )
      {
        case QUARTZ_EXEC_NOTIF_RULE:
          quartzExecNotifRuleIds.add( message.getCreatorId() );
          break;
      }
    }

    // get notification rules for the extracted IDs
    List<? extends NotificationRule> quartzExecNotifRules = quartzExecNotificationRuleService.getNotificationRules( connection, quartzExecNotifRuleIds );

    // create a map of message ids to QuartzExecNotifRule names
    Map<Long, String> result = new HashMap<Long, String>( quartzExecNotifRules.size() );

    // Matches each message to the fetched rules by id in a linear scan, costing messages times
    // rules comparisons; a creator id with no returned rule leaves the message out of the map.
    for ( Message message : messages )
    {
      if ( message.getCreatorType() == MessageCreatorType.QUARTZ_EXEC_NOTIF_RULE )
      {
        for ( NotificationRule quartzExecNotifRule : quartzExecNotifRules )
        {
          if ( quartzExecNotifRule.getId().equals( message.getCreatorId() ) )
          {
            result.put( message.getId(), quartzExecNotifRule.getName() );
            break;
          }
        }
      }
    }

    return result;
  }

  /**
   * Returns a map of message ids to their respective message channel profiles.
   *
   * @param messages the list of messages whose channel profiles should be returned.
   * @return a map of message ids to their respective message channel profiles.
   */
  private Map<Long, MessageChannelProfile> getProfilesForMessages( List<Message> messages )
  {
    // get the distinct ids of profiles that were used to send the messages
    Set<Long> profileIds = new HashSet<Long>();

    // Gathers the distinct profile ids so the service is asked once for all of them.
    for ( Message message : messages )
    {
      profileIds.add( message.getChannelProfileId() );
    }

    // get profiles for the extracted IDs
    Set<MessageChannelProfile> profiles = messageChannelProfileService.getProfiles( profileIds );

    // create a map of message ids to profiles
    Map<Long, MessageChannelProfile> profileMap = new HashMap<Long, MessageChannelProfile>( profiles.size() );

    // Same linear matching as for creator names; a message whose profile the service did not
    // return gets no entry, so the caller reads null for it.
    for ( Message message : messages )
    {
      for ( MessageChannelProfile profile : profiles )
      {
        if ( profile.getId().equals( message.getChannelProfileId() ) )
        {
          profileMap.put( message.getId(), profile );
          break;
        }
      }
    }

    return profileMap;
  }
}

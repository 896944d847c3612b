package com.selnotec.web.extjs.message;

import com.selnotec.common.CommonUtils;
import com.selnotec.common.json.JsonDataMap;
import com.selnotec.common.text.StringUtils;
import com.selnotec.core.message.IMessageChannelProfileService;
import com.selnotec.core.message.IMessageService;
import com.selnotec.domain.model.message.channel.MessageChannel;
import com.selnotec.domain.model.message.channel.MessageChannelConfig;
import com.selnotec.domain.model.message.channel.MessageChannelProfile;
import com.selnotec.web.SelnoTecExtJsAjaxActionBase;
import com.selnotec.web.stripes.interceptor.license.CheckLicense;

import net.sourceforge.stripes.action.HandlesEvent;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.integration.spring.SpringBean;
import net.sourceforge.stripes.validation.Validate;
import net.sourceforge.stripes.validation.ValidationMethod;
import net.sourceforge.stripes.validation.ValidationState;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base class for sending test messages via an arbitrary message channel.
 *
 */
@CheckLicense
public abstract class AbstractSendTestMessageAction extends SelnoTecExtJsAjaxActionBase
{
  private static final Logger log = LoggerFactory.getLogger( AbstractSendTestMessageAction.class );

  private boolean attachException;
  private boolean attachLog;
  private boolean attachResult;
  private boolean attachUserData;

  @Validate( required = true, on = "test" )
  private String bodyTemplate;

  @Validate( required = true, on = "test" )
  private Long channelProfileId;

  @SpringBean
  private IMessageChannelProfileService messageChannelProfileService;

  @SpringBean
  private IMessageService messageService;

  private String recipients;
  private String subjectTemplate;


  public AbstractSendTestMessageAction()
  {
  }


  /**
   * Returns the body template of the message.
   *
   * @return the body template of the message.
   */
  public String getBodyTemplate()
  {
    return bodyTemplate;
  }

  /**
   * Sets the body template of the message.
   *
   * @param bodyTemplate the body template of the message.
   */
  public void setBodyTemplate( String bodyTemplate )
  {
    this.bodyTemplate = bodyTemplate;
  }

  /**
   * Returns the id of the message channel profile to test.
   *
   * @return the id of the message channel profile to test.
   */
  public Long getChannelProfileId()
  {
    return channelProfileId;
  }

  /**
   * Sets the id of the message channel profile to test.
   *
   * @param channelProfileId the id of the message channel profile to test.
   */
  public void setChannelProfileId( Long channelProfileId )
  {
    this.channelProfileId = channelProfileId;
  }

  /**
   * Returns the IMessageService instance.
   *
   * @return the IMessageService instance.
   */
  public IMessageService getMessageService()
  {
    return messageService;
  }

  /**
   * Sets the IMessageService instance.
   *
   * @param messageService the IMessageService instance.
   */
  public void setMessageService( IMessageService messageService )
  {
    this.messageService = messageService;
  }

  /**
   * Returns the recipients of the message.
   *
   * @return the recipients of the message.
   */
  public String getRecipients()
  {
    return recipients;
  }

  /**
   * Sets the recipients of the message.
   *
   * @param recipients the recipients of the message.
   */
  public void setRecipients( String recipients )
  {
    this.recipients = recipients;
  }

  /**
   * Returns the subject template of the message.
   *
   * @return the subject template of the message.
   */
  public String getSubjectTemplate()
  {
    return subjectTemplate;
  }

  /**
   * Sets the subject template of the message.
   *
   * @param subjectTemplate the subject template of the message.
   */
  public void setSubjectTemplate( String subjectTemplate )
  {
    this.subjectTemplate = subjectTemplate;
  }

  /**
   * Returns <code>true</code> if the exception stack trace from the {@link com.selnotec.domain.model.scheduler.execution.AbstractExecution}
   * should be attached to the message.
   *
   * @return <code>true</code> if the exception stack trace from the {@link com.selnotec.domain.model.scheduler.execution.AbstractExecution}
   * should be attached to the message, <code>false</code> otherwise.
   */
  public boolean isAttachException()
  {
    return attachException;
  }

  /**
   * Sets the flag to indicate whether the exception stack trace from the {@link com.selnotec.domain.model.scheduler.execution.AbstractExecution}
   * should be attached to the message.
   *
   * @param attachException the flag to indicate whether the exception stack trace from the {@link com.selnotec.domain.model.scheduler.execution.AbstractExecution}
   *                        should be attached to the message.
   */
  public void setAttachException( boolean attachException )
  {
    this.attachException = attachException;
  }

  /**
   * Returns <code>true</code> if the log captured by the scheduler during the {@link com.selnotec.domain.model.scheduler.execution.AbstractExecution} should be attached
   * to the message, <code>false</code> otherwise.
   *
   * @return <code>true</code> if the log captured by the scheduler during the {@link com.selnotec.domain.model.scheduler.execution.AbstractExecution} should be attached
   * to the message, <code>false</code> otherwise.
   */
  public boolean isAttachLog()
  {
    return attachLog;
  }

  /**
   * Sets the flag to indicate whether the log captured by the scheduler during the {@link com.selnotec.domain.model.scheduler.execution.AbstractExecution} should be attached
   * to the message.
   *
   * @param attachLog the flag to indicate whether the log captured by the scheduler during the {@link com.selnotec.domain.model.scheduler.execution.AbstractExecution} should be attached
   *                  to the message.
   */
  public void setAttachLog( boolean attachLog )
  {
    this.attachLog = attachLog;
  }

  /**
   * Returns <code>true</code> if the result of the {@link com.selnotec.domain.model.scheduler.execution.AbstractExecution} should be attached
   * to the message, <code>false</code> otherwise.
   *
   * @return <code>true</code> if the result of the {@link com.selnotec.domain.model.scheduler.execution.AbstractExecution} should be attached
   * to the message, <code>false</code> otherwise.
   */
  public boolean isAttachResult()
  {
    return attachResult;
  }

  /**
   * Sets the flag to indicate whether the result of the {@link com.selnotec.domain.model.scheduler.execution.AbstractExecution} should be attached
   * to the message.
   *
   * @param attachResult the flag to indicate whether the result of the {@link com.selnotec.domain.model.scheduler.execution.AbstractExecution} should be attached
   *                     to the message.
   */
  public void setAttachResult( boolean attachResult )
  {
    this.attachResult = attachResult;
  }

  /**
   * Returns <code>true</code> if the user data of the {@link com.selnotec.domain.model.scheduler.execution.AbstractExecution} should be attached
   * to the message, <code>false</code> otherwise.
   *
   * @return <code>true</code> if the user data of the {@link com.selnotec.domain.model.scheduler.execution.AbstractExecution} should be attached
   * to the message, <code>false</code> otherwise.
   */
  public boolean isAttachUserData()
  {
    return attachUserData;
  }

  /**
   * Sets the flag to indicate whether the user data of the {@link com.selnotec.domain.model.scheduler.execution.AbstractExecution} should be attached
   * to the message.
   *
   * @param attachUserData the flag to indicate whether the user data of the {@link com.selnotec.domain.model.scheduler.execution.AbstractExecution} should be attached
   *                       to the message.
   */
  public void setAttachUserData( boolean attachUserData )
  {
    this.attachUserData = attachUserData;
  }

  @HandlesEvent( "test" )
  @SuppressWarnings( "unused" )
  public Resolution onTest()
  {
    try
    {
      String subject = expandSubjectMacros( subjectTemplate );
      String body = expandBodyMacros( bodyTemplate );

      MessageChannelProfile channelProfile = messageChannelProfileService.getProfile( channelProfileId );
      if ( channelProfile == null )
      {
        return createJsonApplicationErrorResolution( "profileNotFound", channelProfileId.toString() );
      }

      // message channel
      final MessageChannel channel = channelProfile.getChannel();

      // message channel config
      final MessageChannelConfig msgChannelConfig = channelProfile.getChannelConfig();

      messageService.sendTestMessage( channel, msgChannelConfig, recipients, subject, body );

      JsonDataMap jsRoot = new JsonDataMap();
      jsRoot.put( "success", Boolean.TRUE );

      return createJsonResolution( jsRoot );
    }
    catch ( Exception e )
    {
      log.warn( "Error sending test message.", e );
      Throwable rootCause = CommonUtils.getRootCause( e );
      StringBuilder causeMsg = new StringBuilder( rootCause.getClass().getSimpleName() );
      if ( StringUtils.isNotBlank( rootCause.getMessage() ) )
      {
        causeMsg.append( ": " ).append( rootCause.getMessage() );
      }

      return createJsonApplicationErrorResolution( "sendError", StringEscapeUtils.escapeHtml4( causeMsg.toString() ) );
    }
  }

  @ValidationMethod( on = "test", when = ValidationState.NO_ERRORS )
  public void validateBeforeTest()
  {
    MessageChannelProfile channelProfile = messageChannelProfileService.getProfile( channelProfileId );
    if ( channelProfile == null )
    {
      addLocalizedAppError( "profileNotFound", channelProfileId.toString() );
    }
    else
    {
      // get the channel for the profile
      MessageChannel messageChannel = channelProfile.getChannel();
      if ( ( messageChannel == MessageChannel.EMAIL ||
              messageChannel == MessageChannel.SMS_CLICKATELL_CENTRAL ||
              messageChannel == MessageChannel.SMS_CLICKATELL_PLATFORM ||
              messageChannel == MessageChannel.SMS_CLOCKWORK ||
              messageChannel == MessageChannel.SMS_NEXMO ||
              messageChannel == MessageChannel.SMS_FENLERIX ||
              messageChannel == MessageChannel.SMS_TWILIO ||
              messageChannel == MessageChannel.IM_AIM ||
              messageChannel == MessageChannel.IM_GTALK ||
              messageChannel == MessageChannel.IM_ICQ ||
              messageChannel == MessageChannel.IM_XMPP ||
              messageChannel == MessageChannel.IM_YAHOO )
           && recipients == null )
      {
        addLocalizedFieldValidationError( "recipients", "valueNotPresent" );
      }
    }
  }

  /**
   * Expands <code>subjectTemplate</code>  and returns the expected subject.
   *
   * @param subjectTemplate the subject template.
   * @return the expanded subject template.
   */
  protected abstract String expandSubjectMacros( String subjectTemplate );

  /**
   * Expands <code>bodyTemplate</code>  and returns the expected body.
   *
   * @param bodyTemplate the body template.
   * @return the expanded body template.
   */
  protected abstract String expandBodyMacros( String bodyTemplate );
}

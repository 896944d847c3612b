package com.selnotec.web.extjs.scheduler.quartz.notif.exec;

import com.selnotec.domain.security.RequiresAuthentication;
import com.selnotec.web.extjs.message.AbstractSendTestMessageAction;

import net.sourceforge.stripes.action.UrlBinding;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Action that sends a test message to job and trigger execution notification.
 */
@RequiresAuthentication
@UrlBinding( "/scheduler/quartz/notif/exec/QuartzSendTestMessage.action" )
public class QuartzSendTestMessageAction
  extends AbstractSendTestMessageAction
{
  //~ Static fields/initializers ---------------------------------------------------------------------------------------

  private static final Logger log = LoggerFactory.getLogger( QuartzSendTestMessageAction.class );

  //~ Methods ----------------------------------------------------------------------------------------------------------

  @Override
  protected String expandBodyMacros( String bodyTemplate )
  {
    // No macros are expanded; the template is returned as is.
    return bodyTemplate;
  }

  /**
   * As with the body, the subject template is returned unchanged. Any macro placeholders in a test
   * message's subject are therefore sent literally rather than replaced with values.
   */
  @Override
  protected String expandSubjectMacros( String subjectTemplate )
  {
    // No macros are expanded; the template is returned as is.
    return subjectTemplate;
  }
}

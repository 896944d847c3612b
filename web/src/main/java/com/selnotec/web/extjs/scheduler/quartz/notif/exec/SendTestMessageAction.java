package com.selnotec.web.extjs.scheduler.quartz.notif.exec;

import com.selnotec.web.extjs.message.AbstractSendTestMessageAction;

import net.sourceforge.stripes.action.UrlBinding;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Action bean that sends a test message for Job Execution notifications. Subject and body templates are returned
 * without macro expansion.
 * </p>
 */
@UrlBinding("/scheduler/quartz/notif/exec/SendTestMessage.action")
public class SendTestMessageAction
  extends AbstractSendTestMessageAction
{
  /** Logger instance. */
  private static final Logger log = LoggerFactory.getLogger( SendTestMessageAction.class );


  /**
   * Returns the subject template unchanged, so any macros in it reach the test message unexpanded.
   */
  @Override
  protected String expandSubjectMacros( String subjectTemplate )
  {
    return subjectTemplate;
  }


  /**
   * The body is passed through verbatim, the same as the subject.
   */
  @Override
  protected String expandBodyMacros( String bodyTemplate )
  {
    return bodyTemplate;
  }
}

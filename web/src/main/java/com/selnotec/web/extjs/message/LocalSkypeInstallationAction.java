/*
 * Answers an Ajax "check" event by asking the injected Skype message channel to verify a local
 * Skype installation, then returns JSON. A normal return yields a success flag, while a
 * MessageChannelException becomes an application error keyed "checkError".
 */
package com.selnotec.web.extjs.message;

import com.selnotec.common.CommonUtils;
import com.selnotec.common.json.JsonDataMap;
import com.selnotec.core.message.channel.MessageChannelException;
import com.selnotec.core.message.channel.im_skype.SkypeMessageChannel;
import com.selnotec.web.SelnoTecExtJsAjaxActionBase;
import com.selnotec.web.stripes.interceptor.CheckLicense;

import net.sourceforge.stripes.action.HandlesEvent;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.UrlBinding;
import net.sourceforge.stripes.integration.spring.SpringBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@CheckLicense
@UrlBinding( value = "/message/LocalSkypeInstallation.action" )
public class LocalSkypeInstallationAction
  extends SelnoTecExtJsAjaxActionBase
{
  private static final Logger log = LoggerFactory.getLogger( LocalSkypeInstallationAction.class );

  /**
   * Stripes injects this from the Spring context under this bean name, and the setter also allows
   * replacing it.
   */
  @SpringBean( value = "imSkypeMessageChannel" )
  private SkypeMessageChannel imSkypeMessageChannel;

  public SkypeMessageChannel getImSkypeMessageChannel()
  {
    return imSkypeMessageChannel;
  }

  public void setImSkypeMessageChannel( SkypeMessageChannel imSkypeMessageChannel )
  {
    this.imSkypeMessageChannel = imSkypeMessageChannel;
  }

  @HandlesEvent( value = "check" )
  public Resolution onCheck()
  {
    JsonDataMap jsRoot = new JsonDataMap();


    try
    {
      // Success is signalled only by this call returning normally, and the request locale is
      // passed along.
      imSkypeMessageChannel.checkLocalSkypeInstallation( getLocale() );
      jsRoot.put( "success", Boolean.TRUE );
      return createJsonResolution( jsRoot );
    }
    catch ( MessageChannelException e )
    {
      // The message of the exception's root cause, not the wrapper's, fills the error's single
      // argument.
      Throwable rootCause = CommonUtils.getRootCause( e );
      return createJsonApplicationErrorResolution( "checkError", new Object[] { rootCause.getLocalizedMessage() } );
    }
  }
}

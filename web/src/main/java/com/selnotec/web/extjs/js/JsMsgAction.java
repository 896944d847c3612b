package com.selnotec.web.extjs.js;

import com.selnotec.web.SelnoTecActionBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import net.sourceforge.stripes.action.HandlesEvent;
import net.sourceforge.stripes.action.HttpCache;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.UrlBinding;
import net.sourceforge.stripes.integration.spring.SpringBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.context.NoSuchMessageException;

/**
 * The SelnoTec messages Stripes action used to load the JavaScript representation of SelnoTec resources.
 *
 */
@UrlBinding( "/js/JsMsg.action" )
@HttpCache( allow = true, expires = 10 )
public class JsMsgAction
  extends SelnoTecActionBase
{
  // ---< Class constants >------------------------------------------------------------------------------------------------

  private static final Logger log = LoggerFactory.getLogger( JsMsgAction.class );


  // ---< Instance variables >---------------------------------------------------------------------------------------------

  @SpringBean( "javaScriptMessageSource" )
  private MessageSource messageSource;

  /**
   * Supplies only the set of keys; the message text comes from messageSource in the request
   * locale.
   */
  @SpringBean( "javaScriptResources" )
  private Properties resources;


  // ---< Public >---------------------------------------------------------------------------------------------------------

  /**
   * Returns the localized messages for all resource keys, sorted by key. Missing messages are rendered as the
   * bracketed key.
   *
   * @return Map of resource keys to localized messages.
   */
  public Map<String, String> getResources()
  {
    List<String> keys = getKeys();
    Locale locale = getLocale();
    // LinkedHashMap keeps the sorted order from getKeys, so the generated script lists messages by
    // key.
    Map<String, String> resourceMap = new LinkedHashMap<>( keys.size() );
    for ( String key : keys )
    {
      try
      {
        // No arguments are passed, so placeholders in a message are not substituted.
        String msg = messageSource.getMessage( key, null, locale );
        resourceMap.put( key, msg );
      }
      catch ( NoSuchMessageException e )
      {
        if ( log.isWarnEnabled() )
        {
          log.warn( "Missing JavaScript i18n resource key: {} for locale: {}", key, locale );
        }

        // A missing message does not fail the whole script; for example, key "a.b" renders as
        // "[a.b]", making the gap visible in the UI.
        String msg = '[' + key + ']';
        resourceMap.put( key, msg );
      }
    }

    return resourceMap;
  }

  /**
   * Forwards to JSP where JavaScript code is produced.
   *
   * @return Stripes forward resolution to JSP.
   */
  @HandlesEvent( "load" )
  public Resolution onLoad()
  {
    return getResolutionHelper().forward( "/WEB-INF/jsp/js/Msg.jsp" );
  }


  // ---< Private >--------------------------------------------------------------------------------------------------------

  private List<String> getKeys()
  {
    List<String> keys = new ArrayList<>( resources.size() );
    for ( Object key : resources.keySet() )
    {
      // Every key must be a String, as with properties loaded from a file; any other key type
      // throws ClassCastException here.
      keys.add( ( String ) key );
    }

    // Sorting gives a stable order, since a Properties key set has no defined iteration order.
    Collections.sort( keys );

    return keys;
  }
  // ---< Static >---------------------------------------------------------------------------------------------------------
}

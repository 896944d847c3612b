/*
 * Serves two AJAX events for locale handling. The locales event reads the supported locales from
 * the injected selector, sorts a copy by each locale's own-language name, and returns JSON rows
 * describing each locale in the requester's current locale. Each row also carries a flag on the
 * locale that equals the current one. The switch event accepts the bound locale only if the
 * selector lists it, and then stores it in a long-lived cookie.
 */
package com.selnotec.web.extjs.locale;

import com.selnotec.common.CommonUtils;
import com.selnotec.common.json.JsonDataMap;
import com.selnotec.common.text.StringUtils;
import com.selnotec.common.web.WebUtils;
import com.selnotec.common.web.stripes.i18n.IRequestLocaleSelector;
import com.selnotec.web.SelnoTecExtJsAjaxActionBase;
import com.selnotec.web.WebConst;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.sourceforge.stripes.action.HandlesEvent;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.UrlBinding;
import net.sourceforge.stripes.integration.spring.SpringBean;
import net.sourceforge.stripes.validation.Validate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages locales and data related to them.
 *
 */
@UrlBinding( "/locale/Locale.action" )
public class LocaleAction extends SelnoTecExtJsAjaxActionBase
{
  private static final Logger log = LoggerFactory.getLogger( LocaleAction.class );

  /**
   * Both events ask this selector for the supported locales on every request; onSwitch only checks
   * membership, so the selector's order matters nowhere.
   */
  @SpringBean( "localeSelector" )
  private IRequestLocaleSelector localeSelector;

  /**
   * Required only for the switch event, so a switch request without it fails validation before
   * onSwitch runs.
   */
  @Validate( required = true, on = "switch" )
  private Locale newLocale;


  public LocaleAction()
  {
  }

  public Locale getNewLocale()
  {
    return newLocale;
  }

  public void setNewLocale( Locale newLocale )
  {
    this.newLocale = newLocale;
  }

  @HandlesEvent( "locales" )
  @SuppressWarnings( "unused" )
  public Resolution onLocales()
  {
    final JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    final Locale currentLocale = getLocale();
    final List<JsonDataMap> jsLocaleInfos = new ArrayList<JsonDataMap>();
    final List<Locale> locales = new ArrayList<Locale>();
    // Sorting works on this copy, not on the list the selector returned.
    locales.addAll( localeSelector.getSupportedLocales() );

    // sort the locales by their UI name
    Collections.sort( locales, new Comparator<Locale>()
    {
      @Override
      public int compare( Locale l1, Locale l2 )
      {
        // Each name is the language written in that language, e.g. French gives "français",
        // capitalized to "Français", so the order matches what a speaker of each language would
        // recognise.
        String langName1 = StringUtils.capitalize( l1.getDisplayLanguage( l1 ) );
        String langName2 = StringUtils.capitalize( l2.getDisplayLanguage( l2 ) );
        return CommonUtils.safeCompare( langName1, langName2, currentLocale );
      }
    } );

    for ( Locale locale : locales )
    {
      final JsonDataMap jsLocale = new JsonDataMap();
      jsLocale.put( "id", locale.toString() );

      jsLocale.put( "country", locale.getCountry() );
      jsLocale.put( "displayCountry", locale.getDisplayCountry( currentLocale ) );

      jsLocale.put( "language", locale.getLanguage() );
      jsLocale.put( "displayLanguage", locale.getDisplayLanguage( currentLocale ) );

      jsLocale.put( "variant", locale.getVariant() );
      jsLocale.put( "displayVariant", locale.getDisplayVariant( currentLocale ) );

      // Uses Locale.equals, so country and variant must match too: with current locale de_DE, a
      // supported plain de is not flagged.
      jsLocale.put( "isCurrent", locale.equals( currentLocale ) );

      jsLocaleInfos.add( jsLocale );
    }

    jsRoot.put( "data", jsLocaleInfos );
    jsRoot.put( "totalCount", locales.size() );

    return createJsonResolution( jsRoot );
  }

  @HandlesEvent( "switch" )
  @SuppressWarnings( "unused" )
  public Resolution onSwitch()
  {
    List<Locale> locales = localeSelector.getSupportedLocales();
    if ( locales.contains( newLocale ) )
    {
      final JsonDataMap jsRoot = new JsonDataMap();
      // The cookie written next stores newLocale.toString() for 60*60*24*365*5 = 157,680,000
      // seconds, which stays inside int range.
      jsRoot.put( "success", Boolean.TRUE );

      // 5 years
      WebUtils.setCookieValue( WebConst.COOKIE_LOCALE, newLocale.toString(), 60 * 60 * 24 * 365 * 5, getRequest(), getResponse() );
      return createJsonResolution( jsRoot );
    }
    else
    {
      // An unlisted locale is rejected without writing the cookie.
      return createJsonApplicationErrorResolution( "localeNotSupported", newLocale );
    }
  }
}

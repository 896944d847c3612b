package com.selnotec.web.i18n;

import com.selnotec.common.web.WebUtils;
import com.selnotec.common.web.stripes.i18n.IRequestLocaleSelector;
import com.selnotec.web.WebConst;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.util.Assert;

/**
 * {@code IRequestLocaleSelector} implementation that is responsible for selecting the locale
 * to be used to localize responses to user requests.
 */
public class LocaleSelector
  implements IRequestLocaleSelector
{
  // -------------------------------------------------------------------------------------------------------------------
  // Static fields
  // -------------------------------------------------------------------------------------------------------------------

  private static final Logger log = LoggerFactory.getLogger( LocaleSelector.class.getName() );

  // -------------------------------------------------------------------------------------------------------------------
  // Instance fields
  // -------------------------------------------------------------------------------------------------------------------

  /** List of locales that the application supports. */
  private List<Locale> supportedLocales = new ArrayList<>();

  // -------------------------------------------------------------------------------------------------------------------
  // Ctor methods
  // -------------------------------------------------------------------------------------------------------------------

  /**
   * Default ctor.
   */
  public LocaleSelector()
  {
    // default CTOR
  }

  // -------------------------------------------------------------------------------------------------------------------
  // Public methods
  // -------------------------------------------------------------------------------------------------------------------

  /**
   * Returns the locale to be used for localization of responses to the given HTTP {@code request}.
   *
   * @param request HTTP request to get the locale for.
   *
   * @return Locale to use for localization of the response to the given HTTP {@code request}.
   */
  public Locale getLocaleForRequest( HttpServletRequest request )
  {
    // try to obtain the user preferred locale from the cookie value
    String cookieLocaleStr = WebUtils.getCookieValue( WebConst.COOKIE_LOCALE, request );

    // A cookie value must equal Locale.toString() exactly, for example "en_US". A missing or
    // unmatched cookie falls through to the Accept-Language matching.
    if ( cookieLocaleStr != null )
    {
      // try to match the cookie locale with the list of locales supported by the app
      for ( Locale supportedLocale : supportedLocales )
      {
        // Supported locales are tried in list order, and the first equal one wins.
        if ( supportedLocale.toString().equals( cookieLocaleStr ) )
        {
          if ( log.isDebugEnabled() )
          {
            log.debug( "Selected user-preferred locale: {} from the cookie.", supportedLocale );
          }

          return supportedLocale;
        }
      }
    }

    Locale locale = getLocaleFromRequestPreferenceList( request );

    if ( log.isDebugEnabled() )
    {
      log.debug( "Selected user-preferred locale: {} from the request.", locale );
    }

    return locale;
  }

  @Override
  public List<Locale> getSupportedLocales()
  {
    // Returns the list itself, not a copy, so changes made by a caller affect later selection.
    return supportedLocales;
  }

  @Required
  public void setSupportedLocales( List<Locale> supportedLocales )
  {
    // A non-empty list guarantees the fallback get(0) in getLocaleFromRequestPreferenceList.
    Assert.notEmpty( supportedLocales, "At least a single locale must be specified." );
    this.supportedLocales = supportedLocales;
  }

  // -------------------------------------------------------------------------------------------------------------------
  // Helper methods
  // -------------------------------------------------------------------------------------------------------------------

  /**
   * Determines the locale to use for the response to the given user {@code request}
   * based on the locale preference list of the request.
   * <p/>
   * A supported locale that matches a preferred locale in language, country and variant
   * (three-way match) is returned immediately. Otherwise the first supported locale that
   * matches in language and country (two-way match) is returned, then the first supported
   * locale that matches only in language (one-way match). If there is no match at all,
   * the first supported locale is returned.
   *
   * @param request Current request object.
   *
   * @return Selected preferred locale.
   */
  private Locale getLocaleFromRequestPreferenceList( HttpServletRequest request )
  {
    // locale preference list sent by the user's User Agent (typically a Web Browser)
    // in the accept-language request header.
    List<Locale> acceptLanguageLocales = Collections.list( request.getLocales() );

    if ( log.isDebugEnabled() )
    {
      log.debug( "Selecting locale for current request. Accept-language header locales: {}, supported application locales: {}",
        acceptLanguageLocales, supportedLocales );
    }

    // Each variable keeps only its first hit, in header preference order and then supported list
    // order.
    Locale oneWayMatch = null;
    Locale twoWayMatch = null;

    // getLocales() yields header locales in decreasing preference. A three-way match returns at
    // once even when it comes from a less preferred entry. With header "de-AT, en-US" and
    // supported [de_DE, en_US], de_DE is only a one-way match, so en_US is returned.
    for ( Locale preferredLocale : acceptLanguageLocales )
    {
      for ( Locale supportedLocale : supportedLocales )
      {
        if ( supportedLocale.getLanguage().equals( preferredLocale.getLanguage() ) )
        {
          if ( oneWayMatch == null ) oneWayMatch = supportedLocale;

          String systemCountry = supportedLocale.getCountry();
          String preferredCountry = preferredLocale.getCountry();

          // Locale.getCountry() returns an empty string when no country is set, so a locale
          // without a country matches only a preferred locale without one.
          if ( (systemCountry == null && preferredCountry == null) || (systemCountry != null && systemCountry.equals( preferredCountry )) )
          {
            if ( twoWayMatch == null ) twoWayMatch = supportedLocale;

            String systemVariant = supportedLocale.getVariant();
            String preferredVariant = preferredLocale.getVariant();

            // getVariant() is likewise empty when unset. For example, "en_US" against a preferred
            // "en-US" is a three-way match.
            if ( (systemVariant == null && preferredVariant == null) || (systemVariant != null && systemVariant.equals( preferredVariant )) )
            {
              if ( log.isDebugEnabled() )
              {
                log.debug( "Found three-way-math locale: {} for current request.", supportedLocale );
              }

              return supportedLocale;
            }
          }
        }
      }
    }

    if ( twoWayMatch != null )
    {
      if ( log.isDebugEnabled() )
      {
        log.debug( "Found two-way-match locale: {} for current request.", twoWayMatch );
      }

      return twoWayMatch;
    }

    if ( oneWayMatch != null )
    {
      if ( log.isDebugEnabled() )
      {
        log.debug( "Found one-way-match locale: {} for current request.", oneWayMatch );
      }

      return oneWayMatch;
    }

    // Reached when no preferred language is supported. This relies on the non-empty list enforced
    // by setSupportedLocales.
    Locale fallbackLocale = supportedLocales.get( 0 );

    if ( log.isDebugEnabled() )
    {
      log.debug( "Using fall-back locale (first locale in the supported locales list): {} for current request.", fallbackLocale );
    }

    return fallbackLocale;
  }
}

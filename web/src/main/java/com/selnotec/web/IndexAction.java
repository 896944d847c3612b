/*
 * Serves the application's entry page. The default handler builds a plain and an HTML title from
 * the licensed product name and version, picks an ExtJS locale script, and forwards to index.jsp,
 * which reads these through the getters. Configuration flags and custom head markup are read from
 * the injected configProperties on each getter call. The locale script is found by probing the
 * servlet context for a language_country file, then a language file, then an English one; if none
 * exists the request fails with ActionException.
 */
package com.selnotec.web;

import com.selnotec.common.text.StringUtils;
import com.selnotec.common.web.stripes.action.ActionException;
import com.selnotec.license.v1_0.ProductVersion;
import com.selnotec.web.stripes.interceptor.session.TouchUserSession;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;

import net.sourceforge.stripes.action.DefaultHandler;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.UrlBinding;
import net.sourceforge.stripes.integration.spring.SpringBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets the session-touch annotation to false here, where the base class carries its argument-less
 * form.
 */
@TouchUserSession (false)
@UrlBinding ("/Index.action")
public class IndexAction extends SelnoTecActionBase
{
  private static final Logger log = LoggerFactory.getLogger ( IndexAction.class );

  // The {0} is filled by MessageFormat with a locale suffix; de_AT gives
  // js/extjs/classic/locale/locale-de_AT-debug.js.
  private static final String EXTJS_LOCALE_PATH_DEBUG_PATTERN = "js/extjs/classic/locale/locale-{0}-debug.js";
  private static final String EXTJS_LOCALE_PATH_PATTERN = "js/extjs/classic/locale/locale-{0}.js";

  // The title and locale fields stay null until onDefault runs, and their getters return whatever
  // it last stored.
  private String appTitleHtml;
  private String appTitleText;

  /**
   * Bean that provides external configuration of various properties.
   */
  @SpringBean( "configProperties" )
  private Properties configProperties;

  private String extJsLocalePath;

  public String getAppTitleHtml ()
  {
    return appTitleHtml;
  }

  public String getAppTitleText ()
  {
    return appTitleText;
  }

  public String getCustomHeadCode ()
  {
    // A missing or blank property yields an empty string, so the page never receives null.
    String customHeadCode = configProperties.getProperty ( "html.customHeadCode" );
    return StringUtils.isBlank ( customHeadCode ) ? "" : customHeadCode;
  }

  public String getExtJsLocalePath ()
  {
    return extJsLocalePath;
  }

  public boolean isDebugMode ()
  {
    String debugModeStr = configProperties.getProperty ( "mode.debug" );
    // Boolean.valueOf gives true only for "true" ignoring case, so any other text such as "yes"
    // means false, and an absent key also means false.
    return debugModeStr == null ? false : Boolean.valueOf ( debugModeStr );
  }

  public boolean isDemoMode ()
  {
    String demoMode = configProperties.getProperty ( "mode.demo" );
    return demoMode == null ? false : Boolean.valueOf ( demoMode );
  }

  @DefaultHandler
  public Resolution onDefault ()
  {
    // All three fields are filled before the forward so the JSP sees them set.
    appTitleText = prepareAppTitleText ();
    appTitleHtml = prepareAppTitleHtml ();

    extJsLocalePath = prepareExtJsLocalePath ();

    return getResolutionHelper ().forward ( "/WEB-INF/jsp/index.jsp" );
  }

  private String prepareAppTitleHtml ()
  {
    String productName = "<span class=\"name\">" + getLicensedProductFeatures ().getProductName () + "</span>";
    // Wraps only the first "Quartz" and then the first "Desk" in colored spans, with $1
    // re-inserting the matched text; a name without them passes through unchanged.
    productName = productName.replaceFirst ( "(Quartz)", "<span style=\"color: #0fa862;\">$1</span>" );
    productName = productName.replaceFirst ( "(Desk)", "<span style=\"color: #3363a7;\">$1</span>" );

    String productVersion = "<span class=\"version\">v" + getLicensedProductFeatures ().getProductVersion () + "</span>";
    return productName + ' ' + productVersion;
  }

  private String prepareAppTitleText ()
  {
    String productName = getLicensedProductFeatures ().getProductName ();
    ProductVersion productVersion = getLicensedProductFeatures ().getProductVersion ();

    return productName + " v" + productVersion.toString ();
  }

  private String prepareExtJsLocalePath ()
  {
    Locale locale = getLocale ();

    String language = locale.getLanguage ();
    String country = locale.getCountry ();

    String relativePath;

    // The specific lookup and both fallbacks below use this same variant, so in debug mode only
    // -debug files are probed.
    String pattern = isDebugMode () ? EXTJS_LOCALE_PATH_DEBUG_PATTERN : EXTJS_LOCALE_PATH_PATTERN;

    // First try to find the resource by matching both language and country code.
    if ( StringUtils.isNotBlank ( country ) )
    {
      // Locale de_AT in normal mode gives js/extjs/classic/locale/locale-de_AT.js.
      relativePath = MessageFormat.format ( pattern, language + '_' + country );

      if ( resourcePathExists ( relativePath ) )
      {
        if ( log.isDebugEnabled () )
        {
          log.debug ( "Using ExtJS localization resource: {} for current locale: {}. Matched both language and country code.", relativePath, locale );
        }

        return '/' + relativePath;
      }
    }

    // Fall back to matching language code only.
    relativePath = MessageFormat.format ( pattern, language );

    if ( resourcePathExists ( relativePath ) )
    {
      if ( log.isDebugEnabled () )
      {
        log.debug ( "Using ExtJS localization resource: {} for current locale: {}. Matched language code.", relativePath, locale );
      }

      return '/' + relativePath;
    }

    // If neither language nor country code matched an existing ExtJS resource,
    // fall-back to English.
    relativePath = MessageFormat.format ( pattern, Locale.ENGLISH.getLanguage () );

    if ( resourcePathExists ( relativePath ) )
    {
      if ( log.isDebugEnabled () )
      {
        log.debug ( "Using fall-back (English) ExtJS localization resource: {} for current locale: {}", relativePath, locale );
      }

      return '/' + relativePath;
    }

    // Not even the English ExtJS localization resource exists.
    throw new ActionException ( "No suitable ExtJS localization resource found for current locale: " + locale );
  }

  private boolean resourcePathExists ( String relativePath )
  {
    // ServletContext.getResource requires a path beginning with "/" and otherwise throws
    // MalformedURLException, so the prefix is added only when absent.
    String resourcePath = relativePath.startsWith ( "/" ) ? relativePath : '/' + relativePath;

    try
    {
      URL resourceUrl = getContext ().getServletContext ().getResource ( resourcePath );
      // getResource returns null when nothing is mapped at the path, which counts as absent.
      return resourceUrl != null;
    }
    catch ( MalformedURLException e )
    {
      if ( log.isWarnEnabled () )
      {
        log.warn ( "Error checking existence of resource path: " + resourcePath, e );
      }

      // A malformed path is treated as a missing resource so the caller moves on to its next
      // fallback.
      return false;
    }
  }
}

/*
 * Answers the "data" event with a JSON object holding product, build, license and deployment
 * details for the client's About view. Build values come from the injected build-properties map.
 * License expiry and software-maintenance expiry are turned into day counts against today's
 * midnight and into a localized message with a CSS class that flags an alert. Missing deployment
 * parts are reported as a localized "unrecognized" text, while missing build properties abort the
 * request with ActionException.
 */
package com.selnotec.web.extjs;

import com.selnotec.common.CommonConst;
import com.selnotec.common.DateTimeUtils;
import com.selnotec.common.i18n.I18n;
import com.selnotec.common.json.JsonDataMap;
import com.selnotec.common.web.stripes.action.ActionException;
import com.selnotec.core.config.IApplicationConfigService;
import com.selnotec.core.deployment.IDeploymentInfoService;
import com.selnotec.domain.model.deployment.AppServerInfo;
import com.selnotec.domain.model.deployment.DatabaseInfo;
import com.selnotec.domain.model.deployment.DeploymentInfo;
import com.selnotec.domain.model.deployment.JvmInfo;
import com.selnotec.domain.model.deployment.OsInfo;
import com.selnotec.domain.security.RequiresAuthentication;
import com.selnotec.domain.type.FormattedTimestamp;
import com.selnotec.license.v1_0.ILicenseManager;
import com.selnotec.license.v1_0.ILicensedProductFeatures;
import com.selnotec.license.v1_0.domain.License;
import com.selnotec.license.v1_0.domain.LicenseType;
import com.selnotec.license.v1_0.impl.product.selnotec.ProductEdition;
import com.selnotec.web.BuildPropertiesConst;
import com.selnotec.web.SelnoTecExtJsAjaxActionBase;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;

import net.sourceforge.stripes.action.HandlesEvent;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.UrlBinding;
import net.sourceforge.stripes.integration.spring.SpringBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads 'About' information.
 *
 * This endpoint needs no authentication, so the About data is served to anonymous callers.
 */
@RequiresAuthentication( false )
@UrlBinding( "/About.action" )
public class AboutAction
  extends SelnoTecExtJsAjaxActionBase
{
  private static final Logger log = LoggerFactory.getLogger( AboutAction.class );

  /**
   * Both class names are passed to the localized expiry messages so the client can style the text.
   * ALERT is used for expired, due-today or near-threshold cases.
   */
  private static final String CSS_CLASS_ALERT = "alert";

  private static final String CSS_CLASS_NO_ALERT = "no-alert";

  @SpringBean( "applicationConfigService" )
  private IApplicationConfigService applicationConfigService;

  @SpringBean
  private Map<String, String> buildProperties;

  @SpringBean
  private IDeploymentInfoService deploymentInfoService;

  @SpringBean
  private ILicenseManager<License> licenseManager;

  @HandlesEvent( "data" )
  public Resolution onData()
  {
    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    Locale locale = getLocale();
    // The timestamp format is read from application config under "timestampFormat" for the
    // caller's locale. It is used only for the build timestamp.
    DateFormat timestampFormat = applicationConfigService.getDateFormat( "timestampFormat", locale );
    ILicensedProductFeatures licensedProductFeatures = getLicensedProductFeatures();

    // JSON data that will be used by the client
    JsonDataMap jsData = new JsonDataMap();

    jsData.put( "productName", getProductName() );
    jsData.put( "productVersion", getProductVersion() );

    jsData.put( "productEdition", licensedProductFeatures.getProductEdition() );

    // getBuildDate returns null when the date text does not match its pattern. That null is then
    // passed on as is, both to the map and to formatDate.
    Date buildDate = getBuildDate();

    jsData.put( "buildDate", buildDate );
    jsData.put( "buildDateFormatted", getI18n().formatDate( buildDate, I18n.DateTimeStyle.LONG ) );
    jsData.put( "buildTimestamp", FormattedTimestamp.create( getBuildTimestamp(), timestampFormat ) );

    License license = licenseManager.getLicense();

    jsData.put( "licenseeName", license.getLicensee().getName() );
    jsData.put( "licenseType", license.getType() );
    jsData.put( "licenseSerialNumber", license.getSerialNumber() );

    // The current time is truncated to local midnight, so the day difference counts calendar days
    // and not 24-hour spans from the current hour.
    Calendar now = Calendar.getInstance();
    now.set( Calendar.HOUR_OF_DAY, 0 );
    now.set( Calendar.MINUTE, 0 );
    now.set( Calendar.SECOND, 0 );
    now.set( Calendar.MILLISECOND, 0 );

    // Only temporary licenses get expiry fields. The other branch handles software-maintenance
    // fields for perpetual licenses.
    if ( license.getType() == LicenseType.TEMPORARY )
    {
      Calendar expiresAt = license.getExpiryDate();

      jsData.put( "licenseExpiryDate", expiresAt );

      String licenseExpiryDateFormatted = getI18n().formatDate( expiresAt.getTime(), I18n.DateTimeStyle.LONG );

      jsData.put( "licenseExpiryDateFormatted", licenseExpiryDateFormatted );

      // how many days until the license expires (can be negative if the license has already expired)
      long diffDays = DateTimeUtils.diffDays( now, expiresAt );

      // A zero difference means the license expires today. This case always uses the alert class,
      // without consulting the threshold.
      if ( diffDays == 0L )
      {
        jsData.put(
          "licenseExpiryText",
          getLocalizedMessage(
            "licenseExpiredTodayText",
            licenseExpiryDateFormatted,
            diffDays,
            CSS_CLASS_ALERT
          )
        );
      }
      else if ( diffDays > 0L )
      {
        // With a configured threshold of 30, an expiry 10 days away gets "alert" and one 45 days
        // away gets "no-alert". The boundary value, 30, also alerts.
        Integer alertThresholdInDays = applicationConfigService.getInteger( "notifications.license.temporary.expiryThresholdInDays" );

        jsData.put(
          "licenseExpiryText",
          getLocalizedMessage(
            "licenseExpiresInDaysText",
            licenseExpiryDateFormatted,
            diffDays,
            diffDays <= alertThresholdInDays ? CSS_CLASS_ALERT : CSS_CLASS_NO_ALERT
          )
        );
      }
      else
      {
        // The difference is negated so the message receives a positive count. For example,
        // diffDays -3 is shown as 3 days ago.
        jsData.put(
          "licenseExpiryText",
          getLocalizedMessage(
            "licenseExpiredDaysAgoText",
            licenseExpiryDateFormatted,
            -diffDays,
            CSS_CLASS_ALERT
          )
        );
      }
    }
    else
    {
      // perpetual licenses can have software maintenance information

      ProductEdition edition = ProductEdition.fromValue( licensedProductFeatures.getProductEdition() );
      // Only STANDARD and ENTERPRISE pass the nested check, so LITE and any other edition add no
      // maintenance fields.
      if ( !ProductEdition.LITE.equals( edition ) )
      {
        // only STANDARD and ENTERPRISE Editions can have software maintenance information

        if ( ProductEdition.STANDARD.equals( edition ) || ProductEdition.ENTERPRISE.equals( edition ) )
        {
          // The maintenance expiry is read from the General/SoftwareMaintenanceExpiry license
          // feature as a Calendar.
          Calendar swMaintenanceExpiryDate = licensedProductFeatures.getFeatureValueDate(
            "General",
            "SoftwareMaintenanceExpiry"
          );

          jsData.put( "swMaintenanceExpiryDate", swMaintenanceExpiryDate );

          String swMaintenanceExpiryDateFormatted = getI18n().formatDate( swMaintenanceExpiryDate.getTime(), I18n.DateTimeStyle.LONG );

          jsData.put( "swMaintenanceExpiryDateFormatted", swMaintenanceExpiryDateFormatted );

          // how many days until the software maintenance expires (can be negative if the software maintenance has already expired)
          long diffDays = DateTimeUtils.diffDays( now, swMaintenanceExpiryDate );

          // The maintenance messages add the license serial number as a fourth argument in every
          // case except the one that is not an alert.
          if ( diffDays == 0L )
          {
            jsData.put(
              "swMaintenanceExpiryText",
              getLocalizedMessage(
                "swMaintenanceExpiredTodayText",
                swMaintenanceExpiryDateFormatted,
                diffDays,
                CSS_CLASS_ALERT,
                license.getSerialNumber()
              )
            );
          }
          else if ( diffDays > 0L )
          {
            Integer alertThresholdInDays = applicationConfigService.getInteger( "notifications.license.perpetual.swMaintenanceExpiryThresholdInDays" );
            // Unlike the license branch, this test is written the other way round. Above the
            // threshold gives the plain, non-alert text. At or below it gives the alert text with
            // the serial number: with a threshold of 60, 90 days is plain and 60 days alerts.
            if ( diffDays > alertThresholdInDays )
            {
              jsData.put(
                "swMaintenanceExpiryText",
                getLocalizedMessage(
                  "swMaintenanceExpiresInDaysText",
                  swMaintenanceExpiryDateFormatted,
                  diffDays,
                  CSS_CLASS_NO_ALERT
                )
              );
            }
            else
            {
              jsData.put(
                "swMaintenanceExpiryText",
                getLocalizedMessage(
                  "swMaintenanceExpiresInDaysWithLinkText",
                  swMaintenanceExpiryDateFormatted,
                  diffDays,
                  CSS_CLASS_ALERT,
                  license.getSerialNumber()
                )
              );
            }
          }
          else
          {
            // Negated for the same reason as in the license branch. For example, a diffDays of -12
            // is shown as 12 days ago.
            jsData.put(
              "swMaintenanceExpiryText",
              getLocalizedMessage(
                "swMaintenanceExpiredDaysAgoText",
                swMaintenanceExpiryDateFormatted,
                -diffDays,
                CSS_CLASS_ALERT,
                license.getSerialNumber()
              )
            );
          }
        }
      }
    }

    // Each part of the deployment info may be null. Each one is checked separately, so one unknown
    // part does not hide the others.
    DeploymentInfo deploymentInfo = deploymentInfoService.getDeploymentInfo();

    JvmInfo jvmInfo = deploymentInfo.getJvmInfo();
    // The JVM's runtime version goes to "jreInfo", and its VM name and vendor go to "jvmInfo".
    jsData.put( "jreInfo", ( jvmInfo == null ) ? getLocalizedMessage( "@.unrecognized" ) : jvmInfo.getRuntimeVersion() );
    jsData.put(
      "jvmInfo",
      ( jvmInfo == null ) ? getLocalizedMessage( "@.unrecognized" ) : jvmInfo.getVmName() + " by " + jvmInfo.getVmVendor()
    );

    AppServerInfo appServerInfo = deploymentInfo.getAppServerInfo();
    jsData.put( "appServerInfo", ( appServerInfo == null ) ? getLocalizedMessage( "@.unrecognized" ) : appServerInfo.getName() + ' ' + appServerInfo.getVersion() );

    DatabaseInfo databaseInfo = deploymentInfo.getDatabaseInfo();
    jsData.put( "databaseInfo", ( databaseInfo == null ) ? getLocalizedMessage( "@.unrecognized" ) : databaseInfo.getName() + ' ' + databaseInfo.getVersion() );

    OsInfo osInfo = deploymentInfo.getOsInfo();
    jsData.put( "osInfo", ( osInfo == null ) ? getLocalizedMessage( "@.unrecognized" ) : osInfo.getName() + ' ' + osInfo.getVersion() + ' ' + osInfo.getArch() );

    jsData.put( "copyrightYear", getBuildCopyrightYear() );

    jsRoot.put( "data", jsData );
    return createJsonResolution( jsRoot );
  }

  /**
   * Reads the year exactly as stored in the build properties, without parsing or validating it.
   */
  private String getBuildCopyrightYear()
  {
    String buildCopyrightYear = buildProperties.get( BuildPropertiesConst.BUILD_COPYRIGHT_YEAR );

    if ( buildCopyrightYear == null )
    {
      throw new ActionException( "Error reading build copyright year." );
    }

    return buildCopyrightYear;
  }

  /**
   * The date and its SimpleDateFormat pattern both come from the build properties. If either is
   * missing, the method throws ActionException; if the text does not parse, it returns null.
   */
  private Date getBuildDate()
  {
    String buildDateStr = buildProperties.get( BuildPropertiesConst.BUILD_DATE );
    String buildDateFormatStr = buildProperties.get( BuildPropertiesConst.BUILD_DATE_PATTERN );

    if ( buildDateStr == null || buildDateFormatStr == null )
    {
      throw new ActionException( "Error reading build date." );
    }

    SimpleDateFormat df = new SimpleDateFormat( buildDateFormatStr );

    try
    {
      return df.parse( buildDateStr );
    }
    catch ( ParseException e )
    {
      return null;
    }
  }

  /**
   * The property holds epoch milliseconds, which are loaded into a UTC calendar. For example, "0"
   * yields 1970-01-01T00:00Z. A non-numeric value becomes an ActionException wrapping the
   * NumberFormatException.
   */
  private Calendar getBuildTimestamp()
  {
    String buildTimestampStr = buildProperties.get( BuildPropertiesConst.BUILD_TIMESTAMP_MILLIS );

    if ( buildTimestampStr == null )
    {
      throw new ActionException( "Error reading build timestamp." );
    }

    try
    {
      Calendar cal = GregorianCalendar.getInstance( CommonConst.TIME_ZONE_UTC );

      cal.setTimeInMillis( Long.parseLong( buildTimestampStr ) );

      return cal;
    }
    catch ( NumberFormatException e )
    {
      throw new ActionException( "Invalid value of the build timestamp." , e );
    }
  }
}

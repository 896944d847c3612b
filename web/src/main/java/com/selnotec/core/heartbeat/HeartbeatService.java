/*
 * Builds the licence reminders that heartbeats deliver to a logged-in user; control commands are
 * always empty. For a temporary licence it compares the licence expiry date with its threshold
 * setting. Otherwise it compares the software maintenance expiry feature date with its own
 * threshold, but only for the STANDARD and ENTERPRISE editions. Each reminder becomes at most one
 * {id, type, text} message, whose text comes from the MessageSource under a key prefixed with this
 * class's name. The four setters must all be called before getNotificationMessages, which uses the
 * licence manager, the product features, the configuration and the message source.
 */
package com.selnotec.core.heartbeat;

import com.selnotec.common.DateTimeUtils;
import com.selnotec.common.json.JsonDataMap;
import com.selnotec.core.config.IApplicationConfigService;
import com.selnotec.license.v1_0.ILicenseManager;
import com.selnotec.license.v1_0.ILicensedProductFeatures;
import com.selnotec.license.v1_0.domain.License;
import com.selnotec.license.v1_0.domain.LicenseType;
import com.selnotec.license.v1_0.impl.product.selnotec.ProductEdition;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.springframework.context.MessageSource;

/**
 * {@link IHeartbeatService}: reminds logged-in users of a licence or software maintenance that
 * expires within the days of the settings notifications.license.temporary.expiryThresholdInDays and
 * notifications.license.perpetual.swMaintenanceExpiryThresholdInDays, or has expired. No control
 * commands are issued.
 */
public class HeartbeatService
  implements IHeartbeatService
{
  /**
   * Message keys have the form "<fully qualified class name>.<id>Text" or "<id>PassedText".
   */
  private static final String MSG_PREFIX = HeartbeatService.class.getName () + ".";

  private IApplicationConfigService applicationConfigService;
  private ILicenseManager<License> licenseManager;
  private ILicensedProductFeatures licensedProductFeatures;
  private MessageSource messageSource;

  public void setApplicationConfigService ( IApplicationConfigService applicationConfigService )
  {
    this.applicationConfigService = applicationConfigService;
  }

  public void setLicenseManager ( ILicenseManager<License> licenseManager )
  {
    this.licenseManager = licenseManager;
  }

  public void setLicensedProductFeatures ( ILicensedProductFeatures licensedProductFeatures )
  {
    this.licensedProductFeatures = licensedProductFeatures;
  }

  public void setMessageSource ( MessageSource messageSource )
  {
    this.messageSource = messageSource;
  }

  @Override
  public List<JsonDataMap> getNotificationMessages ( Long userId, Locale locale )
  {
    List<JsonDataMap> messages = new ArrayList<> ();
    // With no logged-in user the licence is not read and the list stays empty.
    if ( userId == null )
    {
      return messages;
    }

    License license = licenseManager.getLicense ();
    // Any licence type other than TEMPORARY takes the maintenance branch.
    if ( license.getType () == LicenseType.TEMPORARY )
    {
      addExpiryMessage ( messages, "licenseExpiry", license.getExpiryDate (),
                         "notifications.license.temporary.expiryThresholdInDays", locale );
    }
    else
    {
      // Editions other than STANDARD and ENTERPRISE get no maintenance reminder.
      ProductEdition edition = ProductEdition.fromValue ( licensedProductFeatures.getProductEdition () );
      if ( edition == ProductEdition.STANDARD || edition == ProductEdition.ENTERPRISE )
      {
        addExpiryMessage ( messages, "swMaintenanceExpiry",
                           licensedProductFeatures.getFeatureValueDate ( "General", "SoftwareMaintenanceExpiry" ),
                           "notifications.license.perpetual.swMaintenanceExpiryThresholdInDays", locale );
      }
    }
    return messages;
  }

  @Override
  public List<JsonDataMap> getControlCommands ( Long userId, Locale locale )
  {
    // The shared immutable empty list is returned, so callers must not add to it.
    return Collections.emptyList ();
  }

  /**
   * Adds the message {id}Text (days left as argument) when the date is within the threshold, or
   * {id}PassedText (days since) when it has passed.
   */
  private void addExpiryMessage ( List<JsonDataMap> messages, String id, Calendar expiryDate, String thresholdKey,
                                  Locale locale )
  {
    // Truncating to midnight makes the day count run from the start of today, whatever the time of
    // the call.
    Calendar today = Calendar.getInstance ();
    today.set ( Calendar.HOUR_OF_DAY, 0 );
    today.set ( Calendar.MINUTE, 0 );
    today.set ( Calendar.SECOND, 0 );
    today.set ( Calendar.MILLISECOND, 0 );

    long diffDays = DateTimeUtils.diffDays ( today, expiryDate );
    // Any difference at or below the threshold produces a message, including every negative
    // (already passed) difference. With a threshold of 30, a difference of 10 gives a WARNING
    // using the Text key with argument 10. A difference of -3 gives an ERROR using the PassedText
    // key with argument 3. A difference of 0 still counts as not passed.
    if ( diffDays <= applicationConfigService.getInteger ( thresholdKey ) )
    {
      JsonDataMap message = new JsonDataMap ();
      message.put ( "id", id );
      message.put ( "type", diffDays < 0 ? "ERROR" : "WARNING" );
      // Math.abs keeps the day count positive in the "passed" text.
      message.put ( "text", messageSource.getMessage ( MSG_PREFIX + id + ( diffDays < 0 ? "PassedText" : "Text" ),
                                                       new Object[] { Math.abs ( diffDays ) }, locale ) );
      messages.add ( message );
    }
  }
}

/*
 * Builds the JSON status reply for the Stripes "heartbeat" event, and the class annotations mark
 * it as not requiring authentication. onHeartbeat fills one root map with nested maps for product,
 * license, system and user data, then adds notification messages and control commands from the
 * heartbeat service, keyed by the current user's id or by null. The license part branches on
 * license type. Temporary licenses get expiry fields, while other licenses get software
 * maintenance fields only for the standard and enterprise editions. Each day count is measured
 * from today's midnight, and one of the two private helpers picks a localized message key from the
 * count's sign.
 */
package com.selnotec.web.extjs;

import com.selnotec.common.DateTimeUtils;
import com.selnotec.common.i18n.I18n;
import com.selnotec.common.json.JsonDataMap;
import com.selnotec.core.config.IApplicationConfigService;
import com.selnotec.core.heartbeat.IHeartbeatService;
import com.selnotec.core.security.ISecurityService;
import com.selnotec.domain.DomainUtils;
import com.selnotec.domain.model.security.UserProfile;
import com.selnotec.domain.security.RequiresAuthentication;
import com.selnotec.license.v1_0.ILicenseManager;
import com.selnotec.license.v1_0.ILicensedProductFeatures;
import com.selnotec.license.v1_0.domain.License;
import com.selnotec.license.v1_0.domain.LicenseType;
import com.selnotec.license.v1_0.impl.product.selnotec.ProductEdition;
import com.selnotec.web.SelnoTecExtJsAjaxActionBase;
import com.selnotec.web.stripes.interceptor.session.TouchUserSession;

import java.util.Calendar;
import java.util.Locale;

import net.sourceforge.stripes.action.HandlesEvent;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.UrlBinding;
import net.sourceforge.stripes.integration.spring.SpringBean;
import net.sourceforge.stripes.validation.Validate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Heartbeat action returning essential status information.
 * In particular:
 * <ul>
 *     <li>user/session status</li>
 *     <li>product, system and license info</li>
 *     <li>notification messages and control commands provided by the heartbeat service</li>
 * </ul>
 *
 */
@TouchUserSession(value = false)
@RequiresAuthentication(value = false)
@UrlBinding(value = "/Heartbeat.action")
public class HeartbeatAction
        extends SelnoTecExtJsAjaxActionBase
{
    private static final Logger log = LoggerFactory.getLogger( HeartbeatAction.class );

    /**
     * Read only by getSwMaintenanceExpiryText, for the day threshold that decides whether the
     * serial number goes into the maintenance message.
     */
    @SpringBean("applicationConfigService")
    private IApplicationConfigService applicationConfigService;

    /**
     * Stripes requires this only when the "features" event is requested, so heartbeat requests
     * pass validation without it.
     */
    @Validate(required = true, on = "features")
    private String featureSetId;

    /**
     * SelnoTec internal heartbeat service.
     */
    @SpringBean("heartbeatService")
    private IHeartbeatService heartbeatService;

    /**
     * SelnoTec license manager.
     */
    @SpringBean("licenseManager")
    private ILicenseManager<License> licenseManager;

    /**
     * SelnoTec internal security service injected by Spring.
     */
    @SpringBean("securityService")
    private ISecurityService securityService;

    /**
     * Default ctor.
     */
    public HeartbeatAction()
    {
    }

    /**
     * Returns the identifier of the feature set.
     *
     * @return identifier of the feature set.
     */
    public String getFeatureSetId()
    {
        return featureSetId;
    }

    /**
     * Sets the identifier of the feature set.
     *
     * @param featureSetId identifier of the feature set.
     */
    public void setFeatureSetId( String featureSetId )
    {
        this.featureSetId = featureSetId;
    }

    /**
     * Handles the action associated with the <code>heartbeat</code> event.
     * <p/>
     * Returns basic application status info along with notification messages and control commands
     * obtained from the heartbeat service for the current user.
     *
     * @return heartbeat JSON response
     */
    @HandlesEvent("heartbeat")
    public Resolution onHeartbeat()
    {
        Locale locale = getLocale();

        JsonDataMap jsRoot = new JsonDataMap();
        // Set before any other work, so every reply this method builds carries true here.
        jsRoot.put( "success", Boolean.TRUE );

        // session token
        String sessionToken = getSession().getId();
        jsRoot.put( "sessionToken", sessionToken );

        // product info
        JsonDataMap jsProductInfo = new JsonDataMap();
        jsRoot.put( "product", jsProductInfo );

        // Supplies the product fields below and, for non-temporary licenses, the edition and
        // maintenance date that choose the warning branch.
        ILicensedProductFeatures licensedProductFeatures = getLicensedProductFeatures();

        jsProductInfo.put( "name", licensedProductFeatures.getProductName() );
        jsProductInfo.put( "edition", licensedProductFeatures.getProductEdition() );
        jsProductInfo.put( "version", licensedProductFeatures.getProductVersion() );

        // license info
        JsonDataMap jsLicenseInfo = new JsonDataMap();
        jsRoot.put( "license", jsLicenseInfo );

        License license = licenseManager.getLicense();

        jsLicenseInfo.put( "serialNumber", license.getSerialNumber() );
        jsLicenseInfo.put( "issueDate", license.getIssueDate() );
        jsLicenseInfo.put( "type", license.getType() );
        jsLicenseInfo.put( "licensee", license.getLicensee() );

        // Together with the next three lines, clears the time of day, so day differences start
        // from today's midnight in the default time zone rather than from the current hour.
        Calendar now = Calendar.getInstance();
        now.set( Calendar.HOUR_OF_DAY, 0 );
        now.set( Calendar.MINUTE, 0 );
        now.set( Calendar.SECOND, 0 );
        now.set( Calendar.MILLISECOND, 0 );

        if ( license.getType() == LicenseType.TEMPORARY )
        {
            // license expiry warning
            Calendar expiresAt = license.getExpiryDate();
            // The expiry date is read and formatted directly, so a temporary license must carry a
            // non-null expiry date.
            jsLicenseInfo.put( "expiryDate", expiresAt );

            String expiryDateFormatted = getI18n().formatDate( expiresAt.getTime(), I18n.DateTimeStyle.LONG );
            jsLicenseInfo.put( "expiryDateFormatted", expiryDateFormatted );

            // The sign drives the rest: positive means days left, zero means today, negative means
            // days past, as getLicenseExpiryText interprets it.
            long diffDays = DateTimeUtils.diffDays( now, expiresAt );
            jsLicenseInfo.put( "expiresInDays", diffDays );
            // The plain day-count text is added only for future dates, so clients get no
            // "expiresInDaysText" on the expiry day or after it.
            if ( diffDays > 0 )
            {
                jsLicenseInfo.put( "expiresInDaysText", getLocalizedMessage( "daysText", diffDays ) );
            }

            jsLicenseInfo.put( "expiryText", getLicenseExpiryText( expiryDateFormatted, diffDays ) );
        }
        else
        {
            // software maintenance expiry warning

            ProductEdition edition = ProductEdition.fromValue( licensedProductFeatures.getProductEdition() );
            if ( !ProductEdition.LITE.equals( edition ) )
            {
                // Any edition other than standard or enterprise falls through here and produces no
                // maintenance fields.
                if ( ProductEdition.STANDARD.equals( edition ) || ProductEdition.ENTERPRISE.equals( edition ) )
                {
                    // getTime is called on this value right after, so these editions must define
                    // this feature date.
                    Calendar swMaintenanceExpiryDate = licensedProductFeatures.getFeatureValueDate( "General", "SoftwareMaintenanceExpiry" );
                    jsLicenseInfo.put( "swMaintenanceExpiryDate", swMaintenanceExpiryDate );

                    String swMaintenanceExpiryDateFormatted = getI18n().formatDate( swMaintenanceExpiryDate.getTime(), I18n.DateTimeStyle.LONG );
                    jsLicenseInfo.put( "swMaintenanceExpiryDateFormatted", swMaintenanceExpiryDateFormatted );

                    long diffDays = DateTimeUtils.diffDays( now, swMaintenanceExpiryDate );
                    jsLicenseInfo.put( "swMaintenanceExpiresInDays", diffDays );
                    if ( diffDays > 0 )
                    {
                        jsLicenseInfo.put( "swMaintenanceExpiresInDaysText", getLocalizedMessage( "daysText", diffDays ) );
                    }

                    // The serial number is passed so the chosen message can include it, for
                    // example in the link variant near expiry.
                    jsLicenseInfo.put( "swMaintenanceExpiryText", getSwMaintenanceExpiryText( swMaintenanceExpiryDateFormatted, diffDays, license.getSerialNumber() ) );
                }
            }
        }

        // system info
        JsonDataMap jsSystemInfo = new JsonDataMap();
        jsRoot.put( "system", jsSystemInfo );
        // The request locale is used to present the time zone data, while the system locale is
        // sent as is.
        jsSystemInfo.put( "timeZone", DomainUtils.getSystemTimeZone( locale ) );
        jsSystemInfo.put( "locale", DomainUtils.getSystemLocale() );
        jsSystemInfo.put( "availableTimeZones", DomainUtils.getSystemAvailableTimeZones( locale ) );

        // user info
        JsonDataMap jsUserInfo = new JsonDataMap();
        jsRoot.put( "user", jsUserInfo );

        UserProfile userProfile = getCurrentUserProfile();
        // The profile is sent only when authenticated, but a non-null profile still supplies the
        // user id for the messages and commands requested below.
        boolean authenticated = isCurrentUserAuthenticated();

        jsUserInfo.put( "authenticated", authenticated );

        if ( authenticated )
        {
            jsUserInfo.put( "userProfile", userProfile );
        }

        // notification messages
        jsRoot.put( "notificationMessages", heartbeatService.getNotificationMessages( userProfile == null ? null : userProfile.getUserId(), locale ) );

        // control commands
        jsRoot.put( "controlCommands", heartbeatService.getControlCommands( userProfile == null ? null : userProfile.getUserId(), locale ) );

        // The whole nested map is sent as the response body, so its key names are what the client
        // reads.
        return createJsonResolution( jsRoot );
    }

    /**
     * Example: diffDays -3 selects "licenseExpiredDaysAgoText" with 3 days, 5 selects
     * "licenseExpiresInDaysText", and 0 selects "licenseExpiredTodayText".
     */
    private String getLicenseExpiryText( String expiryDateFormatted, long diffDays )
    {
        if ( diffDays == 0 )
        {
            return getLocalizedMessage( "licenseExpiredTodayText", expiryDateFormatted, diffDays );
        }
        else if ( diffDays > 0 )
        {
            return getLocalizedMessage( "licenseExpiresInDaysText", expiryDateFormatted, diffDays );
        }
        else if ( diffDays < 0 )
        {
            // Negated so the message shows a positive count of days since expiry.
            return getLocalizedMessage( "licenseExpiredDaysAgoText", expiryDateFormatted, -diffDays );
        }

        return null;
    }

    /**
     * Like getLicenseExpiryText, except future dates within the configured threshold also pass the
     * serial number, for example for a renewal link.
     */
    private String getSwMaintenanceExpiryText( String expiryDateFormatted, long diffDays, String serialNumber )
    {
        if ( diffDays == 0 )
        {
            return getLocalizedMessage( "swMaintenanceExpiredTodayText", expiryDateFormatted, diffDays, serialNumber );
        }
        else if ( diffDays > 0 )
        {
            // The setting must be present, because comparing it with diffDays unboxes it. With a
            // threshold of 30, 45 days gives the plain text and 10 days gives the link text.
            Integer alertThresholdInDays = applicationConfigService.getInteger( "notifications.license.perpetual.swMaintenanceExpiryThresholdInDays" );
            // A count exactly equal to the threshold takes the link branch, since only larger
            // counts get the plain message.
            if ( diffDays > alertThresholdInDays )
            {
                return getLocalizedMessage( "swMaintenanceExpiresInDaysText", expiryDateFormatted, diffDays );
            }
            else
            {
                return getLocalizedMessage( "swMaintenanceExpiresInDaysWithLinkText", expiryDateFormatted, diffDays, serialNumber );
            }
        }
        else if ( diffDays < 0 )
        {
            // Negated for the same reason as the license helper, and the serial number is added to
            // every expired-maintenance message.
            return getLocalizedMessage( "swMaintenanceExpiredDaysAgoText", expiryDateFormatted, -diffDays, serialNumber );
        }

        return null;
    }

}

/*
 * Serves authenticated Ajax requests from an ExtJS client with JSON describing the licensed
 * product and its license. Each event handler builds a JsonDataMap with a "success" flag and
 * returns it through createJsonResolution. The two tree handlers shape their data as ExtJsTreeNode
 * lists under "children". Feature data comes from getLicensedProductFeatures(), while license
 * details such as serial number, dates, type, licensee and issuer come from the injected license
 * manager. Feature values become display text through formatFeatureValue, which maps maximum
 * numeric values to a localized "unlimited" label.
 */
package com.selnotec.web.extjs.license.v1_0;

import com.selnotec.common.DateTimeUtils;
import com.selnotec.common.i18n.I18n;
import com.selnotec.common.json.JsonDataMap;
import com.selnotec.common.web.extjs.ExtJsTreeNode;
import com.selnotec.domain.security.RequiresAuthentication;
import com.selnotec.license.v1_0.ILicenseManager;
import com.selnotec.license.v1_0.ILicensedProductFeatures;
import com.selnotec.license.v1_0.domain.FeatureType;
import com.selnotec.license.v1_0.domain.License;
import com.selnotec.license.v1_0.domain.LicenseType;
import com.selnotec.web.SelnoTecExtJsAjaxActionBase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import net.sourceforge.stripes.action.HandlesEvent;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.UrlBinding;
import net.sourceforge.stripes.integration.spring.SpringBean;
import net.sourceforge.stripes.validation.Validate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiresAuthentication
@UrlBinding("/license/v1_0/License.action")
public class LicenseAction	extends SelnoTecExtJsAjaxActionBase {

	private static final Logger log = LoggerFactory
			.getLogger(LicenseAction.class);

	/**
	 * Required only for the "features" event. Stripes binds it from the request through the
	 * setter, and the other events do not read it.
	 */
	@Validate(required = true, on = "features")
	private String featureSetId;

	/**
	 * Injected by the Stripes Spring integration from the bean named licenseManager. The
	 * generalInfoTree and info events read the current License from it.
	 */
	@SpringBean("licenseManager")
	private ILicenseManager<License> licenseManager;


	public String getFeatureSetId() {
		return featureSetId;
	}
	
	public void setFeatureSetId(String featureSetId) {
		this.featureSetId = featureSetId;
	}
	// ~ Public
	// methods-----------------------------------------------------------------------------------

	/**
	 * Handles the Features event.
	 * 
	 * @return a resolution representing this action.
	 */
	@HandlesEvent("features")
	public Resolution onFeatures() {
		// The response holds success true and, under "features", the map of feature ids to values
		// for the requested set.
		JsonDataMap jsRoot = new JsonDataMap();
		jsRoot.put("success", Boolean.TRUE);
		jsRoot.put("features",
				getLicensedProductFeatures().getFeatures(featureSetId));

		return createJsonResolution(jsRoot);
	}

	@HandlesEvent("featuresInfoTree")
	public Resolution onFeaturesInfoTree() {
		JsonDataMap jsRoot = new JsonDataMap();
		ILicensedProductFeatures licensedProductFeatures = getLicensedProductFeatures();

		List<ExtJsTreeNode> featureSetNodes = new ArrayList<ExtJsTreeNode>();

		// Builds one expanded node per feature set id, with a child per feature. For example, a
		// set "core" with features a=true and b=false yields two children, and the second gets the
		// disabled icon.
		for (String featureSetId : licensedProductFeatures
				.getFeatureSetIds()) {
			ExtJsTreeNode featureSetNode = new ExtJsTreeNode().withName(
					featureSetId).withExpanded(true);

			featureSetNodes.add(featureSetNode);

			Map<String, ?> features =
					licensedProductFeatures.getFeatures(featureSetId);

			// get the feature info
			for (Map.Entry<String, ?> feature : features.entrySet()) {
				FeatureType featureType = licensedProductFeatures.getFeatureType(
						featureSetId, feature.getKey());

				// The label comes from the message key featureSetId + '#' + feature key, for
				// example "core#users". The value text comes from formatFeatureValue.
				ExtJsTreeNode featureNode = new ExtJsTreeNode().withName(
						getLocalizedMessage(
						featureSetId + '#' + feature.getKey())).withValue(
						formatFeatureValue(featureType, feature.getValue()))
						.withIconCls("featureEnabled");

				// Every feature node starts with featureEnabled. Only a Boolean false value calls
				// withIconCls again with featureDisabled, so numbers, dates and other values keep
				// the enabled icon.
				if (feature.getValue() instanceof Boolean && !((Boolean) feature.getValue())) {
					// disabled flag
					featureNode.withIconCls("featureDisabled");
				}

				featureSetNode.withChild(featureNode);
			}
		}

		jsRoot.put("success", Boolean.TRUE);
		jsRoot.put("children", featureSetNodes);

		return createJsonResolution(jsRoot);
	}

	@HandlesEvent("generalInfoTree")
	public Resolution onGeneralInfoTree() {
		JsonDataMap jsRoot = new JsonDataMap();
		// Below, the serial number, issue date, type, licensee and issuer are read without null
		// checks; only the expiry date is checked.
		License license = licenseManager.getLicense();
		I18n i18n = getI18n();

		List<ExtJsTreeNode> generalInfoNodes =	new ArrayList<ExtJsTreeNode>();
		generalInfoNodes.add(new ExtJsTreeNode().withName(
				getLocalizedMessage("productName")).withValue(getLicensedProductFeatures().getProductName())
				.withIconCls("general"));
		generalInfoNodes.add(new ExtJsTreeNode().withName(
				getLocalizedMessage("productVersion")).withValue(getLicensedProductFeatures().getProductVersion().toString())
				.withIconCls("general"));
		generalInfoNodes.add(new ExtJsTreeNode().withName(
				getLocalizedMessage("serialNumber")).withValue(license.getSerialNumber().toString())
				.withIconCls("general"));
		generalInfoNodes.add(new ExtJsTreeNode().withName(
				getLocalizedMessage("issueDate")).withValue(i18n.formatDate(license.getIssueDate().getTime(), I18n.DateTimeStyle.LONG))
				.withIconCls("general"));
		generalInfoNodes.add(new ExtJsTreeNode().withName(
				getLocalizedMessage("type")).withValue(getLocalizedMessage(license.getType().toString()))
				.withIconCls("general"));
		// An expiry row is added only when the license has an expiry date; otherwise the row is
		// left out.
		if (license.getExpiryDate() != null) {
			generalInfoNodes.add(new ExtJsTreeNode().withName(
					getLocalizedMessage("expiryDate")).withValue(i18n.formatDate(license.getExpiryDate().getTime(), I18n.DateTimeStyle.LONG))
					.withIconCls("general"));
		}

		// Licensee and issuer each become an expanded parent node with name, email and web
		// children. The child labels reuse the same message keys for both.
		generalInfoNodes.add(new ExtJsTreeNode().withName(
				getLocalizedMessage("licensee")).withExpanded(true).withChild(
						new ExtJsTreeNode().withName(
								getLocalizedMessage("name")).withValue(
										license.getLicensee().getName()).withIconCls("general")).withChild(
												new ExtJsTreeNode().withName(
														getLocalizedMessage("email")).withValue(
																license.getLicensee().getEmail()).withIconCls("general")).withChild(
																		new ExtJsTreeNode().withName(
																				getLocalizedMessage("web")).withValue(
																						license.getLicensee().getWeb()).withIconCls("general")));
		generalInfoNodes.add(new ExtJsTreeNode().withName(
				getLocalizedMessage("issuer")).withExpanded(true).withChild(
						new ExtJsTreeNode().withName(
								getLocalizedMessage("name")).withValue(
										license.getIssuer().getName()).withIconCls("general")).withChild(
												new ExtJsTreeNode().withName(
														getLocalizedMessage("email")).withValue(
																license.getIssuer().getEmail()).withIconCls("general")).withChild(
																		new ExtJsTreeNode().withName(
																				getLocalizedMessage("web")).withValue(
																						license.getIssuer().getWeb()).withIconCls("general")));
		jsRoot.put("success", Boolean.TRUE);
		jsRoot.put("children", generalInfoNodes );

		return createJsonResolution(jsRoot);
	}


	/**
	 * Handles the Info event.
	 * 
	 * @return a resolution representing this action.
	 */
	@HandlesEvent("info")
	public Resolution onInfo() {
		JsonDataMap jsRoot = new JsonDataMap();
		ILicensedProductFeatures licensedProductFeatures = getLicensedProductFeatures();

		jsRoot.put("success", Boolean.TRUE);

		jsRoot.put("productName", licensedProductFeatures.getProductName());
		// productVersion is stored as an object and left to the JSON serializer, whereas
		// generalInfoTree shows its toString() text.
		jsRoot.put("productVersion",
				licensedProductFeatures.getProductVersion());
		License license = licenseManager.getLicense();
		jsRoot.put("license", license);

		// Only temporary licenses get the days-until-expiry fields. Their expiry date is passed to
		// diffDays without a null check.
		if (license.getType() == LicenseType.TEMPORARY) {
			Calendar expiresAt = license.getExpiryDate();
			Calendar now = Calendar.getInstance();
			// Clearing hour, minute, second and millisecond sets now to the start of today, so the
			// time of the request does not shift the day count.
			now.set(Calendar.HOUR_OF_DAY, 0);
			now.set(Calendar.MINUTE, 0);
			now.set(Calendar.SECOND, 0);
			now.set(Calendar.MILLISECOND, 0);
			long diffDays = DateTimeUtils.diffDays(now, expiresAt);

			jsRoot.put("licenseExpiresInDays", diffDays);
			// The day count is passed as the argument of the licenseExpiresInDaysText message.
			jsRoot.put("licenseExpiresInDaysText", getLocalizedMessage(
					"licenseExpiresInDaysText", diffDays));
		}
		return createJsonResolution(jsRoot);
	}

	// ~ Private
	// methods----------------------------------------------------------------------------------

	/**
	 * Formats feature value for display.
	 * 
	 * @param featureType
	 *            the feature type of the feature the value is being formatted
	 *            for.
	 * @param value
	 *            the feature value.
	 * 
	 * @return a string representing the formatted value.
	 */
	private String formatFeatureValue(FeatureType featureType, Object value) {
		// A number equal to its own type's MAX_VALUE is shown as unlimited. For example, Integer
		// 2147483647 gives the localized "unlimited" text, while Integer 100 or any Float falls
		// through to toString().
		if (value instanceof Number) {
			if (((value instanceof Double) && value.equals(Double.MAX_VALUE))
					|| ((value instanceof Long) && value.equals(Long.MAX_VALUE))
					|| ((value instanceof Integer) && value
							.equals(Integer.MAX_VALUE))
					|| ((value instanceof Short) && value
							.equals(Short.MAX_VALUE))
					|| ((value instanceof Byte) && value
							.equals(Byte.MAX_VALUE))) {
				return getLocalizedMessage("unlimited");
			}
		} else if (value instanceof Boolean) {
			// Booleans are localized through the message keys "true" and "false".
			return getLocalizedMessage(value.toString());
		} else if (value instanceof Calendar) {
			// Calendar values use the long date format in the locale returned by getLocale().
			return DateTimeUtils.formatDateLong(((Calendar) value).getTime(),
					getLocale());
		}

		// default to toString()
		return value.toString();
	}

}

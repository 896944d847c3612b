/*
 * Prepares the Spring web context for tests before it refreshes: it activates the edition and
 * database profiles named in servlet init parameters and puts a licence built in code in place of
 * the licence manager. initialize reads the init parameters, applies defaults and builds the
 * License through createLicense. It then registers a bean factory post-processor that runs during
 * refresh, after the XML bean definitions are loaded but before singletons are created. That
 * post-processor swaps the licenseManager definition for a singleton answering the licence, so
 * beans that inject licenseManager receive that singleton.
 */
package com.selnotec.web;

import com.selnotec.license.v1_0.ILicenseManager;
import com.selnotec.license.v1_0.domain.Feature;
import com.selnotec.license.v1_0.domain.FeatureSet;
import com.selnotec.license.v1_0.domain.FeatureType;
import com.selnotec.license.v1_0.domain.License;
import com.selnotec.license.v1_0.domain.LicenseType;
import com.selnotec.license.v1_0.domain.Party;
import com.selnotec.license.v1_0.domain.Product;
import com.selnotec.license.v1_0.domain.Products;
import com.selnotec.license.v1_0.impl.product.selnotec.ProductEdition;

import java.util.Calendar;

import javax.servlet.ServletContext;

import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * Test stand-in of the Spring profiles activator (see {@link TestServer}): activates the edition and
 * database profiles given as init parameters and replaces the licence manager with one that answers
 * a licence built here, so that no licence key is read.
 */
public class TestContextInitializer
  implements ApplicationContextInitializer<XmlWebApplicationContext>
{
  public static final String INIT_PARAM_EDITION = "test.edition";
  public static final String INIT_PARAM_DB_PROFILE = "test.dbProfile";
  /**
   * Days until the test licence expires (negative: expired); 30 if not set.
   */
  public static final String INIT_PARAM_LICENSE_EXPIRY_DAYS = "test.licenseExpiryDays";
  /**
   * The licence type, TEMPORARY if not set; a PERPETUAL licence does not expire, its software
   * maintenance does.
   */
  public static final String INIT_PARAM_LICENSE_TYPE = "test.licenseType";
  /**
   * The General features OEM and Customization that the licence turns on, comma-separated.
   */
  public static final String INIT_PARAM_GENERAL_FEATURES = "test.generalFeatures";

  @Override
  public void initialize ( XmlWebApplicationContext applicationContext )
  {
    String edition = applicationContext.getServletContext ().getInitParameter ( INIT_PARAM_EDITION );
    String dbProfile = applicationContext.getServletContext ().getInitParameter ( INIT_PARAM_DB_PROFILE );
    // Both values come from init parameters, and TestServer always sets both of them.
    applicationContext.getEnvironment ().setActiveProfiles ( edition, dbProfile );

    ServletContext servletContext = applicationContext.getServletContext ();
    String expiryDays = servletContext.getInitParameter ( INIT_PARAM_LICENSE_EXPIRY_DAYS );
    String type = servletContext.getInitParameter ( INIT_PARAM_LICENSE_TYPE );
    String generalFeatures = servletContext.getInitParameter ( INIT_PARAM_GENERAL_FEATURES );
    // Defaults are 30 days, TEMPORARY and no general features. The edition must name a
    // ProductEdition constant, and a set expiry must be an integer, or valueOf and parseInt throw
    // and startup fails.
    final License license = createLicense ( ProductEdition.valueOf ( edition ),
                                            expiryDays == null ? 30 : Integer.parseInt ( expiryDays ),
                                            type == null ? LicenseType.TEMPORARY : LicenseType.valueOf ( type ),
                                            generalFeatures == null ? "" : generalFeatures );
    // The post-processor must run at refresh, once the XML definitions exist; a definition removed
    // before they were loaded would simply come back.
    applicationContext.addBeanFactoryPostProcessor ( new BeanFactoryPostProcessor ()
    {
      @Override
      public void postProcessBeanFactory ( ConfigurableListableBeanFactory beanFactory )
      {
        ( (BeanDefinitionRegistry) beanFactory ).removeBeanDefinition ( "licenseManager" );
        // Removing the definition first is needed because registering a singleton under a name
        // that still has a definition would clash. Removal requires that the XML really defines
        // licenseManager, otherwise Spring throws NoSuchBeanDefinitionException.
        beanFactory.registerSingleton ( "licenseManager", new ILicenseManager<License> ()
        {
          @Override
          public License getLicense ()
          {
            // Every caller gets the same License instance, built once when the context is
            // initialised.
            return license;
          }
        } );
      }
    } );
  }

  /**
   * Builds one licence holding a single SelnoTec product with a General feature set of three
   * features: maintenance expiry, OEM and Customization.
   */
  private static License createLicense ( ProductEdition edition, int expiryDays, LicenseType type,
                                         String generalFeatures )
  {
    Calendar expiryDate = Calendar.getInstance ();
    // Calendar.add rolls over months and years. For example, -1 gives yesterday's date, an already
    // expired licence, and 30 gives a date a month ahead.
    expiryDate.add ( Calendar.DAY_OF_YEAR, expiryDays );

    Product product = new Product ();
    product.setId ( "SelnoTec" );
    product.setEdition ( edition.getValue () );
    // %tF renders the date as yyyy-MM-dd. OEM and Customization are substring tests on the raw
    // parameter, not a split on commas, so "OEM,Customization" turns both on and "" turns both
    // off.
    product.getFeatureSet ().add ( new FeatureSet ().withId ( "General" ).withFeature (
      new Feature ().withId ( "SoftwareMaintenanceExpiry" ).withType ( FeatureType.DATE )
                    .withValue ( String.format ( "%tF", expiryDate ) ),
      new Feature ().withId ( "OEM" ).withType ( FeatureType.BOOLEAN )
                    .withValue ( String.valueOf ( generalFeatures.contains ( "OEM" ) ) ),
      new Feature ().withId ( "Customization" ).withType ( FeatureType.BOOLEAN )
                    .withValue ( String.valueOf ( generalFeatures.contains ( "Customization" ) ) ) ) );

    Party licensee = new Party ();
    licensee.setName ( "Test Licensee" );
    licensee.setEmail ( "licensee@example.com" );
    Party issuer = new Party ();
    issuer.setName ( "Test Issuer" );

    License license = new License ();
    license.setSerialNumber ( "TEST-0001" );
    license.setType ( type );
    license.setIssueDate ( Calendar.getInstance () );
    // Only a TEMPORARY licence gets an expiry date. Any other type has none, while its
    // SoftwareMaintenanceExpiry feature still carries the computed date.
    license.setExpiryDate ( type == LicenseType.TEMPORARY ? expiryDate : null );
    license.setLicensee ( licensee );
    license.setIssuer ( issuer );
    // The product list lives inside the Products container, so the container has to be set before
    // the product can be added.
    license.setProducts ( new Products () );
    license.getProducts ().getProduct ().add ( product );
    return license;
  }
}

/*
 * Picks the Spring profiles to activate for the XML web application context: one named after the
 * product edition in the license key and one after the configured database profile. initialize
 * gets an application initializer from ApplicationInitializerFactoryBean, passes it to both
 * lookups, and sets their enum names as the environment's only active profiles. A failure to
 * create the initializer is rethrown as a RuntimeException. An unreadable license key, a missing
 * or unknown edition, or a missing or unrecognised db.profile value stops startup with an
 * ApplicationContextException.
 */
package com.selnotec.web.spring;

import com.selnotec.api.web.initializer.IApplicationInitializer;
import com.selnotec.common.CommonUtils;
import com.selnotec.common.io.IOUtils;
import com.selnotec.common.xml.jaxb.JaxbHelper;
import com.selnotec.core.initializer.ApplicationInitializerFactoryBean;
import com.selnotec.core.util.CoreUtils;
import com.selnotec.domain.convert.system.DatabaseProfileConverter;
import com.selnotec.domain.model.system.DatabaseProfile;
import com.selnotec.license.v1_0.domain.License;
import com.selnotec.license.v1_0.domain.ObjectFactory;
import com.selnotec.license.v1_0.domain.Product;
import com.selnotec.license.v1_0.impl.product.selnotec.ProductEdition;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContextException;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * Activates Spring profiles based on the SelnoTec web application edition found in the license key
 * and the configured database profile (the db.profile configuration property).
 */
public class SpringProfilesActivator
    implements ApplicationContextInitializer<XmlWebApplicationContext>
{
  private static final Logger log = LoggerFactory.getLogger(SpringProfilesActivator.class);

  private static final String CONFIG_KEY_DB_PROFILE = "db.profile";
  /**
   * Holds the lower-case names of the supported database profiles; a configured db.profile must
   * match one of them exactly after trimming.
   */
  private static final Set<String> DB_PROFILE_VALUES = new HashSet<>();

  static 
  {
    DB_PROFILE_VALUES.add(DatabaseProfile.DB2.name().toLowerCase(Locale.US));
    DB_PROFILE_VALUES.add(DatabaseProfile.H2.name().toLowerCase(Locale.US));
    DB_PROFILE_VALUES.add(DatabaseProfile.MSSQL.name().toLowerCase(Locale.US));
    DB_PROFILE_VALUES.add(DatabaseProfile.MYSQL.name().toLowerCase(Locale.US));
    DB_PROFILE_VALUES.add(DatabaseProfile.MYSQL_INNODB.name().toLowerCase(Locale.US));
    DB_PROFILE_VALUES.add(DatabaseProfile.ORACLE8.name().toLowerCase(Locale.US));
    DB_PROFILE_VALUES.add(DatabaseProfile.ORACLE9.name().toLowerCase(Locale.US));
    DB_PROFILE_VALUES.add(DatabaseProfile.POSTGRES81.name().toLowerCase(Locale.US));
    DB_PROFILE_VALUES.add(DatabaseProfile.POSTGRES82.name().toLowerCase(Locale.US));
  }
  
  /**
   * The name of the default selnotec-web.properties resource.
   */
  private static final String DEFAULT_SELNOTEC_CFG = "default-selnotec-web.properties";

  @Override
  public void initialize(XmlWebApplicationContext applicationContext)
  {
    IApplicationInitializer applicationInitializer;

    try
    {
      ApplicationInitializerFactoryBean factory = new ApplicationInitializerFactoryBean();
      factory.setApplicationContext(applicationContext);
      applicationInitializer = factory.getObject();
    }
    catch (Exception e)
    {
      // Any failure from the factory is wrapped here, so startup stops before any profile is
      // chosen.
      throw new RuntimeException("Error creating SelnoTec web application initializer.", e);
    }

    ServletContext servletContext = applicationContext.getServletContext();

    ProductEdition productEdition = getProductEdition(applicationInitializer);
    DatabaseProfile databaseProfile = getDatabaseProfile(applicationInitializer, servletContext);

    // The profile names are the enum constant names. For example, an ENTERPRISE edition with
    // db.profile "mysql" activates [ENTERPRISE, MYSQL].
    String[] activeProfiles = {productEdition.name(), databaseProfile.name()};

    log.info("Activating Spring profiles: {}", Arrays.toString(activeProfiles));

    ConfigurableEnvironment env = applicationContext.getEnvironment();

    env.setActiveProfiles(activeProfiles);
  }

  private DatabaseProfile getDatabaseProfile(IApplicationInitializer applicationInitializer,
                                             ServletContext servletContext)
  {
    Properties mergedCfg = new Properties();

    InputStream defaultCfgIns = null;
    try
    {
      // The bundled defaults are loaded first so that the non-default properties put in afterwards
      // override them key by key.
      defaultCfgIns = CommonUtils.getResourceAsStream(DEFAULT_SELNOTEC_CFG);

      Properties defaultCfg = new Properties();
      defaultCfg.load(defaultCfgIns);

      mergedCfg.putAll(defaultCfg);
    }
    catch (IOException e)
    {
      throw new ApplicationContextException("Error reading default SelnoTec web application " +
                                                "configuration: " + DEFAULT_SELNOTEC_CFG, e);
    }
    finally
    {
      // The stream is closed on both the success and the failure path.
      IOUtils.close(defaultCfgIns);
    }

    // Later putAll calls win, so a db.profile set outside the defaults replaces the default value.
    mergedCfg.putAll(applicationInitializer.getNonDefaultConfigProperties());

    String dbProfile = mergedCfg.getProperty(CONFIG_KEY_DB_PROFILE);
    if (dbProfile == null)
    {
      // When no value is set, one-step installation mode falls back to H2; any other deployment
      // mode treats the missing property as an error.
      if (CoreUtils.isOneStepModeActive(servletContext))
      {
        log.info("SelnoTec web application is deployed using one-step installation mode without configured " +
                     "database profile ({}}. Using default database profile: {}",
                 CONFIG_KEY_DB_PROFILE, DatabaseProfile.H2);

        return DatabaseProfile.H2;
      }
      else
      {
        throw new ApplicationContextException("SelnoTec web application configuration property: " +
                                                  CONFIG_KEY_DB_PROFILE + " not defined.");
      }
    }

    // The value is trimmed but not lower-cased before the check, so " mysql_innodb " is accepted
    // while "MySQL" is rejected.
    dbProfile = dbProfile.trim();

    if (DB_PROFILE_VALUES.contains(dbProfile))
    {
      // The accepted lower-case value is upper-cased to the enum constant name before the
      // converter turns it into a DatabaseProfile.
      return DatabaseProfileConverter.INSTANCE.fromString(dbProfile.toUpperCase(Locale.US));
    }
    else
    {
      throw new ApplicationContextException("Unrecognized value of the " + CONFIG_KEY_DB_PROFILE +
                                                " SelnoTec web application configuration property: " + dbProfile);
    }
  }

  private ProductEdition getProductEdition(IApplicationInitializer applicationInitializer)
  {
    Reader reader = null;

    try
    {
      JaxbHelper jaxbHelper = JaxbHelper.newInstance(ObjectFactory.class);

      InputStream ins = applicationInitializer.getLicenseKey();
      // The key is decoded as UTF-8; the reader wraps the stream, so closing the reader in finally
      // also closes the license key stream.
      reader = new InputStreamReader(ins, "UTF-8");

      License license = (License) jaxbHelper.unmarshal(reader);

      // Only the first product with ID "SelnoTec" decides. An unknown edition fails at once
      // instead of checking later products.
      for (Product product : license.getProducts().getProduct())
      {
        // Only the first product whose ID is "SelnoTec" decides the result. An edition value that
        // matches none of the three known values fails at once, and later products are not
        // checked.
        if ("SelnoTec".equals(product.getId()))
        {
          String edition = product.getEdition();

          if (ProductEdition.LITE.getValue().equals(edition))
          {
            return ProductEdition.LITE;
          }
          else if (ProductEdition.STANDARD.getValue().equals(edition))
          {
            return ProductEdition.STANDARD;
          }
          else if (ProductEdition.ENTERPRISE.getValue().equals(edition))
          {
            return ProductEdition.ENTERPRISE;
          }
          else
          {
            throw new ApplicationContextException("Unexpected product edition: " + edition + ". " +
                                                      "Expected one of these editions: " +
                                                      Arrays.deepToString(new String[]{
                                                          ProductEdition.LITE.getValue(),
                                                          ProductEdition.STANDARD.getValue(),
                                                          ProductEdition.ENTERPRISE.getValue()}));
          }
        }
      }

      // Reached only when the license lists no product with the ID "SelnoTec".
      throw new ApplicationContextException("Product with ID: SelnoTec not found in license.");

    }
    catch (JAXBException e)
    {
      throw new ApplicationContextException("Error unmarshalling license key.", e);
    }
    catch (IOException e)
    {
      throw new ApplicationContextException("Error reading license key data.", e);
    }
    finally
    {
      IOUtils.close(reader);
    }
  }
}

package com.selnotec.core.initializer;

import com.selnotec.api.web.initializer.IApplicationInitializer;
import com.selnotec.common.io.IOUtils;
import com.selnotec.web.WorkDir;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * {@link IApplicationInitializer} over the SelnoTec web application work directory.
 */
public class ApplicationInitializer
  implements IApplicationInitializer
{
  /**
   * The licence key file in the work directory.
   */
  public static final String LICENSE_KEY_FILE_NAME = "license.key";

  /**
   * The configuration file in the work directory that overrides default-selnotec-web.properties.
   */
  public static final String CFG_FILE_NAME = "selnotec-web.properties";

  private final WorkDir workDir;

  public ApplicationInitializer ( WorkDir workDir )
  {
    this.workDir = workDir;
  }

  @Override
  public InputStream getLicenseKey ()
    throws IOException
  {
    File licenseKeyFile = new File ( workDir.getRoot (), LICENSE_KEY_FILE_NAME );
    if ( !licenseKeyFile.isFile () )
    {
      throw new IOException ( "SelnoTec licence key file not found: " + licenseKeyFile +
        ". Please put your licence key into this file." );
    }
    return new FileInputStream ( licenseKeyFile );
  }

  @Override
  public Properties getNonDefaultConfigProperties ()
  {
    Properties properties = new Properties ();
    File cfgFile = new File ( workDir.getRoot (), CFG_FILE_NAME );
    if ( cfgFile.isFile () )
    {
      InputStream ins = null;
      try
      {
        ins = new FileInputStream ( cfgFile );
        properties.load ( ins );
      }
      catch ( IOException e )
      {
        throw new IllegalStateException ( "Error reading SelnoTec web application configuration file: " + cfgFile, e );
      }
      finally
      {
        IOUtils.close ( ins );
      }
    }
    // The launcher's onestep.* settings (database password included) are read by the launcher
    // itself and stay out of the configuration served to the browser.
    for ( String key : properties.stringPropertyNames () )
    {
      if ( key.startsWith ( "onestep." ) )
      {
        properties.remove ( key );
      }
    }
    return properties;
  }

  @Override
  public File getCustomizationDir ()
  {
    return new File ( workDir.getRoot (), "customization" );
  }

  @Override
  public File getOemDir ()
  {
    return workDir.getOemDir ();
  }

  @Override
  public File getTempDir ()
  {
    return workDir.getTmpDir ();
  }
}

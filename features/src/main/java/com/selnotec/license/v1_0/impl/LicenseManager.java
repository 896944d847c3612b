package com.selnotec.license.v1_0.impl;

import com.selnotec.api.web.initializer.IApplicationInitializer;
import com.selnotec.common.io.IOUtils;
import com.selnotec.common.xml.jaxb.JaxbHelper;
import com.selnotec.license.v1_0.ILicenseManager;
import com.selnotec.license.v1_0.LicenseException;
import com.selnotec.license.v1_0.domain.License;
import com.selnotec.license.v1_0.domain.ObjectFactory;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the licence key from the application initializer on first use and keeps the parsed licence.
 */
public class LicenseManager implements ILicenseManager<License>
{
  private static final Logger log = LoggerFactory.getLogger( LicenseManager.class );

  private IApplicationInitializer applicationInitializer;

  private License license;

  /**
   * @param applicationInitializer the source of the licence key.
   */
  public void setApplicationInitializer( IApplicationInitializer applicationInitializer )
  {
    this.applicationInitializer = applicationInitializer;
  }

  /**
   * Returns the licence, parsing the key (UTF-8 XML) on the first call.
   *
   * @return the licence.
   * @throws LicenseException if the key cannot be read or parsed.
   */
  @Override
  public synchronized License getLicense()
  {
    if ( license == null )
    {
      Reader reader = null;
      try
      {
        reader = new InputStreamReader( applicationInitializer.getLicenseKey(), "UTF-8" );
        license = (License) JaxbHelper.newInstance( ObjectFactory.class ).unmarshal( reader );
        log.info( "Loaded license with serial number: {}", license.getSerialNumber() );
      }
      catch ( IOException e )
      {
        throw new LicenseException( "Error reading license key data.", e );
      }
      catch ( JAXBException e )
      {
        throw new LicenseException( "Error unmarshalling license key.", e );
      }
      finally
      {
        IOUtils.close( reader );
      }
    }
    return license;
  }
}

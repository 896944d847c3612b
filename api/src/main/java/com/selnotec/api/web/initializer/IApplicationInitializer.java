package com.selnotec.api.web.initializer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Resolves the SelnoTec web application work directory and what it holds: the configuration that
 * overrides the defaults, the licence key, the temporary, OEM and customization directories.
 */
public interface IApplicationInitializer
{
  /**
   * @return the licence key data, never null
   * @throws IOException when the licence key cannot be read
   */
  InputStream getLicenseKey ()
    throws IOException;

  /**
   * @return the configuration properties that override the defaults (empty if none)
   */
  Properties getNonDefaultConfigProperties ();

  /**
   * @return the directory with the customization resources, or null
   */
  File getCustomizationDir ();

  /**
   * @return the directory with the OEM resources, or null
   */
  File getOemDir ();

  /**
   * @return the temporary directory
   */
  File getTempDir ();
}

package com.selnotec.license.v1_0;

/**
 * Gives access to the licence of the running application.
 *
 * @param <L> the licence type.
 */
public interface ILicenseManager<L>
{
  /**
   * Returns the licence.
   *
   * @return the licence.
   * @throws LicenseException if the licence cannot be read.
   */
  L getLicense();
}

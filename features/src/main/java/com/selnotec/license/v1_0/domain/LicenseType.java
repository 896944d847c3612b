package com.selnotec.license.v1_0.domain;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Type of a licence.
 */
@XmlEnum
public enum LicenseType
{
  /** Expires at the licence's expiry date. */
  TEMPORARY,
  /** Never expires; may come with software maintenance up to a date. */
  PERPETUAL
}

package com.selnotec.license.v1_0.domain;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Type of a feature value; tells how the value string of a {@link Feature} is read.
 */
@XmlEnum
public enum FeatureType
{
  /** "true" or "false". */
  BOOLEAN,
  /** A whole number, or "unlimited". */
  INTEGER,
  /** An xs:date or xs:dateTime. */
  DATE,
  /** Plain text. */
  STRING
}

package com.selnotec.api;

/**
 * The SelnoTec version constant.
 */
public interface Version
{
  /**
   * The SelnoTec API version.
   */
  public static final String VERSION = "1.5.0";
}

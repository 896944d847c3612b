package com.selnotec.web;

/**
 * Web-layer constants. The cookie name must match wherever the locale cookie is written or read.
 */
public interface WebConst
{
  /**
   * Cookie name used to store the users locale
   */
  String COOKIE_LOCALE = "locale";
}

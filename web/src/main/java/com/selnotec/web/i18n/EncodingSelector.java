/*
 * Chooses the character encoding for an incoming servlet request by returning UTF-8 for every
 * request, whatever its headers or locale.
 */
package com.selnotec.web.i18n;

import com.selnotec.common.web.stripes.i18n.IRequestEncodingSelector;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("UnusedDeclaration")
public class EncodingSelector implements IRequestEncodingSelector
{
  private static final Logger log = LoggerFactory.getLogger ( EncodingSelector.class );

  @Override
  public String getEncodingForRequest ( HttpServletRequest request, Locale locale )
  {
    // Neither argument is read, so a null request or locale still yields UTF-8.
    return "UTF-8";
  }
}

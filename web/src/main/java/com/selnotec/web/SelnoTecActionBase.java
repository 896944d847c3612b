/*
 * Abstract base for Stripes action beans that gives subclasses Spring-injected licensed product
 * features and product version through final getters, which they can read but not override.
 */
package com.selnotec.web;

import com.selnotec.common.web.stripes.action.ActionBase;
import com.selnotec.domain.model.common.Version;
import com.selnotec.license.v1_0.ILicensedProductFeatures;
import com.selnotec.web.stripes.interceptor.session.TouchUserSession;

import net.sourceforge.stripes.integration.spring.SpringBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SelnoTec specific Stripes action bean base class.
 */
@TouchUserSession
public abstract class SelnoTecActionBase extends ActionBase
{
  private static final Logger log = LoggerFactory.getLogger ( SelnoTecActionBase.class );

  @SpringBean
  private ILicensedProductFeatures licensedProductFeatures;

  @SpringBean
  private Version productVersion;

  protected final ILicensedProductFeatures getLicensedProductFeatures ()
  {
    return licensedProductFeatures;
  }

  protected final Version getProductVersion ()
  {
    return productVersion;
  }
}

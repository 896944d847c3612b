/*
 * Stripes action at /SaveSvg.action that inherits its SVG handling from SvgActionBase and supplies
 * the directory for saved files, taken from the Spring-injected initializer and created on demand.
 */
package com.selnotec.web.extjs;

import com.selnotec.api.web.initializer.IApplicationInitializer;
import com.selnotec.common.web.stripes.action.extjs.SvgActionBase;

import java.io.File;

import net.sourceforge.stripes.action.UrlBinding;
import net.sourceforge.stripes.integration.spring.SpringBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Action that saves a SVG file that the user can subsequently download.
 */
@UrlBinding ( "/SaveSvg.action" )
public class SaveSvgAction
    extends SvgActionBase
{
  private static final Logger log = LoggerFactory.getLogger( SaveSvgAction.class );

  // Filled by Stripes' Spring integration from the bean of this name; getTempDir reads it.
  @SpringBean ( "applicationInitializer" )
  private IApplicationInitializer applicationInitializer;

  protected File getTempDir()
  {
    File tempDir = applicationInitializer.getTempDir();
    // A missing directory is created along with any missing parents before it is returned.
    if ( !tempDir.exists() )
    {
      tempDir.mkdirs();
    }

    return tempDir;
  }
}

/*
 * Servlet filter that looks for the "/customizable" marker in a request path. When the license
 * enables the General/Customization feature and the customization directory exists, it serves a
 * matching file from that directory. In every other case the request passes down the chain to the
 * default resource. Both setters must run before init, because init reads the customization
 * directory from the application initializer.
 */
package com.selnotec.web.customization;

import com.selnotec.api.web.initializer.IApplicationInitializer;
import com.selnotec.common.io.IOUtils;
import com.selnotec.license.v1_0.ILicensedProductFeatures;
import com.selnotec.license.v1_0.LicenseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;

/**
 * Serves customized versions of customizable resources from the customization directory.
 */
public class CustomizationRequestFilter
  implements Filter
{
  private static final Logger log = LoggerFactory.getLogger( CustomizationRequestFilter.class );

  /**
   * Path segment that marks a request as customizable. Only its first occurrence is removed when
   * the override path is built.
   */
  private static final String CUSTOMIZABLE_RESOURCE_INFIX = "/customizable";

  private IApplicationInitializer applicationInitializer;

  /**
   * Resolved once in init. When it is null or missing on disk, customizable requests go to the
   * default resource.
   */
  private File customizationDir;

  private ILicensedProductFeatures licensedProductFeatures;

  private ServletContext servletCtx;

  @Override
  public void destroy()
  {
    // not used
  }

  @Override
  public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain )
    throws IOException, ServletException
  {
    HttpServletRequest req = (HttpServletRequest) request;
    HttpServletResponse res = (HttpServletResponse) response;

    // The context path is stripped, so a request for /app/static/customizable/a.css under context
    // /app gives /static/customizable/a.css.
    String originalResourcePath = req.getRequestURI().substring( req.getContextPath().length() );
    if ( originalResourcePath.contains( CUSTOMIZABLE_RESOURCE_INFIX ) )
    {
      try
      {
        // The license check comes first. If it throws LicenseException, the catch below serves the
        // default resource, just as when the feature is off.
        if ( licensedProductFeatures.getFeatureValueBoolean( "General", "Customization" ) &&
             customizationDir != null && customizationDir.exists() )
        {
          maybeServeCustomizedResource( req, res, chain );
        }
        else
        {
          chain.doFilter( request, response );
        }
      }
      catch ( LicenseException e )
      {
        chain.doFilter( request, response );
      }
    }
    else
    {
      chain.doFilter( req, res );
    }
  }

  @Override
  public void init( FilterConfig filterConfig )
    throws ServletException
  {
    this.servletCtx = filterConfig.getServletContext();
    // Reads the directory through applicationInitializer, so setApplicationInitializer must have
    // been called before the container calls init.
    this.customizationDir = applicationInitializer.getCustomizationDir();
  }

  @Required
  public void setApplicationInitializer( IApplicationInitializer applicationInitializer )
  {
    this.applicationInitializer = applicationInitializer;
  }

  @Required
  public void setLicensedProductFeatures( ILicensedProductFeatures licensedProductFeatures )
  {
    this.licensedProductFeatures = licensedProductFeatures;
  }

  private void maybeServeCustomizedResource( HttpServletRequest req, HttpServletResponse res, FilterChain chain )
    throws IOException, ServletException
  {
    String originalResourcePath = req.getRequestURI().substring( req.getContextPath().length() );

    // Splits the path around the first marker, so /static/customizable/css/site.css becomes
    // /static + /css/site.css, which is /static/css/site.css resolved under customizationDir.
    int i = originalResourcePath.indexOf( CUSTOMIZABLE_RESOURCE_INFIX );
    String customResourcePrefix = originalResourcePath.substring( 0, i );
    String customResourceSuffix = originalResourcePath.substring( i + CUSTOMIZABLE_RESOURCE_INFIX.length() );

    String customResourcePath = customResourcePrefix + customResourceSuffix;
    File customResourceFile = new File( customizationDir, customResourcePath );

    // The canonical check rejects paths that resolve outside customizationDir, such as ones
    // containing "..". Those requests, and missing files or directories, get the default resource.
    if ( customResourceFile.isFile() && isInsideCustomizationDir( customResourceFile ) )
    {
      log.info( "Overriding customizable resource: {} -> {}",
                originalResourcePath, customResourceFile.getAbsolutePath() );

      InputStream ins = new FileInputStream( customResourceFile );
      ServletOutputStream outs = res.getOutputStream();

      // The content length comes from the file's size on disk.
      res.setContentLength( (int) customResourceFile.length() );
      // Picks the MIME type from the file name's extension. The servlet context returns null when
      // it knows no type for that extension.
      res.setContentType( servletCtx.getMimeType( customResourceFile.getAbsolutePath() ) );

      IOUtils.repumpAndClose( ins, outs );
    }
    else
    {
      log.debug( "Serving customizable resource: {} from its default location: {}",
                 originalResourcePath, servletCtx.getRealPath( originalResourcePath ) );

      // Either no file exists at the derived path or it resolves outside the directory, so the
      // request continues to the resource at its original, marked path.
      chain.doFilter( req, res );
    }
  }

  private boolean isInsideCustomizationDir( File file )
    throws IOException
  {
    // Compares canonical forms so that "..", symbolic links and redundant separators are resolved
    // before the prefix test. Path.startsWith matches whole name elements, so a sibling such as
    // "custom2" does not match "custom".
    return file.getCanonicalFile().toPath().startsWith( customizationDir.getCanonicalFile().toPath() );
  }
}

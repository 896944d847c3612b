package com.selnotec.web.oem;

import com.selnotec.api.web.initializer.IApplicationInitializer;
import com.selnotec.common.io.IOUtils;
import com.selnotec.license.v1_0.ILicensedProductFeatures;
import com.selnotec.license.v1_0.LicenseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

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
 * Request filter that serves static OEM resources (files located in the
 * OEM directory) when OEM customizations are enabled.
 */
public class OemRequestFilter
    implements Filter
{
  private static final Logger log = LoggerFactory.getLogger(OemRequestFilter.class);

  private IApplicationInitializer applicationInitializer;
  private ILicensedProductFeatures licensedProductFeatures;
  private File oemDir;

  private ServletContext servletCtx;

  public void destroy()
  {
  }

  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException
  {
    HttpServletRequest req = (HttpServletRequest) request;
    HttpServletResponse res = (HttpServletResponse) response;

    // Path relative to the context root, e.g. context "/app" and URI "/app/css/x.css" give
    // "/css/x.css".
    String originalResourcePath = req.getRequestURI().substring(req.getContextPath().length());

    // Paths already under /oem pass through unchanged, so a path is never given the "/oem" prefix
    // a second time.
    if (originalResourcePath.startsWith("/oem"))
    {
      chain.doFilter(req, res);
    }
    else
    {
      try
      {
        // OEM handling needs both the licensed OEM feature and a configured OEM directory. A
        // LicenseException counts as unlicensed.
        if (licensedProductFeatures.getFeatureValueBoolean("General", "OEM") && oemDir != null)
        {
          doOemFilter(req, res, chain);
        }
        else
        {
          chain.doFilter(request, response);
        }
      }
      catch (LicenseException e)
      {
        // The OEM customization feature is not licensed.
        chain.doFilter(request, response);
      }
    }
  }

  public void init(FilterConfig filterConfig)
      throws ServletException
  {
    servletCtx = filterConfig.getServletContext();
    // The OEM directory is read once here and may be null, which turns OEM handling off for every
    // request.
    oemDir = applicationInitializer.getOemDir();
  }

  @Required
  public void setApplicationInitializer(IApplicationInitializer applicationInitializer)
  {
    this.applicationInitializer = applicationInitializer;
  }

  @Required
  public void setLicensedProductFeatures(ILicensedProductFeatures licensedProductFeatures)
  {
    this.licensedProductFeatures = licensedProductFeatures;
  }

  private void doOemFilter(HttpServletRequest req, HttpServletResponse res, FilterChain chain)
      throws IOException, ServletException
  {
    String originalResourcePath = req.getRequestURI().substring(req.getContextPath().length());

    File oemResourceFile = new File(oemDir, originalResourcePath);
    // A file is served only if its canonical path lies under the OEM directory, so a path such as
    // "/../x" that resolves outside it, or a directory, falls through to the war lookup.
    if (isInOemDir(oemResourceFile) && oemResourceFile.isFile())
    {
      // An OEM version of the resource exists; return response with the OEM resource's contents.
      log.info("OEM override {} -> {}", originalResourcePath, oemResourceFile.getAbsolutePath());

      InputStream ins = new FileInputStream(oemResourceFile);
      ServletOutputStream outs = res.getOutputStream();

      res.setContentLength((int) oemResourceFile.length());
      res.setContentType(servletCtx.getMimeType(oemResourceFile.getAbsolutePath()));
      IOUtils.repumpAndClose(ins, outs);
    }
    else
    {
      // No OEM version of the resource exists; lookup OEM version of the resource in the war file
      // and return response with the OEM resource's contents.
      String oemResourcePath = "/oem" + originalResourcePath;
      // A null URL means the war has no OEM variant, so the request proceeds as if no override
      // existed.
      URL resourceUrl = servletCtx.getResource(oemResourcePath);
      if (resourceUrl == null)
      {
        chain.doFilter(req, res);
      }
      else
      {
        log.info("OEM override {} -> {}", originalResourcePath, resourceUrl);
        servletCtx.getRequestDispatcher(oemResourcePath).forward(req, res);
      }
    }
  }

  private boolean isInOemDir(File file)
      throws IOException
  {
    String basePath = oemDir.getCanonicalPath();
    // Without the trailing separator, base "/opt/oem" would also match a sibling such as
    // "/opt/oem2/x".
    if (!basePath.endsWith(File.separator))
    {
      basePath += File.separator;
    }
    return file.getCanonicalPath().startsWith(basePath);
  }
}

package com.selnotec.web;

import com.selnotec.common.text.StringUtils;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enables access to the SelnoTec work directory.
 *
 * The SelnoTec work directory stores any temporary, runtime and configuration files.
 */
public final class WorkDir
{
  // Constants --------------------------------------------------------------------------------------------------------

  private static final Logger log = LoggerFactory.getLogger ( WorkDir.class );

  /**
   * The name of the servlet context init parameter that specifies the path of the SelnoTec working directory.
   */
  public static final String SERVLET_CTX_INIT_PARAM_WORK_DIR = "selnotec-web.work.dir";

  /**
   * The name of the JVM system property that specifies the path of the SelnoTec working directory.
   */
  public static final String JVM_SYSTEM_PROPERTY_WORK_DIR = "selnotec-web.work.dir";

  // ---------------------------------------------------------------------------------------------------- Private Fields

  private File root;

  // ---------------------------------------------------------------------------------------------------- Constructors

  /**
   * Creates the working directory.
   *
   * The operation will be successful if any of the following conditions is met:
   *
   * <ol>
   * <li><code>selnotec-web.work.dir</code> servlet context init parameter has been set to an existing directory location.</li>
   * <li><code>selnotec-web.work.dir</code> JVM system property has been set to an existing directory location.</li>
   * </ol>
   *
   * @param servletCtx the {@link ServletContext}. Must not be <code>null</code>.
   *
   * @throws java.io.IOException if a working directory cannot be located.
   */
  public WorkDir ( ServletContext servletCtx )
    throws IOException
  {
    // lookup work directory
    // 1. selnotec-web.work.dir servlet context init parameter
    // 2. selnotec-web.work.dir jvm system property

    String workDirJvm = System.getProperty ( JVM_SYSTEM_PROPERTY_WORK_DIR );
    // Both sources are read up front, but the init parameter always takes precedence over the JVM
    // property.
    String workDirCtx = servletCtx.getInitParameter ( SERVLET_CTX_INIT_PARAM_WORK_DIR );

    // validate value of <context-param>
    if ( StringUtils.isNotBlank ( workDirCtx ) )
    {
      File workDir = new File ( workDirCtx );

      // A non-blank init parameter that is not an existing directory throws immediately. There is
      // no fallback to the JVM property in that case.
      if ( workDir.isDirectory () )
      {
        // Stored as absolute so later lookups do not depend on the process working directory at
        // the time of use.
        this.root = workDir.getAbsoluteFile ();

        return;
      }
      else
      {
        throw new IOException ( "SelnoTec work directory: " + workDir +
          " specified in servlet context init parameter does not exist." );
      }
    }

    // validate value of -Dselnotec-web.work.dir jvm system property
    if ( StringUtils.isNotBlank ( workDirJvm ) )
    {
      // The JVM property is consulted only when the init parameter is missing or blank.
      File workDir = new File ( workDirJvm );

      if ( workDir.isDirectory () )
      {
        this.root = workDir.getAbsoluteFile ();

        return;
      }
      else
      {
        throw new IOException ( "SelnoTec work directory: " + workDir +
          " specified in JVM system property does not exist." );
      }
    }

    // Both sources are missing or blank. A constructed WorkDir therefore always has a non-null
    // root.
    throw new IOException ( "SelnoTec work directory not specified in servlet context init parameter (" +
      SERVLET_CTX_INIT_PARAM_WORK_DIR + "), nor in JVM system property (" +
      JVM_SYSTEM_PROPERTY_WORK_DIR + ")." );
  }

  // ----------------------------------------------------------------------------------------------------- Public methods

  /**
   * Returns the root directory of the SelnoTec working directory.
   *
   * @return the root directory of the SelnoTec working directory. The value returned by this method
   * is guaranteed to be a valid <code>File</code> object.
   */
  public File getRoot ()
  {
    return this.root;
  }

  /**
   * Returns the directory containing any temporary files.
   *
   * @return the root directory of the temporary files. The value returned by this method is guaranteed
   * to be a valid <code>File</code> object.
   */
  public File getTmpDir ()
  {
    // Created on first use, and re-created on any later call if it has been removed. mkdir makes
    // only this last level and relies on the root directory still existing.
    File tmpDir = new File ( this.root, "tmp" ).getAbsoluteFile ();

    if ( !tmpDir.exists () )
    {
      tmpDir.mkdir ();
    }

    return tmpDir;
  }

  /**
   * Returns the OEM resources directory.
   *
   * @return the root directory of the OEM resources. The value returned by this method is guaranteed
   * to be a valid <code>File</code> object.
   */
  public File getOemDir ()
  {
    // Same lazy creation as getTmpDir(), under the oem subdirectory of the root.
    File oemDir = new File ( this.root, "oem" ).getAbsoluteFile ();

    if ( !oemDir.exists () )
    {
      oemDir.mkdir ();
    }

    return oemDir;
  }

  // -------------------------------------------------------------------------------------------------- Object methods

  @Override
  public String toString ()
  {
    // root is already absolute, so this is the same path that was resolved in the constructor.
    return this.root.getAbsolutePath ();
  }
}

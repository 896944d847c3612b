/*
 * Builds a description of where the application runs and caches it after the first call. The
 * description covers the local host name and address, the JVM and operating system system
 * properties, the servlet container name and version, and the database product name and version
 * from the JDBC connection metadata. The container must inject the data source and the servlet
 * context before getDeploymentInfo is first called, because that call uses both. The method is
 * synchronized, so concurrent first calls build the description only once. If the database cannot
 * be read, a warning is logged and the cached description has no database part for the life of
 * this object.
 */
package com.selnotec.core.deployment;

import com.selnotec.domain.model.deployment.AppServerInfo;
import com.selnotec.domain.model.deployment.DatabaseInfo;
import com.selnotec.domain.model.deployment.DeploymentInfo;
import com.selnotec.domain.model.deployment.HostInfo;
import com.selnotec.domain.model.deployment.JvmInfo;
import com.selnotec.domain.model.deployment.OsInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.ServletContextAware;

/**
 * {@link IDeploymentInfoService} that reads the host, JVM, servlet container, database and
 * operating system once.
 */
public class DeploymentInfoService
  implements IDeploymentInfoService, ServletContextAware
{
  private static final Logger log = LoggerFactory.getLogger ( DeploymentInfoService.class );

  private DataSource dataSource;
  private ServletContext servletContext;
  private DeploymentInfo deploymentInfo;

  public void setDataSource ( DataSource dataSource )
  {
    this.dataSource = dataSource;
  }

  @Override
  public void setServletContext ( ServletContext servletContext )
  {
    this.servletContext = servletContext;
  }

  @Override
  public synchronized DeploymentInfo getDeploymentInfo ()
  {
    // Built lazily on the first call; every later call returns the same cached instance.
    if ( deploymentInfo == null )
    {
      // The description is built in a local variable and stored only at the end, so an unchecked
      // exception part-way leaves the cache empty and the next call tries again.
      DeploymentInfo info = new DeploymentInfo ();

      HostInfo hostInfo = new HostInfo ();
      try
      {
        InetAddress localHost = InetAddress.getLocalHost ();
        hostInfo.setName ( localHost.getHostName () );
        hostInfo.setAddress ( localHost.getHostAddress () );
      }
      catch ( UnknownHostException e )
      {
        // If the local host cannot be resolved, the address stays unset and only a placeholder
        // name is recorded.
        hostInfo.setName ( "localhost" );
      }
      info.setHostInfo ( hostInfo );

      JvmInfo jvmInfo = new JvmInfo ();
      jvmInfo.setRuntimeVersion ( System.getProperty ( "java.runtime.version" ) );
      jvmInfo.setVmName ( System.getProperty ( "java.vm.name" ) );
      jvmInfo.setVmVendor ( System.getProperty ( "java.vm.vendor" ) );
      info.setJvmInfo ( jvmInfo );

      // e.g. jetty/9.4.57.v20241219
      String serverInfo = servletContext.getServerInfo ();
      // The name is everything before the first slash and the version everything after it, so
      // "A/B" gives name "A" and version "B". Text without a slash becomes the whole name with an
      // empty version.
      int slash = serverInfo.indexOf ( '/' );
      AppServerInfo appServerInfo = new AppServerInfo ();
      appServerInfo.setName ( slash < 0 ? serverInfo : serverInfo.substring ( 0, slash ) );
      appServerInfo.setVersion ( slash < 0 ? "" : serverInfo.substring ( slash + 1 ) );
      info.setAppServerInfo ( appServerInfo );

      // Try-with-resources closes the connection even when reading the metadata fails. A failure
      // of getConnection itself is also a SQLException and ends up in the same catch.
      try ( Connection connection = dataSource.getConnection () )
      {
        DatabaseMetaData metaData = connection.getMetaData ();
        DatabaseInfo databaseInfo = new DatabaseInfo ();
        databaseInfo.setName ( metaData.getDatabaseProductName () );
        databaseInfo.setVersion ( metaData.getDatabaseProductVersion () );
        info.setDatabaseInfo ( databaseInfo );
      }
      catch ( SQLException e )
      {
        // The failure is not rethrown, so the other parts are still returned and cached, just
        // without database information.
        log.warn ( "Error reading database information.", e );
      }

      OsInfo osInfo = new OsInfo ();
      osInfo.setName ( System.getProperty ( "os.name" ) );
      osInfo.setVersion ( System.getProperty ( "os.version" ) );
      osInfo.setArch ( System.getProperty ( "os.arch" ) );
      info.setOsInfo ( osInfo );

      // Stored only once every part has been filled in, so no other call can see a half-built
      // description.
      deploymentInfo = info;
    }
    return deploymentInfo;
  }
}

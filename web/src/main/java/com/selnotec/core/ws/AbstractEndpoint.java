package com.selnotec.core.ws;

import com.selnotec.core.connection.IConnectionManagementService;
import com.selnotec.domain.model.connection.Connection;
import com.selnotec.domain.model.connection.SchedulerConnection;
import com.selnotec.license.v1_0.ILicensedProductFeatures;
import com.selnotec.license.v1_0.LicenseException;

/**
 * Base of the web-service endpoints of the application. An exception thrown by an operation reaches
 * the client as a SOAP fault.
 */
public abstract class AbstractEndpoint
{
  private IConnectionManagementService connectionManagementService;
  private ILicensedProductFeatures licensedProductFeatures;

  public void setConnectionManagementService ( IConnectionManagementService connectionManagementService )
  {
    this.connectionManagementService = connectionManagementService;
  }

  public void setLicensedProductFeatures ( ILicensedProductFeatures licensedProductFeatures )
  {
    this.licensedProductFeatures = licensedProductFeatures;
  }

  protected IConnectionManagementService getConnectionManagementService ()
  {
    return connectionManagementService;
  }

  /**
   * @throws LicenseException unless the licence feature is on
   */
  protected void checkLicensed ( String featureSetId, String featureId )
  {
    if ( !licensedProductFeatures.getFeatureValueBoolean ( featureSetId, featureId ) )
    {
      throw new LicenseException ( "The licence does not include this web service (" + featureSetId + "/" +
        featureId + ")." );
    }
  }

  /**
   * @throws IllegalArgumentException if there is no scheduler connection with the id
   */
  protected SchedulerConnection getSchedulerConnection ( Long connectionId )
  {
    Connection connection = connectionManagementService.getConnection ( connectionId );
    if ( !( connection instanceof SchedulerConnection ) )
    {
      throw new IllegalArgumentException ( "No scheduler connection with the id: " + connectionId );
    }
    return (SchedulerConnection) connection;
  }
}

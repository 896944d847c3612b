/*
 * Reads and judges the agent's MBean over a remote JMX connection: each remote method passes a
 * lambda to RemoteJmxConnector.execute, which hands it the connection c and returns the lambda's
 * result. getAgentInfo maps the attribute set from a single getAttributes call onto an AgentInfo.
 * getRegisteredSchedulerInfo invokes an agent operation and builds a RegisteredSchedulerInfo from
 * its map. The version checks compare major and minor numbers only, and the edition check compares
 * against the licensed edition, so setLicensedProductFeatures must be called before
 * isCompatibleAgentEdition.
 */
package com.selnotec.core;

import com.selnotec.domain.DomainUtils;
import com.selnotec.domain.convert.common.VersionConverter;
import com.selnotec.domain.model.agent.AgentConfiguration;
import com.selnotec.domain.model.agent.AgentConfigurationProperty;
import com.selnotec.domain.model.agent.AgentInfo;
import com.selnotec.domain.model.agent.RegisteredSchedulerInfo;
import com.selnotec.domain.model.common.Version;
import com.selnotec.domain.model.jmx.RemoteJmxService;
import com.selnotec.domain.model.scheduler.PublicApiInfo;
import com.selnotec.domain.model.scheduler.SchedulerType;
import com.selnotec.jmx_connector.RemoteJmxConnector;
import com.selnotec.license.v1_0.ILicensedProductFeatures;
import com.selnotec.license.v1_0.impl.product.selnotec.ProductEdition;

import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.management.ObjectName;

/**
 * {@link IAgentService} over the agent's MBean com.selnotec.agent:type=Agent. Time zones are
 * described in the default locale.
 */
public class AgentService
  implements IAgentService
{
  private static final String AGENT_OBJECT_NAME = "com.selnotec.agent:type=Agent";

  /**
   * Fetched in one getAttributes request; each name here must match a key that getAgentInfo reads
   * back from the result map.
   */
  private static final String[] AGENT_INFO_ATTRIBUTES = { "Version", "Edition", "NameAndVersion", "WorkDir",
                                                          "ClassLoaderInfo", "CurrentThreadContextClassLoaderInfo",
                                                          "TimeZoneId", "Locale", "Configuration" };

  /**
   * Parsed once when the class loads; isCompatibleAgentVersion compares each agent version against
   * this value.
   */
  private static final Version PRODUCT_VERSION =
    VersionConverter.INSTANCE.fromString ( com.selnotec.api.Version.VERSION );

  /**
   * Read only by isCompatibleAgentEdition, which dereferences it without a null check.
   */
  private ILicensedProductFeatures licensedProductFeatures;

  public void setLicensedProductFeatures ( ILicensedProductFeatures licensedProductFeatures )
  {
    this.licensedProductFeatures = licensedProductFeatures;
  }

  @Override
  public boolean isAgentDetected ( RemoteJmxService remoteJmxService )
  {
    return RemoteJmxConnector.execute ( remoteJmxService,
                                        c -> c.isRegistered ( new ObjectName ( AGENT_OBJECT_NAME ) ) );
  }

  @Override
  @SuppressWarnings ( "unchecked" )
  public AgentInfo getAgentInfo ( RemoteJmxService remoteJmxService )
  {
    Map<String, Object> attributes = RemoteJmxConnector.execute ( remoteJmxService, c ->
      RemoteJmxConnector.getAttributes ( c, new ObjectName ( AGENT_OBJECT_NAME ), AGENT_INFO_ATTRIBUTES ) );
    AgentInfo agentInfo = new AgentInfo ();
    agentInfo.setVersion ( VersionConverter.INSTANCE.fromString ( (String) attributes.get ( "Version" ) ) );
    agentInfo.setEdition ( (String) attributes.get ( "Edition" ) );
    agentInfo.setNameAndVersion ( (String) attributes.get ( "NameAndVersion" ) );
    agentInfo.setWorkDir ( (String) attributes.get ( "WorkDir" ) );
    agentInfo.setClassLoaderInfo ( (String) attributes.get ( "ClassLoaderInfo" ) );
    agentInfo.setLocale ( (String) attributes.get ( "Locale" ) );
    agentInfo.setCurrentThreadContextClassLoaderInfo (
      (String) attributes.get ( "CurrentThreadContextClassLoaderInfo" ) );
    // TimeZone.getTimeZone yields GMT for an ID it does not recognise, so an unknown agent zone
    // shows as GMT rather than failing.
    TimeZone timeZone = TimeZone.getTimeZone ( (String) attributes.get ( "TimeZoneId" ) );
    agentInfo.setTimeZone ( DomainUtils.convertTimeZone ( timeZone, Locale.getDefault () ) );
    // the agent does not tell its JVM's time zones; the IDs are the same in every JVM of a version
    agentInfo.getAvailableTimeZone ().addAll ( DomainUtils.getSystemAvailableTimeZones ( Locale.getDefault () ) );
    AgentConfiguration configuration = new AgentConfiguration ();
    // The Configuration attribute is cast to a String-to-String map; each entry becomes one
    // AgentConfigurationProperty, in the map's iteration order.
    Map<String, String> properties = (Map<String, String>) attributes.get ( "Configuration" );
    for ( Map.Entry<String, String> property : properties.entrySet () )
    {
      configuration.getProperty ().add ( new AgentConfigurationProperty ( property.getKey (), property.getValue () ) );
    }
    agentInfo.setConfiguration ( configuration );
    return agentInfo;
  }

  @Override
  public boolean isCompatibleAgentVersion ( Version agentVersion )
  {
    // For example, agent 3.2.5 against product 3.2.0 passes, while 3.1.9 fails, because the patch
    // number is ignored.
    return isSameMajorMinor ( agentVersion, PRODUCT_VERSION );
  }

  @Override
  public boolean isCompatibleAgentEdition ( String agentEdition )
  {
    ProductEdition edition = ProductEdition.fromValue ( agentEdition );
    ProductEdition productEdition = ProductEdition.fromValue ( licensedProductFeatures.getProductEdition () );
    // Either value unknown to ProductEdition.fromValue gives null and so false; otherwise the
    // agent's edition must sort at or after the licensed edition in the enum's declaration order.
    return edition != null && productEdition != null && edition.compareTo ( productEdition ) >= 0;
  }

  @Override
  @SuppressWarnings ( "unchecked" )
  public RegisteredSchedulerInfo getRegisteredSchedulerInfo ( RemoteJmxService remoteJmxService,
    SchedulerType schedulerType, String objectName )
  {
    return RemoteJmxConnector.execute ( remoteJmxService, c ->
    {
      ObjectName agentObjectName = new ObjectName ( AGENT_OBJECT_NAME );
      // The signature array names two String parameters so that the server can resolve the
      // operation; the type is passed as its string value, not as the enum.
      Map<String, Object> registered =
        (Map<String, Object>) c.invoke ( agentObjectName, "getRegisteredSchedulerInfo",
                                         new Object[] { schedulerType.value (), objectName },
                                         new String[] { String.class.getName (), String.class.getName () } );
      RegisteredSchedulerInfo schedulerInfo = new RegisteredSchedulerInfo ();
      schedulerInfo.setSchedulerType ( schedulerType );
      schedulerInfo.setObjectName ( objectName );
      // Set before the early return so that callers always receive a non-null PublicApiInfo, with
      // nothing detected.
      schedulerInfo.setPublicApiInfo ( new PublicApiInfo () );
      if ( registered == null )
      {
        // no execution reported yet: the library is not detected
        return schedulerInfo;
      }
      schedulerInfo.setSchedulerName ( (String) registered.get ( "schedulerName" ) );
      schedulerInfo.setSchedulerInstanceId ( (String) registered.get ( "schedulerInstanceId" ) );
      schedulerInfo.setSchedulerVersion ( (String) registered.get ( "schedulerVersion" ) );
      // the library's listener tells its version; it works with an agent of the same major.minor
      PublicApiInfo publicApiInfo = new PublicApiInfo ();
      String apiVersion = (String) registered.get ( "apiVersion" );
      if ( apiVersion != null )
      {
        // Compared with the agent's own reported version, not with this product's version.
        String agentVersion = (String) c.getAttribute ( agentObjectName, "Version" );
        publicApiInfo.setDetected ( true );
        publicApiInfo.setVersion ( VersionConverter.INSTANCE.fromString ( apiVersion ) );
        publicApiInfo.setCompatibleVersion ( isSameMajorMinor ( publicApiInfo.getVersion (),
                                                                VersionConverter.INSTANCE.fromString ( agentVersion ) ) );
      }
      // Boolean.TRUE.equals treats a missing or null entry as false.
      publicApiInfo.setLoadedCorrectly ( Boolean.TRUE.equals ( registered.get ( "apiLoadedCorrectly" ) ) );
      publicApiInfo.setClassLoaderInfo ( (String) registered.get ( "apiClassLoaderInfo" ) );
      schedulerInfo.setPublicApiInfo ( publicApiInfo );
      return schedulerInfo;
    } );
  }

  private static boolean isSameMajorMinor ( Version version, Version other )
  {
    // A null version is incompatible; other is dereferenced directly and must not be null.
    return version != null && version.getMajor () == other.getMajor () && version.getMinor () == other.getMinor ();
  }
}

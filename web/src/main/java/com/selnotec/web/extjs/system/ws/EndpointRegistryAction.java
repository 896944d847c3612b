/*
 * Stripes action that answers ExtJS Ajax calls about the web service endpoint registry: it lists
 * services, lists one service's endpoints, and starts, stops or resets the statistics of one
 * endpoint. Stripes binds request parameters into the id, filter and sort fields and Spring
 * injects the three services before a handler runs. The two list events fetch objects from the
 * registry service, convert them to JSON maps with a locale-specific timestamp format, then
 * filter, count and sort them. The three endpoint events look the endpoint up by id and answer
 * with an application error when it does not exist.
 */
package com.selnotec.web.extjs.system.ws;

import com.selnotec.common.json.JsonDataMap;
import com.selnotec.common.text.MacroExpander;
import com.selnotec.common.web.WebUtils;
import com.selnotec.common.web.stripes.action.data.DataFilter;
import com.selnotec.common.web.stripes.action.data.DataFiltering;
import com.selnotec.common.web.stripes.action.data.DataSorter;
import com.selnotec.common.web.stripes.action.data.DataSorting;
import com.selnotec.common.web.stripes.convert.extjs.ExtJsDataFilterTypeConverter;
import com.selnotec.common.web.stripes.convert.extjs.ExtJsDataSorterTypeConverter;
import com.selnotec.core.config.IApplicationConfigService;
import com.selnotec.core.json.IJsonConverterService;
import com.selnotec.core.system.ws.IEndpointRegistryService;
import com.selnotec.domain.convert.common.VersionConverter;
import com.selnotec.domain.model.security.Permission;
import com.selnotec.domain.model.system.ws.Service;
import com.selnotec.domain.model.system.ws.ServiceEndpoint;
import com.selnotec.domain.model.system.ws.ServiceEndpointStatus;
import com.selnotec.domain.security.RequiresAnyPermissions;
import com.selnotec.domain.security.RequiresAuthentication;
import com.selnotec.web.SelnoTecExtJsAjaxActionBase;
import com.selnotec.web.stripes.interceptor.license.CheckLicense;

import java.text.DateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.sourceforge.stripes.action.HandlesEvent;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.UrlBinding;
import net.sourceforge.stripes.integration.spring.SpringBean;
import net.sourceforge.stripes.validation.Validate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The authentication and license checks sit on the class, above all five events; the three events
 * that change an endpoint also carry their own permission requirement.
 */
@RequiresAuthentication
@CheckLicense
@UrlBinding( value = "/system/ws/EndpointRegistry.action" )
public class EndpointRegistryAction
        extends SelnoTecExtJsAjaxActionBase
{
  // -------------------------------------------------------------------------------------------------------------------
  // Static fields
  // -------------------------------------------------------------------------------------------------------------------

  private static final Logger log = LoggerFactory.getLogger( EndpointRegistryAction.class.getName() );

  // -------------------------------------------------------------------------------------------------------------------
  // Instance fields
  // -------------------------------------------------------------------------------------------------------------------

  /** {@code ApplicationConfigService} instance. */
  @SpringBean( "applicationConfigService" )
  private IApplicationConfigService applicationConfigService;

  /**
   * Required only for the start, stop and reset events, so Stripes validation rejects those events
   * without it and their handlers can call endpointId.toString() in the not-found error.
   */
  @Validate( on = {"startEndpoint", "stopEndpoint", "resetEndpointStatistics"}, required = true )
  private Long endpointId;

  /** {@code EndpointRegistryService} instance. */
  @SpringBean( "endpointRegistryService" )
  private IEndpointRegistryService endpointRegistryService;

  /**
   * Not marked required, so it may stay null and is handed to DataFiltering as is.
   */
  @Validate( converter = ExtJsDataFilterTypeConverter.class )
  private DataFilter filter;

  /** {@code JsonConverterService} instance. */
  @SpringBean( "jsonConverterService" )
  private IJsonConverterService jsonConverterService;

  /**
   * Required only by listEndpoints; the other events ignore it.
   */
  @Validate( on = "listEndpoints", required = true )
  private Long serviceId;

  /**
   * Optional like filter; it is passed to DataSorting together with the request locale.
   */
  @Validate( converter = ExtJsDataSorterTypeConverter.class )
  private DataSorter sort;

  // -------------------------------------------------------------------------------------------------------------------
  // Accessor methods
  // -------------------------------------------------------------------------------------------------------------------

  public Long getEndpointId()
  {
    return endpointId;
  }

  public void setEndpointId( Long endpointId )
  {
    this.endpointId = endpointId;
  }

  public DataFilter getFilter()
  {
    return filter;
  }

  public void setFilter( DataFilter filter )
  {
    this.filter = filter;
  }

  public Long getServiceId()
  {
    return serviceId;
  }

  public void setServiceId( Long serviceId )
  {
    this.serviceId = serviceId;
  }

  public DataSorter getSort()
  {
    return sort;
  }

  public void setSort( DataSorter sort )
  {
    this.sort = sort;
  }

  // -------------------------------------------------------------------------------------------------------------------
  // Action methods
  // -------------------------------------------------------------------------------------------------------------------

  @HandlesEvent( value = "listEndpoints" )
  public Resolution onListEndpoints()
  {
    // Only the endpoints of the service given by serviceId are listed.
    List<ServiceEndpoint> endpoints = endpointRegistryService.getEndpoints( serviceId );

    // resolve the macros present in the URL
    HttpServletRequest request = getRequest();
    // Macro values come from the current request (scheme, virtual host and port, context path) and
    // the product version, so expanded URLs match the address the client used to reach the server.
    Map<String, Object> macros = new HashMap<String, Object>();
    macros.put( "protocol", request.getScheme() );
    macros.put( "host", WebUtils.getVirtualHost( request ) );
    macros.put( "port", WebUtils.getVirtualPortNumber( request ) );
    macros.put( "context", request.getContextPath() );
    macros.put( "version", VersionConverter.INSTANCE.toString( getProductVersion() ) );

    MacroExpander macroExpander = new MacroExpander();

    // Each endpoint object is changed in place, so the JSON conversion below sees the expanded
    // values instead of the stored templates.
    for ( ServiceEndpoint endpoint : endpoints )
    {
      String url = macroExpander.expandMacros( endpoint.getUrl(), macros );
      endpoint.setUrl( WebUtils.normalizeUrl( url ).toString() );

      // The WSDL URL is expanded and normalized like the endpoint URL.
      String wsdlUrl = macroExpander.expandMacros( endpoint.getWsdlUrl(), macros );
      endpoint.setWsdlUrl( WebUtils.normalizeUrl( wsdlUrl ).toString() );

      // The WSDL path is expanded but not normalized, unlike the two URLs above.
      String wsdlPath = macroExpander.expandMacros( endpoint.getWsdlPath(), macros );
      endpoint.setWsdlPath( wsdlPath );
    }

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    Locale locale = getLocale();
    // The timestamp format depends on the request locale, so the same endpoint can render its
    // dates differently for different users.
    DateFormat timestampFormat = applicationConfigService.getDateFormat( "timestampFormat", locale );

    List<JsonDataMap> jsEntries = jsonConverterService.convertServiceEndpointList( endpoints, timestampFormat );

    // filter the data
    DataFiltering filtering = new DataFiltering( filter );
    // Filtering happens before the count, so total is the filtered size: of 10 endpoints, a filter
    // keeping 3 gives total 3.
    jsEntries = filtering.apply( jsEntries );

    // add the total count to the JSON response
    jsRoot.put( "total", jsEntries.size() );

    // sort the data
    DataSorting sorting = new DataSorting( getLocale(), sort );
    // Sorting comes after the count because it only reorders entries and does not change their
    // number.
    jsEntries = sorting.apply( jsEntries );

    // add the data to the JSON response
    jsRoot.put( "data", jsEntries );

    // The response carries success, total and data keys.
    return createJsonResolution( jsRoot );
  }

  @HandlesEvent( value = "listServices" )
  public Resolution onListServices()
  {
    List<Service> serviceList = endpointRegistryService.getServices();

    for ( Service service : serviceList )
    {
      // Each service's endpoint list is cleared before conversion so the service listing carries
      // no endpoint entries; endpoints are loaded per service through listEndpoints.
      service.getEndpoint().clear();
    }

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    Locale locale = getLocale();
    DateFormat timestampFormat = applicationConfigService.getDateFormat( "timestampFormat", locale );

    List<JsonDataMap> jsEntries = jsonConverterService.convertServiceList( serviceList, timestampFormat );

    // filter the data
    DataFiltering filtering = new DataFiltering( filter );
    // Same filter, count and sort order as in onListEndpoints, so total again reflects the
    // filtered list.
    jsEntries = filtering.apply( jsEntries );

    // add the total count to the JSON response
    jsRoot.put( "total", jsEntries.size() );

    // sort the data
    DataSorting sorting = new DataSorting( getLocale(), sort );
    jsEntries = sorting.apply( jsEntries );

    // add the data to the JSON response
    jsRoot.put( "data", jsEntries );

    return createJsonResolution( jsRoot );
  }

  @RequiresAnyPermissions( Permission.SERVICE_ENDPOINT_RESET_STATISTICS )
  @HandlesEvent( value = "resetEndpointStatistics" )
  public Resolution onResetEndpointStatistics()
  {
    // The lookup only checks that the endpoint exists; when it is missing, the error key is
    // returned with the id as its message argument and nothing is reset.
    ServiceEndpoint serviceEndpoint = endpointRegistryService.getEndpoint( endpointId );
    if ( serviceEndpoint == null )
    {
      return createJsonApplicationErrorResolution( "serviceEndpointNotFound", new Object[] { endpointId.toString() } );
    }

    // The reset is called by id, not through the endpoint object fetched above.
    endpointRegistryService.resetEndpointStatistics( endpointId );

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    return createJsonResolution( jsRoot );
  }

  @RequiresAnyPermissions( Permission.SERVICE_ENDPOINT_START )
  @HandlesEvent( value = "startEndpoint" )
  public Resolution onStartEndpoint()
  {
    ServiceEndpoint serviceEndpoint = endpointRegistryService.getEndpoint( endpointId );
    if ( serviceEndpoint == null )
    {
      return createJsonApplicationErrorResolution( "serviceEndpointNotFound", new Object[] { endpointId.toString() } );
    }

    // Only a STOPPED endpoint is started; for any other status nothing is called and the response
    // is still success, so repeated start requests do no harm.
    if ( serviceEndpoint.getStatus() == ServiceEndpointStatus.STOPPED )
    {
      endpointRegistryService.startEndpoint( endpointId );
    }

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    return createJsonResolution( jsRoot );
  }

  @RequiresAnyPermissions( Permission.SERVICE_ENDPOINT_STOP )
  @HandlesEvent( value = "stopEndpoint" )
  public Resolution onStopEndpoint()
  {
    ServiceEndpoint serviceEndpoint = endpointRegistryService.getEndpoint( endpointId );
    if ( serviceEndpoint == null )
    {
      return createJsonApplicationErrorResolution( "serviceEndpointNotFound", new Object[] { endpointId.toString() } );
    }

    // Only a STARTED endpoint is stopped; any other status leaves the endpoint untouched and still
    // reports success.
    if ( serviceEndpoint.getStatus() == ServiceEndpointStatus.STARTED )
    {
      endpointRegistryService.stopEndpoint( endpointId );
    }

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    return createJsonResolution( jsRoot );
  }
}

/*
 * Publishes a fixed list of SOAP implementors over HTTP and lets each be started, stopped and
 * watched at run time. setImplementors fills the registry in list order; start and stop walk it,
 * and startEndpoint builds an RI endpoint whose invoker is a CountingInvoker around a
 * singleton-instance invoker, then wraps it in a servlet adapter. handleRequest picks the endpoint
 * by comparing path info with each service name and forwards to whatever adapter the endpoint
 * holds at that moment. Start and stop are synchronized on the registry, while statistics live in
 * atomic counters and volatile fields read without locking.
 */
package com.selnotec.core.system.ws;

import com.selnotec.domain.model.system.ws.Service;
import com.selnotec.domain.model.system.ws.ServiceEndpoint;
import com.selnotec.domain.model.system.ws.ServiceEndpointStatus;
import com.sun.xml.ws.api.BindingID;
import com.sun.xml.ws.api.message.Packet;
import com.sun.xml.ws.api.server.Container;
import com.sun.xml.ws.api.server.InstanceResolver;
import com.sun.xml.ws.api.server.Invoker;
import com.sun.xml.ws.api.server.WSEndpoint;
import com.sun.xml.ws.api.server.WSWebServiceContext;
import com.sun.xml.ws.transport.http.servlet.ServletAdapter;
import com.sun.xml.ws.transport.http.servlet.ServletAdapterList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.HttpRequestHandler;
import org.springframework.web.context.ServletContextAware;
import org.xml.sax.EntityResolver;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.jws.WebService;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * {@link IEndpointRegistryService} over the JAX-WS RI. Each implementor, a class annotated with
 * {@link WebService}, is a service with one endpoint at /ws/{serviceName} of the application; the
 * services and their endpoints are numbered from 1 in the order given, a service and its endpoint
 * with the same id. A started endpoint is a servlet adapter of the RI, which this registry, as the
 * handler of the servlet mapped to /ws/*, hands the requests of its path to; a request for a stopped
 * endpoint gets 503, one for no endpoint 404. Every call of an operation and every fault it ends in
 * counts in the endpoint's statistics.
 */
public class EndpointRegistryService
  implements IEndpointRegistryService, HttpRequestHandler, ServletContextAware
{
  private static final Logger log = LoggerFactory.getLogger ( EndpointRegistryService.class );

  private static final String PATH = "/ws/";

  /**
   * The ${...} placeholders stay as literal text in the URLs handed out; this class fills none of
   * them. Example: service Orders gets "${protocol}://${host}:${port}${context}/ws/Orders".
   */
  private static final String URL_TEMPLATE = "${protocol}://${host}:${port}${context}" + PATH;

  /**
   * Insertion order is kept, so getServices, start and stop follow the implementors' order;
   * entries are added only in setImplementors.
   */
  private final Map<Long, RegisteredEndpoint> endpoints = new LinkedHashMap<> ();

  private ServletContext servletContext;

  @Override
  public void setServletContext ( ServletContext servletContext )
  {
    this.servletContext = servletContext;
  }

  /**
   * @param implementors the endpoint implementations, one per service
   */
  public void setImplementors ( List<Object> implementors )
  {
    for ( Object implementor : implementors )
    {
      // Ids follow the map size: three implementors get 1, 2 and 3, and a later call adds more
      // with ids continuing from 4.
      RegisteredEndpoint endpoint = new RegisteredEndpoint ( endpoints.size () + 1L, implementor );
      endpoints.put ( endpoint.id, endpoint );
    }
  }

  /**
   * Starts all endpoints.
   */
  public void start ()
  {
    for ( Long id : endpoints.keySet () )
    {
      startEndpoint ( id );
    }
  }

  /**
   * Stops all endpoints.
   */
  public void stop ()
  {
    for ( Long id : endpoints.keySet () )
    {
      stopEndpoint ( id );
    }
  }

  @Override
  public List<Service> getServices ()
  {
    List<Service> services = new ArrayList<> ();
    for ( RegisteredEndpoint endpoint : endpoints.values () )
    {
      Service service = new Service ();
      service.setId ( endpoint.id );
      service.setName ( endpoint.name );
      service.getEndpoint ().add ( endpoint.toServiceEndpoint () );
      services.add ( service );
    }
    return services;
  }

  @Override
  public List<ServiceEndpoint> getEndpoints ( Long serviceId )
  {
    List<ServiceEndpoint> serviceEndpoints = new ArrayList<> ();
    // A service has exactly one endpoint sharing its id, so an unknown id gives an empty list.
    ServiceEndpoint serviceEndpoint = getEndpoint ( serviceId );
    if ( serviceEndpoint != null )
    {
      serviceEndpoints.add ( serviceEndpoint );
    }
    return serviceEndpoints;
  }

  @Override
  public ServiceEndpoint getEndpoint ( Long id )
  {
    RegisteredEndpoint endpoint = endpoints.get ( id );
    return endpoint == null ? null : endpoint.toServiceEndpoint ();
  }

  @Override
  public synchronized void startEndpoint ( Long id )
  {
    RegisteredEndpoint endpoint = getRegisteredEndpoint ( id );
    // Starting a started endpoint does nothing.
    if ( endpoint.adapter == null )
    {
      // The singleton resolver means one implementor instance serves every request of the
      // endpoint.
      Invoker invoker = new CountingInvoker ( endpoint,
        InstanceResolver.createSingleton ( endpoint.implementor ).createInvoker () );
      Class<?> type = endpoint.implementor.getClass ();
      WSEndpoint<?> wsEndpoint = WSEndpoint.create ( type, true, invoker, null, null, Container.NONE,
        BindingID.parse ( type ).createBinding (), null, null, (EntityResolver) null, true );
      // Assigning the adapter is what marks the endpoint started for handleRequest and
      // toServiceEndpoint.
      endpoint.adapter = new ServletAdapterList ( servletContext ).createAdapter ( endpoint.name, PATH + endpoint.name, wsEndpoint );
      log.info ( "Started the web-service endpoint {}", PATH + endpoint.name );
    }
  }

  @Override
  public synchronized void stopEndpoint ( Long id )
  {
    RegisteredEndpoint endpoint = getRegisteredEndpoint ( id );
    ServletAdapter adapter = endpoint.adapter;
    if ( adapter != null )
    {
      // The field is cleared before disposing, so requests that read it from then on get 503.
      endpoint.adapter = null;
      adapter.getEndpoint ().dispose ();
      log.info ( "Stopped the web-service endpoint {}", PATH + endpoint.name );
    }
  }

  @Override
  public void resetEndpointStatistics ( Long id )
  {
    RegisteredEndpoint endpoint = getRegisteredEndpoint ( id );
    // Only the statistics are reset; the endpoint's started or stopped state is unchanged.
    endpoint.callCount.set ( 0 );
    endpoint.faultCount.set ( 0 );
    endpoint.lastCallAt = null;
  }

  /**
   * Hands a request for /ws/{serviceName} to the endpoint of the service.
   */
  @Override
  public void handleRequest ( HttpServletRequest request, HttpServletResponse response )
    throws IOException
  {
    for ( RegisteredEndpoint endpoint : endpoints.values () )
    {
      // Path info must match exactly: "/Orders" reaches service Orders, while "/Orders/x" or no
      // path info matches nothing and gets 404. A query such as ?wsdl is not part of path info.
      if ( ( "/" + endpoint.name ).equals ( request.getPathInfo () ) )
      {
        // The field is read once so the null check and the handle call see the same adapter.
        ServletAdapter adapter = endpoint.adapter;
        if ( adapter == null )
        {
          response.sendError ( HttpServletResponse.SC_SERVICE_UNAVAILABLE );
        }
        else
        {
          adapter.handle ( servletContext, request, response );
        }
        return;
      }
    }
    response.sendError ( HttpServletResponse.SC_NOT_FOUND );
  }

  private RegisteredEndpoint getRegisteredEndpoint ( Long id )
  {
    RegisteredEndpoint endpoint = endpoints.get ( id );
    if ( endpoint == null )
    {
      throw new IllegalArgumentException ( "No web-service endpoint with the id: " + id );
    }
    return endpoint;
  }

  /**
   * An endpoint with its state and statistics.
   */
  private static class RegisteredEndpoint
  {
    private final Long id;
    private final String name;
    private final Object implementor;
    private final AtomicLong callCount = new AtomicLong ();
    private final AtomicLong faultCount = new AtomicLong ();
    private volatile Calendar lastCallAt;

    /**
     * The adapter of the started endpoint, null while it is stopped.
     */
    private volatile ServletAdapter adapter;

    private RegisteredEndpoint ( Long id, Object implementor )
    {
      this.id = id;
      // The implementor's class must carry @WebService; its serviceName becomes the URL segment
      // and service name.
      this.name = implementor.getClass ().getAnnotation ( WebService.class ).serviceName ();
      this.implementor = implementor;
    }

    private ServiceEndpoint toServiceEndpoint ()
    {
      ServiceEndpoint serviceEndpoint = new ServiceEndpoint ();
      serviceEndpoint.setId ( id );
      serviceEndpoint.setUrl ( URL_TEMPLATE + name );
      serviceEndpoint.setWsdlUrl ( URL_TEMPLATE + name + "?wsdl" );
      serviceEndpoint.setWsdlPath ( "${context}" + PATH + name + "?wsdl" );
      serviceEndpoint.setStatus ( adapter == null ? ServiceEndpointStatus.STOPPED : ServiceEndpointStatus.STARTED );
      serviceEndpoint.setCallCount ( callCount.get () );
      serviceEndpoint.setFaultCount ( faultCount.get () );
      // The volatile field is read once and cloned, so callers cannot change the stored Calendar.
      Calendar lastCall = lastCallAt;
      serviceEndpoint.setLastCallAt ( lastCall == null ? null : (Calendar) lastCall.clone () );
      return serviceEndpoint;
    }
  }

  /**
   * Counts the calls of the endpoint's operations and the faults they end in.
   */
  private static class CountingInvoker
    extends Invoker
  {
    private final RegisteredEndpoint endpoint;
    private final Invoker invoker;

    private CountingInvoker ( RegisteredEndpoint endpoint, Invoker invoker )
    {
      this.endpoint = endpoint;
      this.invoker = invoker;
    }

    @Override
    @SuppressWarnings ( "rawtypes" )
    public void start ( WSWebServiceContext webServiceContext, WSEndpoint wsEndpoint )
    {
      invoker.start ( webServiceContext, wsEndpoint );
    }

    @Override
    public void dispose ()
    {
      invoker.dispose ();
    }

    @Override
    public Object invoke ( Packet packet, Method method, Object... args )
      throws InvocationTargetException, IllegalAccessException
    {
      // The call is stamped and counted before delegating, so a call counts even when it fails.
      endpoint.lastCallAt = Calendar.getInstance ();
      endpoint.callCount.incrementAndGet ();
      try
      {
        return invoker.invoke ( packet, method, args );
      }
      catch ( InvocationTargetException e )
      {
        // Only InvocationTargetException, which wraps what the implementation method threw, counts
        // as a fault; IllegalAccessException passes through uncounted.
        endpoint.faultCount.incrementAndGet ();
        throw e;
      }
    }
  }
}

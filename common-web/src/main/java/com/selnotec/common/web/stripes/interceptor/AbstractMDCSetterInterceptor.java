package com.selnotec.common.web.stripes.interceptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.controller.ExecutionContext;
import net.sourceforge.stripes.controller.Interceptor;

import org.slf4j.MDC;

/**
 * Stripes interceptor that puts request-specific entries into the SLF4J MDC of the executing
 * thread for the duration of the request. Subclasses supply the entries and must intercept the
 * {@code RequestInit} and {@code RequestComplete} lifecycle stages: the entries are put at
 * {@code RequestInit} and removed at {@code RequestComplete}.
 */
public abstract class AbstractMDCSetterInterceptor
    implements Interceptor
{
    /** MDC keys put by this interceptor on the current thread. */
    private final ThreadLocal<Collection<String>> mdcKeys = new ThreadLocal<Collection<String>>();

    /**
     * {@inheritDoc}
     */
    @Override
    public Resolution intercept( ExecutionContext executionContext )
        throws Exception
    {
        switch ( executionContext.getLifecycleStage() )
        {
            case RequestInit:
                Map<String, String> mdcMap = getExtraMdcMap( executionContext );
                for ( Map.Entry<String, String> entry : mdcMap.entrySet() )
                {
                    MDC.put( entry.getKey(), entry.getValue() );
                }
                mdcKeys.set( new ArrayList<String>( mdcMap.keySet() ) );
                return executionContext.proceed();

            case RequestComplete:
                try
                {
                    return executionContext.proceed();
                }
                finally
                {
                    Collection<String> keys = mdcKeys.get();
                    if ( keys != null )
                    {
                        for ( String key : keys )
                        {
                            MDC.remove( key );
                        }
                        mdcKeys.remove();
                    }
                }

            default:
                return executionContext.proceed();
        }
    }

    /**
     * Returns the entries to put into the MDC for the request.
     *
     * @param executionContext Stripes execution context of the request.
     * @return MDC keys and values, may be empty.
     */
    protected abstract Map<String, String> getExtraMdcMap( ExecutionContext executionContext );
}

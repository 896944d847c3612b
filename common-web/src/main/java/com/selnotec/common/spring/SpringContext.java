package com.selnotec.common.spring;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.ContextLoader;

/**
 * Gives access to the Spring application context of the running web application.
 */
public final class SpringContext
{
    private SpringContext()
    {
    }

    /**
     * Returns the Spring application context of the current web application, as created by
     * the Spring {@code ContextLoaderListener}.
     *
     * @return the current Spring application context, or {@code null} if none has been created
     *         for the current class loader.
     */
    public static ApplicationContext getCurrent()
    {
        return ContextLoader.getCurrentWebApplicationContext();
    }
}

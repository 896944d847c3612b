package com.selnotec.common.spring;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.access.BeanFactoryLocator;
import org.springframework.context.access.ContextSingletonBeanFactoryLocator;
import org.springframework.ejb.interceptor.SpringBeanAutowiringInterceptor;

/**
 * {@code javax.interceptor.Interceptor}-based EJB interceptor that performs
 * automatic Spring <code>ApplicationContext</code> dependency injection into the target <code>@Stateless</code> EJB.
 * This Interceptor uses <code>ContextSingletonBeanFactoryLocator</code> to obtain a reference
 * to Spring BeanFactory that was previously initialized by the "selnotecBeanRefContext.xml" file that must be
 * available on the application's classpath.
 *
 */
public class SelnoTecSpringBeanAutowiringInterceptor
    extends SpringBeanAutowiringInterceptor
{
    private static final Logger log = LoggerFactory.getLogger( SelnoTecSpringBeanAutowiringInterceptor.class );

    /**
     * The default resource location ("classpath*:selnotecBeanRefContext.xml").
     */
    private static final String DEFAULT_RESOURCE_LOCATION = "classpath*:selnotecBeanRefContext.xml";

    @Override
    protected BeanFactoryLocator getBeanFactoryLocator( Object target )
    {
        // The target is ignored, so every intercepted EJB gets the same shared locator for this
        // location. The classpath* prefix reads every matching file on the classpath, not just the
        // first one found.
        return ContextSingletonBeanFactoryLocator.getInstance( DEFAULT_RESOURCE_LOCATION );
    }
}

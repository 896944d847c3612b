package com.selnotec.common.spring;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import javax.interceptor.InvocationContext;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The interceptor autowires an intercepted EJB from the beans that selnotecBeanRefContext.xml loads.
 */
public class SelnoTecSpringBeanAutowiringInterceptorTest
{
    /**
     * An EJB as the container hands it to its interceptors.
     */
    public static class ExampleBean
    {
        @Autowired
        private String greeting;
    }

    @Test
    public void autowiresTheInterceptedBean()
        throws Exception
    {
        final ExampleBean bean = new ExampleBean();
        InvocationContext invocationContext = (InvocationContext) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] { InvocationContext.class },
            ( proxy, method, args ) -> "getTarget".equals( method.getName() ) ? bean : null );

        new SelnoTecSpringBeanAutowiringInterceptor().autowireBean( invocationContext );

        assertEquals( "autowired", bean.greeting );
    }
}

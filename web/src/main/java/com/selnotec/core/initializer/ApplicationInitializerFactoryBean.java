package com.selnotec.core.initializer;

import com.selnotec.api.web.initializer.IApplicationInitializer;
import com.selnotec.web.WorkDir;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.web.context.WebApplicationContext;

/**
 * Creates the {@link IApplicationInitializer} over the work directory of the web application
 * context. Works with a context that is not refreshed yet, as the Spring profiles activator needs.
 */
public class ApplicationInitializerFactoryBean
  implements FactoryBean<IApplicationInitializer>, ApplicationContextAware
{
  private ApplicationContext applicationContext;

  @Override
  public void setApplicationContext ( ApplicationContext applicationContext )
  {
    this.applicationContext = applicationContext;
  }

  @Override
  public IApplicationInitializer getObject ()
    throws Exception
  {
    WebApplicationContext webApplicationContext = (WebApplicationContext) applicationContext;
    return new ApplicationInitializer ( new WorkDir ( webApplicationContext.getServletContext () ) );
  }

  @Override
  public Class<?> getObjectType ()
  {
    return IApplicationInitializer.class;
  }

  @Override
  public boolean isSingleton ()
  {
    return true;
  }
}

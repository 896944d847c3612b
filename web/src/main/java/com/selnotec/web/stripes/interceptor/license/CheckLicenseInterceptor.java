/*
 * Stops an action bean handler from running once the license has expired, checked during the
 * Stripes binding and validation stage. intercept looks up a CheckLicense annotation for the
 * handler and its bean class. If one is present and enabled, intercept fetches the License from
 * the Spring ILicenseManager, and when expiration is set, checkLicenseExpiration may throw a
 * LicenseException carrying a localized message, so context.proceed is never reached. With no
 * annotation, or with enabled set to false, the request proceeds unchecked.
 */
package com.selnotec.web.stripes.interceptor.license;

import com.selnotec.common.reflection.ReflectionUtils;
import com.selnotec.common.spring.SpringContext;
import com.selnotec.license.v1_0.ILicenseManager;
import com.selnotec.license.v1_0.LicenseException;
import com.selnotec.license.v1_0.domain.License;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.sourceforge.stripes.action.ActionBean;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.controller.ExecutionContext;
import net.sourceforge.stripes.controller.Interceptor;
import net.sourceforge.stripes.controller.Intercepts;
import net.sourceforge.stripes.controller.LifecycleStage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;

@Intercepts( LifecycleStage.BindingAndValidation )
public class CheckLicenseInterceptor
    implements Interceptor
{
  private static final Logger log = LoggerFactory.getLogger( CheckLicenseInterceptor.class );

  private static final String DATE_FORMAT_DASHED_YYYY_MM_DD = "yyyy-MM-dd";

  private MessageSource messageSource;

  public CheckLicenseInterceptor()
  {
    // The messageSource bean is resolved once at construction, so a Spring context has to be
    // current by the time Stripes creates this interceptor.
    messageSource = ( MessageSource ) SpringContext.getCurrent().getBean( "messageSource" );
  }

  @Override
  public Resolution intercept( ExecutionContext context )
      throws Exception
  {
    ActionBean actionBean = context.getActionBean();
    Method handler = context.getHandler();

    // Without both an action bean and a handler there is nothing to look the annotation up on, so
    // the request simply proceeds.
    if ( actionBean != null && handler != null )
    {
      Class<? extends ActionBean> beanClass = actionBean.getClass();

      log.debug( "Checking for {} annotation on action bean class {} and handler {}", CheckLicense.class.getSimpleName(), beanClass.getName(), handler.getName() );

      // Both the handler method and the bean class are passed, since CheckLicense may be placed on
      // either a method or a type.
      CheckLicense annotation = ( CheckLicense ) ReflectionUtils.getAnnotation( handler, beanClass, CheckLicense.class );
      if ( annotation != null )
      {
        log.debug( "Found annotation {}(enabled={}, expiration={}) for {}.{}",
                   annotation.getClass().getSimpleName(),
                   annotation.enabled(), annotation.expiration(),
                   beanClass.getName(), handler.getName() );

        if ( annotation.enabled() )
        {
          ILicenseManager<License> licenseManager = ( ILicenseManager<License> ) SpringContext.getCurrent().getBean( ILicenseManager.class );
          License license = licenseManager.getLicense();

          Locale locale = context.getActionBeanContext().getLocale();

          if ( annotation.expiration() )
          {
            checkLicenseExpiration( license, locale );
          }
        }
      }
    }

    return context.proceed();
  }

  private void checkLicenseExpiration( License license, Locale locale )
  {
    Calendar now = Calendar.getInstance();
    Calendar licenseExpiryDate = license.getExpiryDate();

    // A null expiry date means the license never expires. Calendar.after is strict, so at the
    // exact expiry instant the check still passes.
    if ( licenseExpiryDate != null
         && now.after( licenseExpiryDate ) )
    {
      // The message key is this class's fully qualified name followed by .licenseExpired, and its
      // single argument is the expiry date formatted as yyyy-MM-dd.
      String msg = messageSource.getMessage( CheckLicenseInterceptor.class.getName() + ".licenseExpired",
                                             new Object[] { formatDashedDateYYYYMMDD( licenseExpiryDate.getTime() ) },
                                             locale );

      throw new LicenseException( msg );
    }
  }

  private String formatDashedDateYYYYMMDD( Date date )
  {
    // A new formatter is built on each call because SimpleDateFormat instances are not
    // thread-safe. The default time zone matches the one Calendar.getInstance uses for the
    // comparison above.
    SimpleDateFormat f = new SimpleDateFormat( DATE_FORMAT_DASHED_YYYY_MM_DD );
    f.setTimeZone( TimeZone.getDefault() );

    return f.format( date );
  }
}

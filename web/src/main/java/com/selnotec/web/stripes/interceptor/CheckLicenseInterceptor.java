package com.selnotec.web.stripes.interceptor;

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

/**
 * <p>
 * This Stripes interceptor checks whether the license expiration date has not been reached.
 * </p>
 */
@Intercepts(LifecycleStage.BindingAndValidation)
public class CheckLicenseInterceptor implements Interceptor
{
  private static final Logger log = LoggerFactory.getLogger(CheckLicenseInterceptor.class);
  private static final String DATE_FORMAT_DASHED_YYYY_MM_DD = "yyyy-MM-dd";

  private MessageSource messageSource;

  {
    // The message source is fetched when the interceptor is created, so a Spring context must
    // already be current when Stripes creates this interceptor.
    this.messageSource = (MessageSource) SpringContext.getCurrent().getBean("messageSource");
  }

  /**
   * <p>
   * This interceptor method checks whether the license expiration date has been reached and throws a
   * {@link LicenseException} if it has.
   * </p>
   *
   * @param context
   *    the current interception context
   *
   * @return returns the result of intercepting the current request.
   * @throws Exception
   *    if an error occurs
   */
  public Resolution intercept(ExecutionContext context)
    throws Exception
  {
    ActionBean actionBean = context.getActionBean();

    Method handler = context.getHandler();
    // When either the action bean or the handler is null, no license check is made and the request
    // proceeds.
    if (actionBean != null && handler != null)
    {
      Class<? extends ActionBean> beanClass = actionBean.getClass();
      log.debug("Checking for {} annotation on action bean class {} and handler {}",
                CheckLicense.class.getSimpleName(), beanClass.getName(), handler.getName());

      // A handler-level annotation takes precedence over the class-level one. So enabled=false on
      // a handler turns the check off even when its class is annotated.
      CheckLicense annotation = getAnnotation(handler, beanClass);
      if (annotation != null)
      {
        log.debug("Found annotation {}(enabled={}, expiration={}) for {}.{}",
                  annotation.getClass().getSimpleName(), annotation.enabled(), annotation.expiration(),
                  beanClass.getName(), handler.getName());


        if (annotation.enabled())
        {
          ILicenseManager<License> licenseManager = (ILicenseManager<License>) SpringContext.getCurrent().getBean(ILicenseManager.class);
          License license = licenseManager.getLicense();

          Locale locale = context.getActionBeanContext().getLocale();

          if (annotation.expiration())
          {
            checkLicenseExpiration(license, locale);
          }
        }
      }
    }

    // This line is reached only when no LicenseException was thrown above.
    return context.proceed();
  }

  /**
   * <p>
   * Returns the {@link CheckLicense} annotation for the given handler method
   * or action bean class. First checks whether the handler method is annotated, if not it checks the
   * action bean class and next its superclass, etc.
   * </p>
   *
   * @param handler
   *    a handler method to check
   * @param beanClass
   *    an action bean class to check
   *
   * @return the {@link CheckLicense} annotation or <code>null</code> if the handler method or
   * the action bean class is not annotated
   */
  protected CheckLicense getAnnotation(Method handler,
                                       Class<? extends ActionBean> beanClass)
  {
    // The loop below returns the nearest annotated class in the hierarchy, checking the bean class
    // first and then each superclass. It returns null when no class is annotated.
    CheckLicense annotation = handler.getAnnotation(CheckLicense.class);

    if (annotation == null)
    {
      Class<?> clazz = beanClass;

      do
      {
        annotation = clazz.getAnnotation(CheckLicense.class);
        clazz = clazz.getSuperclass();
      }
      while (clazz != null && annotation == null);

      return annotation;
    }
    else
    {
      return annotation;
    }
  }

  /**
   * <p>
   * Checks whether the license expiration date has been reached and throws a {@link LicenseException}
   * if it has.
   * </p>
   *
   * @param license
   *    the license to check
   * @param locale
   *    the current locale
   *
   * @throws com.selnotec.license.v1_0.LicenseException
   *    if the expiration date has been reached
   */
  protected void checkLicenseExpiration(License license,
                                        Locale locale)
  {
    Calendar now = Calendar.getInstance();
    Calendar licenseExpiryDate = license.getExpiryDate();

    // A license without an expiry date never expires.
    if (licenseExpiryDate != null)
    {
      // A license is expired only strictly after its expiry instant. The exact instant still
      // passes the check.
      if (now.after(licenseExpiryDate))
      {
        // The message key is this class's name plus ".licenseExpired". The formatted expiry date
        // is passed as its only argument.
        String msg = messageSource.getMessage(CheckLicenseInterceptor.class.getName() + ".licenseExpired",
                                              new Object[]{formatDashedDateYYYYMMDD(licenseExpiryDate.getTime())},
                                              locale);

        throw new LicenseException(msg);
      }
    }
  }

  private String formatDashedDateYYYYMMDD(Date date)
  {
    // A new formatter is created on every call because SimpleDateFormat is not thread-safe. The
    // date is shown in the JVM default zone.
    SimpleDateFormat f = new SimpleDateFormat(DATE_FORMAT_DASHED_YYYY_MM_DD);
    f.setTimeZone(TimeZone.getDefault());
    return f.format(date);
  }
}

package com.selnotec.web.convert.quartz;

import com.selnotec.common.json.JsonSerializerException;
import com.selnotec.core.json.SelnoTecJsonSerializer;
import com.selnotec.domain.model.scheduler.quartz.QuartzExecNotificationRule;

import java.util.Collection;
import java.util.Locale;

import net.sourceforge.stripes.validation.ScopedLocalizableError;
import net.sourceforge.stripes.validation.TypeConverter;
import net.sourceforge.stripes.validation.ValidationError;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts a JSON-encoded string value into a {@link QuartzExecNotificationRule}.
 * <p/>
 * This type converter ensures that if the specified value is not a valid {@link QuartzExecNotificationRule}
 * and error will occur.
 *
 * @see SelnoTecJsonSerializer#deserializeObject(String, Class)
 */
public class JsonExecNotificationRuleTypeConverter
  implements TypeConverter<QuartzExecNotificationRule>
{
  private static final Logger log = LoggerFactory.getLogger( JsonExecNotificationRuleTypeConverter.class );

  /**
   * Converts the specified JSON-encoded {@link java.lang.String} into a {@link QuartzExecNotificationRule}.
   *
   * @param input      a JSON-encoded {@link java.lang.String}.
   * @param targetType the desired type of the conversion output.
   * @param errors     a {@link java.util.Collection} that can contain any validation errors that occur
   *                   as a result of trying to perform the conversion.
   * @return an {@link QuartzExecNotificationRule} or null if the conversion failed.
   */
  @Override
  public QuartzExecNotificationRule convert( String input, Class<? extends QuartzExecNotificationRule> targetType, Collection<ValidationError> errors )
  {
    try
    {
      // Deserializes into the requested targetType, which may be a subclass of
      // QuartzExecNotificationRule, so the bound property receives that concrete type.
      QuartzExecNotificationRule result = SelnoTecJsonSerializer.INSTANCE.deserializeObject( input, targetType );

      if ( log.isDebugEnabled() )
      {
        // The argument array and the result's toString are only evaluated when debug logging is
        // on.
        log.debug( "Converted string value: {} to {}: {}", new Object[] {input, targetType.getSimpleName(), result} );
      }

      return result;
    }
    catch ( JsonSerializerException ex )
    {
      // Only JsonSerializerException is handled here. Any other runtime exception from the
      // serializer propagates. The guard avoids string concatenation when warnings are off.
      if ( log.isWarnEnabled() )
      {
        log.warn( "Error converting string value: " + input + " to " + targetType.getSimpleName(), ex );
      }
      // The caller detects the failure through this error rather than the null return. All JSON
      // converters share this key.
      errors.add( new ScopedLocalizableError( "converter.json", "invalidValue" ) );

      return null;
    }
  }

  /**
   * The locale is ignored because parsing does not depend on it.
   */
  @Override
  public void setLocale( Locale locale )
  {
  }
}

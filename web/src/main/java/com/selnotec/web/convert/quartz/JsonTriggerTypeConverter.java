package com.selnotec.web.convert.quartz;

import com.selnotec.common.json.JsonSerializerException;
import com.selnotec.core.json.SelnoTecJsonSerializer;
import com.selnotec.domain.model.scheduler.quartz.QuartzTrigger;

import java.util.Collection;
import java.util.Locale;

import net.sourceforge.stripes.validation.ScopedLocalizableError;
import net.sourceforge.stripes.validation.TypeConverter;
import net.sourceforge.stripes.validation.ValidationError;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts a JSON-encoded string value into a {@link com.selnotec.domain.model.scheduler.quartz.QuartzTrigger}.
 * <p/>
 * This type converter ensures that if the specified value is not a valid {@link com.selnotec.domain.model.scheduler.quartz.QuartzTrigger}
 * and error will occur.
 *
 * @see SelnoTecJsonSerializer#deserializeTrigger(String)
 */
public class JsonTriggerTypeConverter
  implements TypeConverter<QuartzTrigger>
{
  private static final Logger log = LoggerFactory.getLogger( JsonTriggerTypeConverter.class );

  /**
   * Converts the specified JSON-encoded {@link java.lang.String} into a {@link com.selnotec.domain.model.scheduler.quartz.QuartzTrigger}.
   *
   * @param input      a JSON-encoded {@link java.lang.String}.
   * @param targetType the desired type of the conversion output.
   * @param errors     a {@link java.util.Collection} that can contain any validation errors that occur
   *                   as a result of trying to perform the conversion.
   * @return a {@link com.selnotec.domain.model.scheduler.quartz.QuartzTrigger} or null if the conversion failed.
   */
  @Override
  public QuartzTrigger convert( String input, Class<? extends QuartzTrigger> targetType, Collection<ValidationError> errors )
  {
    try
    {
      // A dedicated trigger deserializer is used instead of deserializeObject, and targetType is
      // never passed to it. The concrete trigger type therefore comes from the JSON handling, not
      // from the requested class.
      QuartzTrigger result = SelnoTecJsonSerializer.INSTANCE.deserializeTrigger( input );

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
      // Only JsonSerializerException is handled here. Other runtime exceptions propagate. The
      // guard avoids building the concatenated message when warnings are off.
      if ( log.isWarnEnabled() )
      {
        log.warn( "Error converting string value: " + input + " to " + targetType.getSimpleName(), ex );
      }
      // The caller learns of the failure from this shared error key. The null returned below
      // carries no detail.
      errors.add( new ScopedLocalizableError( "converter.json", "invalidValue" ) );

      return null;
    }
  }

  /**
   * The locale is ignored because JSON parsing does not depend on it.
   */
  @Override
  public void setLocale( Locale locale )
  {
  }
}

package com.selnotec.web.convert.common;

import com.selnotec.common.json.JsonSerializerException;
import com.selnotec.core.json.SelnoTecJsonSerializer;
import com.selnotec.domain.type.TimePeriod;

import java.util.Collection;
import java.util.Locale;

import net.sourceforge.stripes.validation.ScopedLocalizableError;
import net.sourceforge.stripes.validation.TypeConverter;
import net.sourceforge.stripes.validation.ValidationError;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts a JSON-encoded string value into a {@link com.selnotec.domain.type.TimePeriod}.
 * <p/>
 * This type converter ensures that if the specified value is not a valid {@link com.selnotec.domain.type.TimePeriod}
 * and error will occur.
 *
 * @see SelnoTecJsonSerializer#deserializeTimePeriod(String)
 */
public class JsonTimePeriodTypeConverter
  implements TypeConverter<TimePeriod>
{
  private static final Logger log = LoggerFactory.getLogger( JsonTimePeriodTypeConverter.class );

  /**
   * Converts the specified JSON-encoded {@link java.lang.String} into a {@link com.selnotec.domain.type.TimePeriod}.
   *
   * @param input      a JSON-encoded {@link java.lang.String}.
   * @param targetType the desired type of the conversion output.
   * @param errors     a {@link java.util.Collection} that can contain any validation errors that occur
   *                   as a result of trying to perform the conversion.
   * @return a {@link com.selnotec.domain.type.TimePeriod} or null if the conversion failed.
   */
  @Override
  public TimePeriod convert( String input, Class<? extends TimePeriod> targetType, Collection<ValidationError> errors )
  {
    try
    {
      // A dedicated TimePeriod deserializer is used instead of deserializeObject. targetType does
      // not affect the result and is used only in the log messages.
      TimePeriod result = SelnoTecJsonSerializer.INSTANCE.deserializeTimePeriod( input );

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
      // Only JsonSerializerException is handled here. Other runtime exceptions from the serializer
      // propagate to the caller.
      if ( log.isWarnEnabled() )
      {
        log.warn( "Error converting string value: " + input + " to " + targetType.getSimpleName(), ex );
      }
      // Every JSON converter reports failures under this one localizable key. The caller detects
      // the failure from this added error.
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

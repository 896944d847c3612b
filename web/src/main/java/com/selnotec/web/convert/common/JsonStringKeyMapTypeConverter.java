package com.selnotec.web.convert.common;

import com.selnotec.common.json.JsonSerializerException;
import com.selnotec.core.json.SelnoTecJsonSerializer;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import net.sourceforge.stripes.validation.ScopedLocalizableError;
import net.sourceforge.stripes.validation.TypeConverter;
import net.sourceforge.stripes.validation.ValidationError;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts a JSON-encoded string value into a {@link java.util.Map}.
 * <p/>
 * This type converter ensures that if the specified value is not a valid {@link java.util.Map}
 * and error will occur.
 *
 * @see SelnoTecJsonSerializer#deserializeObject(String, Class)
 */
public class JsonStringKeyMapTypeConverter
  implements TypeConverter<Map<String, Object>>
{
  private static final Logger log = LoggerFactory.getLogger( JsonStringKeyMapTypeConverter.class );

  /**
   * Converts the specified JSON-encoded {@link String} into a {@link java.util.Map}.
   *
   * @param input      a JSON-encoded {@link String}.
   * @param targetType the desired type of the conversion output.
   * @param errors     a {@link Collection} that can contain any validation errors that occur
   *                   as a result of trying to perform the conversion.
   * @return a {@link java.util.Map} or null if the conversion failed.
   */
  @Override
  public Map<String, Object> convert( String input, Class<? extends Map<String, Object>> targetType, Collection<ValidationError> errors )
  {
    try
    {
      // This always parses into a plain Map, whatever targetType asks for. targetType appears only
      // in the log messages. The key and value types of the declared Map<String, Object> are not
      // checked here.
      Map<String, Object> result = SelnoTecJsonSerializer.INSTANCE.deserializeObject( input, Map.class );

      if ( log.isDebugEnabled() )
      {
        // The argument array is only allocated when debug logging is on. The result's toString is
        // only invoked then as well.
        log.debug( "Converted string value: {} to {}: {}", new Object[] {input, targetType.getSimpleName(), result} );
      }

      return result;
    }
    catch ( JsonSerializerException ex )
    {
      // Only JsonSerializerException is handled. The guard avoids building the concatenated
      // message when warnings are off.
      if ( log.isWarnEnabled() )
      {
        log.warn( "Error converting string value: " + input + " to " + targetType.getSimpleName(), ex );
      }
      // This shared key reports the failure. The null returned below carries no error detail.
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

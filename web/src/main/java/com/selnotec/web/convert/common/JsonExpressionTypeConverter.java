package com.selnotec.web.convert.common;

import com.selnotec.common.json.JsonSerializerException;
import com.selnotec.core.json.SelnoTecJsonSerializer;
import com.selnotec.domain.model.common.Expression;

import java.util.Collection;
import java.util.Locale;

import net.sourceforge.stripes.validation.ScopedLocalizableError;
import net.sourceforge.stripes.validation.TypeConverter;
import net.sourceforge.stripes.validation.ValidationError;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts a JSON-encoded string value into an {@link Expression}.
 * <p/>
 * This type converter ensures that if the specified value is not a valid {@link Expression}
 * and error will occur.
 *
 * @see SelnoTecJsonSerializer#deserializeObject(String, Class)
 */
public class JsonExpressionTypeConverter
  implements TypeConverter<Expression>
{
  private static final Logger log = LoggerFactory.getLogger( JsonExpressionTypeConverter.class );

  /**
   * Converts the specified JSON-encoded {@link String} into an {@link Expression}.
   *
   * @param input      a JSON-encoded {@link String}.
   * @param targetType the desired type of the conversion output.
   * @param errors     a {@link Collection} that can contain any validation errors that occur
   *                   as a result of trying to perform the conversion.
   * @return an {@link Expression} or null if the conversion failed.
   */
  @Override
  public Expression convert( String input, Class<? extends Expression> targetType, Collection<ValidationError> errors )
  {
    try
    {
      // Deserializes into the requested targetType, which may be a subclass of Expression, so the
      // bound property receives that concrete type.
      Expression result = SelnoTecJsonSerializer.INSTANCE.deserializeObject( input, targetType );

      // The guard skips the debug call when debug logging is off. Unlike the other JSON
      // converters, this one does not log the resulting object.
      if ( log.isDebugEnabled() )
      {
        log.debug( "Converted string value: {} to {}", input, targetType.getSimpleName() );
      }

      return result;
    }
    catch ( JsonSerializerException ex )
    {
      // Only JsonSerializerException reaches this block. Any other runtime exception from the
      // serializer passes on to the caller.
      if ( log.isWarnEnabled() )
      {
        log.warn( "Error converting string value: " + input + " to " + targetType.getSimpleName(), ex );
      }
      // The caller learns of the failure from this error, not from the null return. Every JSON
      // converter shares this key.
      errors.add( new ScopedLocalizableError( "converter.json", "invalidValue" ) );

      return null;
    }
  }

  /**
   * The locale is ignored because parsing the JSON does not depend on it.
   */
  @Override
  public void setLocale( Locale locale )
  {
  }
}

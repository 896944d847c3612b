/*
 * Converts a JSON request value into a User for Stripes binding. When the input cannot be
 * deserialized, the converter logs a warning, adds a localizable validation error to the supplied
 * collection and returns null. It does not use the locale.
 */
package com.selnotec.web.convert.security;

import com.selnotec.common.json.JsonSerializerException;
import com.selnotec.core.json.SelnoTecJsonSerializer;
import com.selnotec.domain.model.security.User;

import java.util.Collection;
import java.util.Locale;

import net.sourceforge.stripes.validation.ScopedLocalizableError;
import net.sourceforge.stripes.validation.TypeConverter;
import net.sourceforge.stripes.validation.ValidationError;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * String to {@link User} converter. The input string has to
 * be a JSON string representing a {@code User} object.
 */
public class JsonUserTypeConverter
  implements TypeConverter<User>
{
  private static final Logger log = LoggerFactory.getLogger( JsonUserTypeConverter.class );

  @Override
  public User convert( String input, Class<? extends User> targetType, Collection<ValidationError> errors )
  {
    try
    {
      // The serializer signals malformed input with JsonSerializerException. Any other exception
      // is not caught here.
      User result = SelnoTecJsonSerializer.INSTANCE.deserializeUser( input );

      if ( log.isDebugEnabled() )
      {
        log.debug( "Converted string value: {} to {}", input, targetType.getSimpleName() );
      }

      return result;
    }
    catch ( JsonSerializerException e )
    {
      if ( log.isWarnEnabled() )
      {
        log.warn( "Error converting string value: " + input + " to " + targetType.getSimpleName(), e );
      }

      // Uses the same "converter.json"/"invalidValue" error as the group converter, so both show
      // the same message. The null return leaves the target property unset.
      errors.add( new ScopedLocalizableError( "converter.json", "invalidValue" ) );
      return null;
    }
  }

  @Override
  public void setLocale( Locale locale )
  {
    // not used
  }
}

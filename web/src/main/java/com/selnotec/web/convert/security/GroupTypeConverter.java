/*
 * Turns a request parameter string into a Group by parsing it as JSON through the shared
 * serializer instance. If parsing fails, it logs the failure and adds a Stripes validation error,
 * returning null instead of throwing.
 */
package com.selnotec.web.convert.security;

import com.selnotec.common.json.JsonSerializerException;
import com.selnotec.core.json.SelnoTecJsonSerializer;
import com.selnotec.domain.model.security.Group;

import java.util.Collection;
import java.util.Locale;

import net.sourceforge.stripes.validation.ScopedLocalizableError;
import net.sourceforge.stripes.validation.TypeConverter;
import net.sourceforge.stripes.validation.ValidationError;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupTypeConverter implements TypeConverter<Group>
{
  private static final Logger log = LoggerFactory.getLogger( GroupTypeConverter.class );

  /**
   * The locale is ignored because the conversion never reads it.
   */
  @Override
  public void setLocale( Locale locale )
  {
  }

  @Override
  public Group convert( String input, Class<? extends Group> targetType,
                        Collection<ValidationError> errors )
  {
    try
    {
      Group result = SelnoTecJsonSerializer.INSTANCE.deserializeGroup( input );

      // The guard skips the getSimpleName call when debug logging is off.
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
        // Concatenation builds this message before warn runs, so the guard avoids that work.
        log.warn( "Error converting string value: " + input + " to " + targetType.getSimpleName(), e );
      }

      // Reports the failure under the converter.json scope with key invalidValue.
      errors.add( new ScopedLocalizableError( "converter.json", "invalidValue" ) );

      return null;
    }
  }
}

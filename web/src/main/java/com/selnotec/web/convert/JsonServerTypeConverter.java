/*
 * Turns a JSON string into a Server for Stripes form binding, using the shared SelnoTec
 * serializer; a string that cannot be parsed is logged, recorded as a localizable validation
 * error, and yields null rather than an exception.
 */
package com.selnotec.web.convert;

import com.selnotec.core.json.SelnoTecJsonSerializer;
import com.selnotec.domain.model.server.Server;
import com.fenrilin.common.json.JsonSerializerException;

import java.util.Collection;
import java.util.Locale;

import net.sourceforge.stripes.validation.ScopedLocalizableError;
import net.sourceforge.stripes.validation.TypeConverter;
import net.sourceforge.stripes.validation.ValidationError;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts JSON representation of a {@link Server SelnoTec Server entity} to a {@code Server} instance.
 */
public class JsonServerTypeConverter
    implements TypeConverter<Server>
{
  private static final Logger log = LoggerFactory.getLogger( JsonServerTypeConverter.class );

  @Override
  public void setLocale( Locale locale )
  {
    // we don't do any locale-specific conversion so we can ignore this
  }

  @Override
  public Server convert( String input, Class<? extends Server> targetType, Collection<ValidationError> errors )
  {
    try
    {
      // Deserializes into the requested targetType rather than Server itself, so a Server subtype
      // asked for by the caller is the type built.
      Server server = SelnoTecJsonSerializer.INSTANCE.deserializeObject( input, targetType );

      // The guard skips building the argument array when debug output is off.
      if ( log.isDebugEnabled() )
      {
        log.debug( "Converted string value: {} to {}: {}", new Object[] { input, targetType.getSimpleName(), server } );
      }

      return server;
    }
    catch ( JsonSerializerException e )
    {
      if ( log.isWarnEnabled() )
      {
        log.warn( "Error converting string value: " + input + " to " + targetType.getSimpleName(), e );
      }

      // The error is looked up under the "converter.jsonServer" scope with the "invalidValue" key,
      // and null is returned instead of a partial object.
      errors.add( new ScopedLocalizableError( "converter.jsonServer", "invalidValue" ) );
      return null;
    }
  }
}

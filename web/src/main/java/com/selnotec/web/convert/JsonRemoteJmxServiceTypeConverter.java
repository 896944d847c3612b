/*
 * Stripes type converter that turns a JSON request parameter into a RemoteJmxService by
 * deserializing it with the shared SelnoTecJsonSerializer. On success the object is returned. On a
 * JsonSerializerException a localizable validation error is added to the supplied list and null is
 * returned, so Stripes reports a validation failure instead of the exception propagating.
 */
package com.selnotec.web.convert;

import com.selnotec.common.json.JsonSerializerException;
import com.selnotec.core.json.SelnoTecJsonSerializer;
import com.selnotec.domain.model.jmx.RemoteJmxService;

import java.util.Collection;
import java.util.Locale;

import net.sourceforge.stripes.validation.ScopedLocalizableError;
import net.sourceforge.stripes.validation.TypeConverter;
import net.sourceforge.stripes.validation.ValidationError;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonRemoteJmxServiceTypeConverter implements TypeConverter<RemoteJmxService>
{
  private static final Logger log = LoggerFactory.getLogger ( JsonRemoteJmxServiceTypeConverter.class );

  // ------------------------------------------------------------------------
  //
  // TypeConverter interface
  //
  // ------------------------------------------------------------------------

  @SuppressWarnings ( "unchecked" )
  @Override
  public RemoteJmxService convert ( String input, Class<? extends RemoteJmxService> targetType, Collection<ValidationError> errors )
  {
    try
    {
      RemoteJmxService result = SelnoTecJsonSerializer.INSTANCE.deserializeObject ( input, targetType );

      if ( log.isDebugEnabled () )
      {
        log.debug ( "Converted string value: {} to {}: {}", input, targetType.getSimpleName (), result );
      }

      return result;
    }
    catch ( JsonSerializerException e )
    {
      if ( log.isWarnEnabled () )
      {
        log.warn ( "Error converting string value: " + input + " to " + targetType.getSimpleName (), e );
      }

      // The error uses message scope converter.json and key invalidValue, the same pair as the
      // scheduler connection converter.
      errors.add ( new ScopedLocalizableError ( "converter.json", "invalidValue" ) );
      return null;
    }
  }

  /**
   * The locale is ignored, since conversion depends only on the JSON text.
   */
  @Override
  public void setLocale ( Locale locale )
  {
  }
}

package com.selnotec.web.convert.message.channel;

import com.selnotec.common.json.JsonSerializerException;
import com.selnotec.core.json.SelnoTecJsonSerializer;
import com.selnotec.domain.model.message.channel.MessageChannelProfile;

import java.util.Collection;
import java.util.Locale;

import net.sourceforge.stripes.validation.ScopedLocalizableError;
import net.sourceforge.stripes.validation.TypeConverter;
import net.sourceforge.stripes.validation.ValidationError;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts a JSON-encoded string value into a {@link MessageChannelProfile}.
 * <p/>
 * This type converter ensures that if the specified value is not a valid {@link MessageChannelProfile}
 * and error will occur.
 *
 * @see SelnoTecJsonSerializer#deserializeMessageChannelProfile(String)
 */
public class JsonMessageChannelProfileTypeConverter
  implements TypeConverter<MessageChannelProfile>
{
  private static final Logger log = LoggerFactory.getLogger( JsonMessageChannelProfileTypeConverter.class );

  /**
   * Converts the specified JSON-encoded {@link java.lang.String} into a {@link MessageChannelProfile}.
   *
   * @param input      a JSON-encoded {@link java.lang.String}.
   * @param targetType the desired type of the conversion output.
   * @param errors     a {@link java.util.Collection} that can contain any validation errors that occur
   *                   as a result of trying to perform the conversion.
   * @return a {@link MessageChannelProfile} or null if the conversion failed.
   */
  @Override
  public MessageChannelProfile convert( String input, Class<? extends MessageChannelProfile> targetType, Collection<ValidationError> errors )
  {
    try
    {
      // A dedicated deserializer builds the MessageChannelProfile, and targetType is never passed
      // to it. Asking for a subclass therefore has no effect beyond the log messages.
      MessageChannelProfile result = SelnoTecJsonSerializer.INSTANCE.deserializeMessageChannelProfile( input );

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
      // Only JsonSerializerException is handled. Other runtime exceptions reach the caller
      // unchanged. The guard skips building the concatenated warning message when warnings are
      // off.
      if ( log.isWarnEnabled() )
      {
        log.warn( "Error converting string value: " + input + " to " + targetType.getSimpleName(), ex );
      }
      // This shared key signals the failure to the caller. The null returned below carries no
      // detail of its own.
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

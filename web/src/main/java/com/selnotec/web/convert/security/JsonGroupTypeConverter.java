/*
 * Converts a JSON request value into a Group for Stripes binding, then replaces the user on each
 * of the group's user-group entries with the user loaded by id from the user service. Malformed
 * JSON is logged as a warning and reported as a localizable validation error, and the converter
 * then returns null.
 */
package com.selnotec.web.convert.security;

import com.selnotec.common.json.JsonSerializerException;
import com.selnotec.common.spring.SpringContext;
import com.selnotec.core.json.SelnoTecJsonSerializer;
import com.selnotec.core.security.IUserService;
import com.selnotec.domain.model.security.Group;
import com.selnotec.domain.model.security.UserGroup;

import java.util.Collection;
import java.util.Locale;

import net.sourceforge.stripes.validation.ScopedLocalizableError;
import net.sourceforge.stripes.validation.TypeConverter;
import net.sourceforge.stripes.validation.ValidationError;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * String to {@link Group} converter. The input string has to
 * be a JSON string representing a {@code Group} object.
 */
public class JsonGroupTypeConverter
  implements TypeConverter<Group>
{
  private static final Logger log = LoggerFactory.getLogger( JsonGroupTypeConverter.class );

  @Override
  public Group convert( String input, Class<? extends Group> targetType, Collection<ValidationError> errors )
  {
    try
    {
      // Malformed input makes the serializer throw JsonSerializerException, which the catch below
      // turns into a validation error.
      Group result = SelnoTecJsonSerializer.INSTANCE.deserializeGroup( input );
      // Runs only after a successful parse. Every entry must already carry a user with an id;
      // otherwise the NullPointerException escapes, because the catch handles only
      // JsonSerializerException.
      replaceUsersInUserGroupStubs( result );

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

      // Stripes attaches this error, scoped by "converter.json" and "invalidValue", to the bound
      // field. The null result leaves the property unset.
      errors.add( new ScopedLocalizableError( "converter.json", "invalidValue" ) );
      return null;
    }
  }

  @Override
  public void setLocale( Locale locale )
  {
    // not used
  }

  /**
   * Looks up the user service in the current Spring context on each call, so that context must be
   * available. Each entry is updated in place by index, and an empty user-group list leaves the
   * group unchanged.
   */
  private void replaceUsersInUserGroupStubs( Group group )
  {
    IUserService userService = SpringContext.getCurrent().getBean( IUserService.class );

    for ( int i = 0; i < group.getUserGroup().size(); i++ )
    {
      UserGroup userGroup = group.getUserGroup().get( i );
      userGroup.setUser( userService.getUserById( userGroup.getUser().getId() ) );
    }
  }
}

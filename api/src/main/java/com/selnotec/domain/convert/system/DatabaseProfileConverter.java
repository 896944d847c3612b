/*
 * Looks up a DatabaseProfile by its name through DatabaseProfile.valueOf. Only this direction is
 * offered, through the single INSTANCE.
 */
package com.selnotec.domain.convert.system;

import com.selnotec.domain.model.system.DatabaseProfile;

/**
 * Converts {@link DatabaseProfile} from its name.
 */
public final class DatabaseProfileConverter
{
  public static final DatabaseProfileConverter INSTANCE = new DatabaseProfileConverter ();

  private DatabaseProfileConverter ()
  {
  }

  public DatabaseProfile fromString ( String value )
  {
    return DatabaseProfile.valueOf ( value );
  }
}

package com.selnotec.common.web.stripes.convert;

import java.util.Collection;
import java.util.Locale;

import net.sourceforge.stripes.validation.ScopedLocalizableError;
import net.sourceforge.stripes.validation.TypeConverter;
import net.sourceforge.stripes.validation.ValidationError;

/**
 * Converts a locale in its {@link Locale#toString()} form, e.g. {@code de_DE}, to a {@link Locale}.
 * Registered for {@link Locale} through the Stripes {@code Extension.Packages}.
 */
public class LocaleTypeConverter
    implements TypeConverter<Locale>
{
    /**
     * {@inheritDoc}
     */
    @Override
    public void setLocale( Locale locale )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Locale convert( String input, Class<? extends Locale> targetType, Collection<ValidationError> errors )
    {
        String[] parts = input.trim().split( "_", 3 );
        if ( parts[0].isEmpty() )
        {
            errors.add( new ScopedLocalizableError( "converter.locale", "invalidLocale" ) );
            return null;
        }
        return new Locale( parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "" );
    }
}

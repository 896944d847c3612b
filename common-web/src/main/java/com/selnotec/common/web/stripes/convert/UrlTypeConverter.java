package com.selnotec.common.web.stripes.convert;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

import net.sourceforge.stripes.validation.ScopedLocalizableError;
import net.sourceforge.stripes.validation.TypeConverter;
import net.sourceforge.stripes.validation.ValidationError;

/**
 * Converts an absolute URL such as {@code http://host/image.png} to a {@link URL}.
 * Registered for {@link URL} through the Stripes {@code Extension.Packages}.
 */
public class UrlTypeConverter
    implements TypeConverter<URL>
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
    public URL convert( String input, Class<? extends URL> targetType, Collection<ValidationError> errors )
    {
        try
        {
            return new URL( input.trim() );
        }
        catch ( MalformedURLException e )
        {
            errors.add( new ScopedLocalizableError( "converter.url", "invalidUrl" ) );
            return null;
        }
    }
}

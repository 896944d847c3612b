/*
 * Turns the ExtJS filter parameter into a DataFilter. It parses the input as a JSON list and maps
 * each object to one DataFilter.Item, in array order. Malformed input does not throw: it is
 * logged, reported to Stripes as the error converter.json.invalidValue and answered with null.
 */
package com.selnotec.common.web.stripes.convert.extjs;

import com.selnotec.common.json.JacksonJsonSerializer;
import com.selnotec.common.json.JsonSerializerException;
import com.selnotec.common.web.stripes.action.data.DataFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sourceforge.stripes.validation.ScopedLocalizableError;
import net.sourceforge.stripes.validation.TypeConverter;
import net.sourceforge.stripes.validation.ValidationError;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts the ExtJS {@code filter} parameter, a JSON array such as
 * {@code [{"property":"username","value":"adm"}]} (optionally with an {@code "operator"}), to a
 * {@link DataFilter}.
 */
public class ExtJsDataFilterTypeConverter
    implements TypeConverter<DataFilter>
{
    private static final Logger log = LoggerFactory.getLogger( ExtJsDataFilterTypeConverter.class );

    /**
     * One serializer instance is shared by every conversion; the converter keeps no other state.
     */
    private static final JacksonJsonSerializer JSON = new JacksonJsonSerializer();

    /**
     * {@inheritDoc}
     */
    @Override
    public DataFilter convert( String input, Class<? extends DataFilter> targetType, Collection<ValidationError> errors )
    {
        try
        {
            List<DataFilter.Item> items = new ArrayList<DataFilter.Item>();
            for ( Object o : JSON.deserializeObject( input, List.class ) )
            {
                // Throwing here sends a non-object element, such as a bare string in the array,
                // down the same error path as unparsable JSON.
                if ( !( o instanceof Map ) )
                {
                    throw new JsonSerializerException( "Filter item is not a JSON object: " + o );
                }
                Map<?, ?> item = (Map<?, ?>) o;
                // A missing key yields null, so an item without an operator is kept with a null
                // operator. A non-string property or operator throws ClassCastException, which is
                // caught below. The value is passed on uncast.
                items.add( new DataFilter.Item( (String) item.get( "property" ), (String) item.get( "operator" ), item.get( "value" ) ) );
            }
            return new DataFilter( items );
        }
        catch ( JsonSerializerException | ClassCastException e )
        {
            log.warn( "Error converting string value: " + input + " to " + targetType.getSimpleName(), e );
            errors.add( new ScopedLocalizableError( "converter.json", "invalidValue" ) );
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLocale( Locale locale )
    {
        // not used
    }
}

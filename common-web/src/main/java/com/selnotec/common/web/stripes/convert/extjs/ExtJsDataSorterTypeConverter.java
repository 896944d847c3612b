/*
 * Turns the ExtJS sort parameter into a DataSorter. It parses the input as a JSON list and turns
 * each object into one DataSorter.Item, kept in array order. Failures are logged, reported as
 * converter.json.invalidValue and answered with null rather than thrown.
 */
package com.selnotec.common.web.stripes.convert.extjs;

import com.selnotec.common.json.JacksonJsonSerializer;
import com.selnotec.common.json.JsonSerializerException;
import com.selnotec.common.web.stripes.action.data.DataSorter;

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
 * Converts the ExtJS {@code sort} parameter, a JSON array such as
 * {@code [{"property":"username","direction":"ASC"}]}, to a {@link DataSorter}. A direction other
 * than {@code DESC} sorts ascending.
 */
public class ExtJsDataSorterTypeConverter
    implements TypeConverter<DataSorter>
{
    private static final Logger log = LoggerFactory.getLogger( ExtJsDataSorterTypeConverter.class );

    private static final JacksonJsonSerializer JSON = new JacksonJsonSerializer();

    /**
     * {@inheritDoc}
     */
    @Override
    public DataSorter convert( String input, Class<? extends DataSorter> targetType, Collection<ValidationError> errors )
    {
        try
        {
            List<DataSorter.Item> items = new ArrayList<DataSorter.Item>();
            for ( Object o : JSON.deserializeObject( input, List.class ) )
            {
                if ( !( o instanceof Map ) )
                {
                    // A non-object element, such as a number, is treated like unparsable JSON and
                    // reported through the catch below.
                    throw new JsonSerializerException( "Sort item is not a JSON object: " + o );
                }
                Map<?, ?> item = (Map<?, ?>) o;
                // The flag is true (ascending) unless direction equals DESC ignoring case: "desc"
                // gives false, "ASC" gives true, and a missing direction gives true because
                // equalsIgnoreCase(null) is false. A non-string property or direction throws
                // ClassCastException, which is caught below.
                items.add( new DataSorter.Item( (String) item.get( "property" ), !"DESC".equalsIgnoreCase( (String) item.get( "direction" ) ) ) );
            }
            // An empty array is not an error; it yields a DataSorter with no items.
            return new DataSorter( items );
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

package com.selnotec.common.web.stripes;

import com.selnotec.common.CommonConst;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sourceforge.stripes.validation.ValidationError;
import net.sourceforge.stripes.validation.ValidationErrors;

/**
 * Helpers for Stripes.
 */
public final class StripesUtils
{
    private StripesUtils()
    {
    }

    /**
     * Returns the validation errors as text for logs: one line per error, {@code field: message}.
     *
     * @param errors validation errors.
     * @param locale locale of the messages.
     * @return the errors as text.
     */
    public static String dumpValidationErrors( ValidationErrors errors, Locale locale )
    {
        StringBuilder dump = new StringBuilder();
        for ( Map.Entry<String, List<ValidationError>> entry : errors.entrySet() )
        {
            for ( ValidationError error : entry.getValue() )
            {
                dump.append( entry.getKey() ).append( ": " ).append( error.getMessage( locale ) ).append( CommonConst.NL );
            }
        }
        return dump.toString();
    }
}

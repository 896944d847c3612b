package com.selnotec.common.web.stripes.action.extjs;

import com.selnotec.common.i18n.I18n;
import com.selnotec.common.json.JacksonJsonSerializer;
import com.selnotec.common.json.JsonDataMap;
import com.selnotec.common.json.JsonSerializer;
import com.selnotec.common.web.stripes.action.ActionBase;
import com.selnotec.common.web.stripes.action.AjaxActionErrorType;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.StreamingResolution;
import net.sourceforge.stripes.validation.ValidationError;
import net.sourceforge.stripes.validation.ValidationErrors;

/**
 * Base class of action beans that answer AJAX requests of an ExtJS client with JSON.
 * <p>
 * Failures are answered as {@code {success: false, errorType, errors: [{field, msg}]}}, where
 * {@code errorType} is an {@link AjaxActionErrorType} and {@code field} is present for field
 * validation errors only. Validation errors found by Stripes are answered the same way.
 */
public abstract class ExtJsAjaxActionBase
    extends ActionBase
{
    /**
     * Answers the validation errors of the request as JSON (see {@link #createJsonValidationErrorsResolution()}).
     *
     * @param errors validation errors of the request.
     * @return the JSON resolution.
     * @throws Exception in overriding methods.
     */
    @Override
    public Resolution handleValidationErrors( ValidationErrors errors )
        throws Exception
    {
        return createJsonValidationErrorsResolution();
    }

    /**
     * Returns the serializer that renders the JSON responses; a {@link JacksonJsonSerializer} by default.
     *
     * @return the JSON serializer.
     */
    protected JsonSerializer getJsonSerializer()
    {
        return DefaultJsonSerializerHolder.INSTANCE;
    }

    /**
     * Returns a resolution that streams the object serialized as JSON (UTF-8).
     *
     * @param data object to serialize.
     * @return the JSON resolution.
     */
    protected Resolution createJsonResolution( Object data )
    {
        StreamingResolution resolution = new StreamingResolution( "application/json", getJsonSerializer().serializeObject( data ) );
        resolution.setCharacterEncoding( "UTF-8" );
        return resolution;
    }

    /**
     * Returns a JSON resolution reporting an application error with the localized message.
     *
     * @param msgKey message key (see {@link #getLocalizedMessage}).
     * @param args   message arguments.
     * @return the JSON resolution.
     */
    protected Resolution createJsonApplicationErrorResolution( String msgKey, Object... args )
    {
        JsonDataMap jsError = new JsonDataMap();
        jsError.put( "msg", getLocalizedMessage( msgKey, args ) );

        List<Map<String, Object>> jsErrors = new ArrayList<Map<String, Object>>();
        jsErrors.add( jsError );

        return createJsonErrorResolution( AjaxActionErrorType.APPLICATION, jsErrors );
    }

    /**
     * Returns a JSON resolution reporting the validation errors of the request. The error type
     * is {@link AjaxActionErrorType#VALIDATION} if there are field errors, else
     * {@link AjaxActionErrorType#APPLICATION}.
     *
     * @return the JSON resolution.
     */
    protected Resolution createJsonValidationErrorsResolution()
    {
        ValidationErrors validationErrors = getContext().getValidationErrors();

        List<Map<String, Object>> jsErrors = new ArrayList<Map<String, Object>>();
        for ( Map.Entry<String, List<ValidationError>> entry : validationErrors.entrySet() )
        {
            boolean global = ValidationErrors.GLOBAL_ERROR.equals( entry.getKey() );
            for ( ValidationError error : entry.getValue() )
            {
                JsonDataMap jsError = new JsonDataMap();
                if ( !global )
                {
                    jsError.put( "field", entry.getKey() );
                }
                jsError.put( "msg", error.getMessage( getLocale() ) );
                jsErrors.add( jsError );
            }
        }

        AjaxActionErrorType errorType = validationErrors.hasFieldErrors() ? AjaxActionErrorType.VALIDATION : AjaxActionErrorType.APPLICATION;
        return createJsonErrorResolution( errorType, jsErrors );
    }

    /**
     * Adds a validation error with the localized message for the field.
     *
     * @param field  name of the request field.
     * @param msgKey message key (see {@link #getLocalizedMessage}).
     * @param args   message arguments.
     */
    protected void addLocalizedFieldValidationError( String field, String msgKey, Object... args )
    {
        getContext().getValidationErrors().add( field, createLocalizedError( msgKey, args ) );
    }

    /**
     * Adds an application error with the localized message to the validation errors, so that
     * it is reported by {@link #createJsonValidationErrorsResolution()}.
     *
     * @param msgKey message key (see {@link #getLocalizedMessage}).
     * @param args   message arguments.
     */
    protected void addLocalizedAppError( String msgKey, Object... args )
    {
        addLocalizedValidationError( msgKey, args );
    }

    /**
     * @return formatting helper for the locale of the request.
     */
    protected I18n getI18n()
    {
        return new I18n( getLocale() );
    }

    /**
     * @return the name of the principal authenticated for the request, or {@code null} if none.
     */
    protected String getCurrentPrincipalName()
    {
        Principal principal = getRequest().getUserPrincipal();
        return principal == null ? null : principal.getName();
    }

    private Resolution createJsonErrorResolution( AjaxActionErrorType errorType, List<Map<String, Object>> jsErrors )
    {
        JsonDataMap jsRoot = new JsonDataMap();
        jsRoot.put( "success", Boolean.FALSE );
        jsRoot.put( "errorType", errorType );
        jsRoot.put( "errors", jsErrors );
        return createJsonResolution( jsRoot );
    }

    /**
     * Holds the default serializer, created at first use only, as subclasses usually bring their own.
     */
    private static final class DefaultJsonSerializerHolder
    {
        private static final JsonSerializer INSTANCE = new JacksonJsonSerializer();
    }
}

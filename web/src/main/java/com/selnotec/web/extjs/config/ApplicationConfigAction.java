/*
 * Saves changed application settings sent by an Ext JS client and answers with the full list of
 * settings. The "saveChanges" event takes a map of setting keys to new values, parsed from JSON.
 * It hands that map to the config service and then reads every entry back. It returns them,
 * converted by the JSON converter service, under "data".
 */
package com.selnotec.web.extjs.config;

import com.selnotec.common.json.JsonDataMap;
import com.selnotec.core.config.IApplicationConfigService;
import com.selnotec.core.json.IJsonConverterService;
import com.selnotec.domain.model.config.ApplicationConfigEntry;
import com.selnotec.domain.model.security.Permission;
import com.selnotec.domain.security.RequiresAnyPermissions;
import com.selnotec.domain.security.RequiresAuthentication;
import com.selnotec.web.SelnoTecExtJsAjaxActionBase;
import com.selnotec.web.convert.common.JsonStringKeyMapTypeConverter;
import com.selnotec.web.stripes.interceptor.license.CheckLicense;

import java.util.Collection;
import java.util.Map;

import net.sourceforge.stripes.action.HandlesEvent;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.UrlBinding;
import net.sourceforge.stripes.integration.spring.SpringBean;
import net.sourceforge.stripes.validation.Validate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiresAuthentication
@CheckLicense
@UrlBinding( "/config/ApplicationConfig.action" )
public class ApplicationConfigAction
    extends SelnoTecExtJsAjaxActionBase
{
    private static final Logger log = LoggerFactory.getLogger( ApplicationConfigAction.class );

    @SpringBean( "applicationConfigService" )
    private IApplicationConfigService applicationConfigService;

    /**
     * Required only for "saveChanges" and built from a JSON object with string keys by the
     * converter; it has a setter for binding but no getter.
     */
    @Validate( required = true, on = "saveChanges", converter = JsonStringKeyMapTypeConverter.class )
    private Map<String, Object> changes;

    @SpringBean( "jsonConverterService" )
    private IJsonConverterService jsonConverterService;

    public ApplicationConfigAction()
    {
    }

    @RequiresAnyPermissions( Permission.APP_SETTINGS_UPDATE )
    @HandlesEvent( "saveChanges" )
    public Resolution onSaveChanges()
    {
        // Changes are applied before the entries are read, so the response shows the values just
        // saved.
        applicationConfigService.applyChanges( changes );

        JsonDataMap jsRoot = new JsonDataMap();
        jsRoot.put( "success", Boolean.TRUE );

        Collection<ApplicationConfigEntry> entries = applicationConfigService.getEntries();

        // All entries are returned, not only the changed ones, so the client can reload its whole
        // settings list from a single response.
        jsRoot.put( "data", jsonConverterService.convertConfigEntryList( entries ) );

        return createJsonResolution( jsRoot );
    }

    public void setChanges( Map<String, Object> changes )
    {
        this.changes = changes;
    }
}

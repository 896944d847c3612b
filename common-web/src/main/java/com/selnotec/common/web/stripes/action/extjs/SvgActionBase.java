package com.selnotec.common.web.stripes.action.extjs;

import com.selnotec.common.io.IOUtils;
import com.selnotec.common.json.JsonDataMap;
import com.selnotec.common.web.stripes.action.ActionException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import net.sourceforge.stripes.action.HandlesEvent;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.StreamingResolution;
import net.sourceforge.stripes.validation.Validate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class of actions that let the client save an SVG image (e.g. a chart) as a file: the
 * {@code prepare} event stores the posted {@code svgData} in a temporary file and answers its
 * {@code handle}; the {@code download} event streams that file once as an attachment and deletes it.
 */
public abstract class SvgActionBase
    extends ExtJsAjaxActionBase
{
    private static final Logger log = LoggerFactory.getLogger( SvgActionBase.class );

    private static final String FILE_PREFIX = "svg-";

    private static final String FILE_SUFFIX = ".svg";

    @Validate( required = true, on = "download" )
    private String handle;

    @Validate( required = true, on = "prepare" )
    private String svgData;

    public String getHandle()
    {
        return handle;
    }

    public void setHandle( String handle )
    {
        this.handle = handle;
    }

    public String getSvgData()
    {
        return svgData;
    }

    public void setSvgData( String svgData )
    {
        this.svgData = svgData;
    }

    @HandlesEvent( "prepare" )
    public Resolution onPrepare()
    {
        try
        {
            File svgFile = File.createTempFile( FILE_PREFIX, FILE_SUFFIX, getTempDir() );
            IOUtils.writeFully( svgFile, svgData );

            JsonDataMap jsData = new JsonDataMap();
            jsData.put( "handle", svgFile.getName().substring( FILE_PREFIX.length() ) );

            JsonDataMap jsRoot = new JsonDataMap();
            jsRoot.put( "success", Boolean.TRUE );
            jsRoot.put( "data", jsData );
            return createJsonResolution( jsRoot );
        }
        catch ( IOException e )
        {
            throw new ActionException( "Error preparing SVG file.", e );
        }
    }

    @HandlesEvent( "download" )
    public Resolution onDownload()
    {
        File tempDir = getTempDir();
        File svgFile = new File( tempDir, FILE_PREFIX + handle );

        // reject handles that point outside the temporary directory
        if ( !tempDir.equals( svgFile.getParentFile() ) || !svgFile.exists() )
        {
            log.error( "Invalid SVG file handle: {}", handle );
            return null;
        }

        byte[] bytes;
        try
        {
            bytes = IOUtils.readBytesFully( svgFile );
        }
        catch ( IOException e )
        {
            log.error( "Error reading SVG file: " + svgFile, e );
            return null;
        }
        svgFile.delete();

        StreamingResolution resolution = new StreamingResolution( "image/svg+xml", new ByteArrayInputStream( bytes ) );
        resolution.setFilename( svgFile.getName() );
        return resolution;
    }

    /**
     * @return the existing directory of the temporary SVG files.
     */
    protected abstract File getTempDir();
}

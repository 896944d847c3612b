package com.selnotec.web.extjs;

import com.selnotec.api.web.initializer.IApplicationInitializer;
import com.selnotec.common.CommonConst;
import com.selnotec.common.io.IOUtils;
import com.selnotec.common.json.JsonDataMap;
import com.selnotec.common.web.stripes.action.ActionException;
import com.selnotec.domain.security.RequiresAuthentication;
import com.selnotec.web.SelnoTecExtJsAjaxActionBase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import net.sourceforge.stripes.action.HandlesEvent;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.StreamingResolution;
import net.sourceforge.stripes.action.UrlBinding;
import net.sourceforge.stripes.integration.spring.SpringBean;
import net.sourceforge.stripes.validation.Validate;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Action that stores HTML log data as a plain-text temporary log file and lets the user download it.
 *
 */
@RequiresAuthentication
@UrlBinding(value = "/SaveLog.action")
public class SaveLogAction
        extends SelnoTecExtJsAjaxActionBase
{
    private static final Logger log = LoggerFactory.getLogger( SaveLogAction.class );

    @SpringBean("applicationInitializer")
    private IApplicationInitializer applicationInitializer;

    // request params

    @Validate(required = true, on = "download")
    private String handle;

    @Validate(required = true, on = "prepare")
    private String htmlLogData;


    public SaveLogAction()
    {
    }

    public String getHandle()
    {
        return handle;
    }

    public void setHandle( String handle )
    {
        this.handle = handle;
    }

    public String getHtmlLogData()
    {
        return htmlLogData;
    }

    public void setHtmlLogData( String htmlLogData )
    {
        this.htmlLogData = htmlLogData;
    }

    @HandlesEvent("download")
    public Resolution onDownload()
    {
        // A handle is the temp file name without the prefix, e.g. file "log-12345.log" has handle
        // "12345.log".
        File logFile = getFilePathFromHandle( handle );

        // reject handles that point outside the temporary directory
        if ( !prepareAndGetTempDir().equals( logFile.getParentFile() ) )
        {
            log.error( "Invalid log file handle." );

            return null;
        }

        if ( logFile.exists() )
        {
            // The whole file is read into memory before it is deleted, so the response stream does
            // not need the file. Each handle can therefore be downloaded only once.
            byte[] bytes;

            try
            {
                // read the file
                bytes = IOUtils.readBytesFully( logFile );
            }
            catch ( IOException e )
            {
                log.error( "Error reading image file: " + logFile, e );

                return null;
            }

            // delete the file, we don't need it anymore
            logFile.delete();

            // create a streaming resolution that will do the actual file data download
            StreamingResolution res = new StreamingResolution( "text/plain", new ByteArrayInputStream( bytes ) );
            res.setFilename( logFile.getName() );

            return res;
        }
        else
        {
            log.error( "Log file: " + logFile + " does not exist." );

            return null;
        }
    }

    @HandlesEvent("prepare")
    public Resolution onPrepare()
    {
        try
        {
            // createTempFile picks a unique name in the temp directory. Its prefix must have at
            // least three characters, which "log-" has.
            File logFile = File.createTempFile( getLogFilePrefix(), getLogFileSuffix(), prepareAndGetTempDir() );
            log.debug( "Successfully created temporary log file: {}", logFile.getAbsolutePath() );

            String rawLogData = removeHtmlMarkup( htmlLogData );
            IOUtils.writeFully( logFile, rawLogData );

            JsonDataMap jsRoot = new JsonDataMap();
            jsRoot.put( "success", Boolean.TRUE );

            JsonDataMap jsData = new JsonDataMap();
            jsData.put( "handle", getHandleForFilePath( logFile ) );
            jsRoot.put( "data", jsData );

            return createJsonResolution( jsRoot );
        }
        catch ( Exception e )
        {
            throw new ActionException( "Error preparing log file.", e );
        }
    }

    /**
     * Both directions of the handle mapping use this prefix, so an override changes existing
     * handles as well.
     */
    protected String getLogFilePrefix()
    {
        return "log-";
    }

    protected String getLogFileSuffix()
    {
        return ".log";
    }

    private File getFilePathFromHandle( String handle )
    {
        String prefix = getLogFilePrefix();

        return new File( prepareAndGetTempDir(), prefix + handle );
    }

    private String getHandleForFilePath( File logFile )
    {
        String prefix = getLogFilePrefix();

        return logFile.getName().substring( prefix.length() );
    }

    /**
     * Prepare and download both resolve against this directory, and it is created on first use.
     */
    private File prepareAndGetTempDir()
    {
        File tempDir = applicationInitializer.getTempDir();

        if ( !tempDir.exists() )
        {
            tempDir.mkdirs();
        }

        return tempDir;
    }

    /**
     * Order matters here. "<br>" is turned into a newline before all tags are stripped, or it
     * would vanish. CRLF is collapsed before lone CR, so it yields one line break, not two.
     * Entities are unescaped last, so escaped "&lt;" text is not stripped as markup. Only the
     * exact "<br>" becomes a newline, while "<br/>" is removed.
     */
    private String removeHtmlMarkup( String htmlLogData )
    {
        // replace <br> tags with new line
        String rawLogData = htmlLogData.replaceAll( "<br>", "\n" );

        // remove all other HTML markup tags
        rawLogData = rawLogData.replaceAll( "\\<[^>]*>", "" );

        // force the correct new line for different platforms
        rawLogData = rawLogData.replaceAll( "\\r\\n", "\n" );
        rawLogData = rawLogData.replaceAll( "\\r", "\n" );
        rawLogData = rawLogData.replaceAll( "\\n", CommonConst.NL );

        // unescape other HTML entities such as &gt; and others
        rawLogData = StringEscapeUtils.unescapeHtml4( rawLogData );

        return rawLogData;
    }

}

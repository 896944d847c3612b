package com.selnotec.core.message.channel.im_skype;

import com.selnotec.core.message.channel.MessageChannelException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;

/**
 * The channel IM_SKYPE, which sends through the Skype client installed on the server.
 */
public class SkypeMessageChannel
{
  private static final Logger log = LoggerFactory.getLogger ( SkypeMessageChannel.class );

  /**
   * The names of the Skype client's executable on Linux, macOS and Windows.
   */
  private static final String[] EXECUTABLE_NAMES = { "skype", "skypeforlinux", "Skype", "Skype.exe" };

  private MessageSource messageSource;

  public void setMessageSource ( MessageSource messageSource )
  {
    this.messageSource = messageSource;
  }

  /**
   * Looks for the Skype client on the PATH and in its usual installation folders.
   *
   * @param locale the locale of the error message
   * @throws MessageChannelException when there is no Skype client
   */
  public void checkLocalSkypeInstallation ( Locale locale )
    throws MessageChannelException
  {
    File client = findLocalSkypeClient ();
    if ( client == null )
    {
      throw new MessageChannelException ( messageSource.getMessage ( SkypeMessageChannel.class.getName () +
        ".noLocalSkypeInstallation", null, "No Skype client is installed on the server.", locale ) );
    }
    log.debug ( "Skype client found at {}", client );
  }

  /**
   * @return the executable of the Skype client, null if there is none
   */
  static File findLocalSkypeClient ()
  {
    List<File> folders = new ArrayList<> ();
    String path = System.getenv ( "PATH" );
    if ( path != null )
    {
      for ( String folder : path.split ( File.pathSeparator ) )
      {
        if ( !folder.isEmpty () )
        {
          folders.add ( new File ( folder ) );
        }
      }
    }
    folders.add ( new File ( "/snap/bin" ) );
    folders.add ( new File ( "/usr/share/skypeforlinux" ) );
    folders.add ( new File ( "/Applications/Skype.app/Contents/MacOS" ) );
    for ( String variable : new String[] { "ProgramFiles", "ProgramFiles(x86)" } )
    {
      String programFiles = System.getenv ( variable );
      if ( programFiles != null )
      {
        folders.add ( new File ( programFiles, "Microsoft\\Skype for Desktop" ) );
        folders.add ( new File ( programFiles, "Skype\\Phone" ) );
      }
    }

    for ( File folder : folders )
    {
      for ( String name : EXECUTABLE_NAMES )
      {
        File file = new File ( folder, name );
        if ( file.isFile () && file.canExecute () )
        {
          return file;
        }
      }
    }
    return null;
  }
}

/*
 * Static stream helpers used by the launcher: a close that reports failures instead of throwing,
 * and readers that drain a stream or Reader into a String.
 */
package com.selnotec.web.launcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

final public class IOUtils
{
  private static final int BUFFER_SIZE = 2 * 1024;

  private IOUtils()
  {
  }

  public static void close( InputStream ins )
  {
    if ( ins != null )
    {
      try
      {
        ins.close();
      }
      catch ( IOException e )
      {
        // The close error is logged instead of rethrown, so calls made from finally blocks cannot
        // hide an exception that is already in flight.
        System.out.println( "Error closing input stream." );
        e.printStackTrace();
      }
    }
  }

  public static String readFully( InputStream ins, String charsetName ) throws IOException
  {
    // Leaves the stream open; callers close it themselves, as createWebAppContext does in its
    // finally block.
    return readFully( new InputStreamReader( ins, charsetName ) );
  }

  public static String readFully( Reader reader ) throws IOException
  {
    // Created lazily on the first chunk, so empty input returns "" without building a
    // StringBuilder.
    StringBuilder data = null;
    BufferedReader bufferedReader = new BufferedReader( reader, BUFFER_SIZE );

    char[] buff = new char[BUFFER_SIZE];
    int length;
    // Reads in chunks of up to 2048 characters and appends only the count returned by each read.
    while ( ( length = bufferedReader.read( buff ) ) != -1 )
    {
      if ( data == null )
      {
        data = new StringBuilder();
      }

      data.append( buff, 0, length );
    }

    return data != null ? data.toString() : "";
  }

}

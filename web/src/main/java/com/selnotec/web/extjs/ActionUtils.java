package com.selnotec.web.extjs;

import com.selnotec.common.CommonUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ActionBean utilities.
 */
public final class ActionUtils
{
  private static final Logger log = LoggerFactory.getLogger( ActionUtils.class );

  private ActionUtils()
  {
    // no-op
  }

  /**
   * Returns the root cause message from its last "Exception: " onwards, without that prefix, or
   * the whole message when the prefix is absent.
   */
  public static String getIndexFilterQueryParseErrorMessage( Exception e )
  {
    // get the message from the most inner exception
    String rootCauseMessage = CommonUtils.getRootCause( e ).getMessage();

    // Try to extract the query parser error message. Sample message:
    // <p>
    //   <tt>Error parsing query: Parse Failure [Failed to parse source [{ "query" : { "query_string" : { "lenient" : true , "query" : "name ::*kd*" } } , "size" : 50 , "from" : 0}]]]; nested: SearchParseException[Failed to parse source [{ "query" : { "query_string" : { "lenient" : true , "query" : "name ::*kd*" } } , "size" : 50 , "from" : 0}]]; nested: QueryParsingException[Failed to parse]; nested: ext.org.apache.lucene.queryparser.classic.ParseException: Encountered &quot;:&quot; at line 1, column 6.<br>Was expecting one of:<br>&quot;+&quot; ...<br>&quot;-&quot; ...<br>&quot;(&quot; ...<br>&quot;)&quot; ...<br>&quot;*&quot; ...<br>&lt;QUOTED&gt; ...<br>&lt;TERM&gt; ...<br>&quot;[&quot; ...<br>&quot;{&quot; ...<br>&lt;PREFIXTERM&gt; ...<br>&lt;WILDTERM&gt; ...<br>&lt;REGEXPTERM&gt; ...<br>&quot;]&quot; ...<br>&quot;}&quot; ...<br>&quot;*&quot; ...<br>&quot;~&quot; ...<br></tt>
    // </p>
    //
    // We're interested in the last part starting with:
    //
    // <p>
    //   <tt>Encountered &quot;:&quot; at line 1, column 6.&lt;br&gt;... </tt>
    // </p>
    //
    // We'll need to use the last index of 'Exception: ' expression.

    int i = rootCauseMessage.lastIndexOf( "Exception: " );
    // The last occurrence is used because nested causes repeat "...Exception: " several times.
    // Only the final parser text is wanted.
    if ( i == -1 )
    {
      return rootCauseMessage;
    }
    else
    {
      // An offset of 10 skips "Exception:", and trim drops the space after it. For example,
      // "...ParseException: Encountered" yields "Encountered".
      return rootCauseMessage.substring( i + 10 ).trim();
    }
  }

  /**
   * Recognizes Lucene classic query parser errors by the class name in the root cause's toString,
   * which includes the class name, unlike getMessage.
   */
  public static boolean isIndexFilterQueryParseError( Exception e )
  {
    // get the message from the most inner exception
    Throwable rootCause = CommonUtils.getRootCause( e );

    // rootCause.toString() != rootCause.getMessage(), therefore let's use rootCause.toString()
    String rootCauseStr = rootCause.toString();

    // Any string containing an "ext."-prefixed name also contains the plain name, so the plain
    // checks alone decide the result.
    return ( rootCauseStr.contains( "ext.org.apache.lucene.queryparser.classic.TokenMgrError" ) ||
             rootCauseStr.contains( "org.apache.lucene.queryparser.classic.TokenMgrError" ) ||
             rootCauseStr.contains( "ext.org.apache.lucene.queryparser.classic.ParseException" ) ||
             rootCauseStr.contains( "org.apache.lucene.queryparser.classic.ParseException" ) );
  }
}

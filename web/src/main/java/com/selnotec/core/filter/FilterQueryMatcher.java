package com.selnotec.core.filter;

import com.selnotec.common.text.StringUtils;
import com.selnotec.core.json.SelnoTecJsonSerializer;

import java.util.Map;

import ext.org.apache.lucene.analysis.Analyzer;
import ext.org.apache.lucene.analysis.standard.StandardAnalyzer;
import ext.org.apache.lucene.index.memory.MemoryIndex;
import ext.org.apache.lucene.queryparser.classic.ParseException;
import ext.org.apache.lucene.queryparser.classic.QueryParser;
import ext.org.apache.lucene.queryparser.classic.TokenMgrError;
import ext.org.apache.lucene.search.Query;

/**
 * Matches beans against a filter query in Lucene classic query syntax. A bean's JSON properties
 * are its fields; a term without a field name is looked up in all of them.
 */
public class FilterQueryMatcher
{
  /**
   * Field holding the text of every property.
   */
  private static final String DEFAULT_FIELD = "all";

  private final Analyzer analyzer = new StandardAnalyzer ();
  private final Query query;

  /**
   * @param filterQuery Lucene classic query; blank matches every bean
   * @throws IllegalArgumentException for a malformed query, caused by the parser's
   *         {@link ParseException} or {@link TokenMgrError}
   */
  public FilterQueryMatcher ( String filterQuery )
  {
    if ( StringUtils.isBlank ( filterQuery ) )
    {
      query = null;
      return;
    }

    QueryParser parser = new QueryParser ( DEFAULT_FIELD, analyzer );
    parser.setAllowLeadingWildcard ( true );
    try
    {
      query = parser.parse ( filterQuery );
    }
    catch ( ParseException | TokenMgrError e )
    {
      throw new IllegalArgumentException ( "Invalid filter query: " + filterQuery, e );
    }
  }

  /**
   * @return whether the bean's JSON properties match the query
   */
  public boolean matches ( Object bean )
  {
    if ( query == null )
    {
      return true;
    }

    SelnoTecJsonSerializer serializer = SelnoTecJsonSerializer.INSTANCE;
    Map<?, ?> properties = serializer.deserializeObject ( serializer.serializeObject ( bean ), Map.class );

    MemoryIndex index = new MemoryIndex ();
    for ( Map.Entry<?, ?> property : properties.entrySet () )
    {
      if ( property.getValue () != null )
      {
        String text = String.valueOf ( property.getValue () );
        index.addField ( String.valueOf ( property.getKey () ), text, analyzer );
        index.addField ( DEFAULT_FIELD, text, analyzer );
      }
    }
    return index.search ( query ) > 0.0f;
  }
}

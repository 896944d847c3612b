package com.selnotec.license.v1_0.impl.product.selnotec;

/**
 * Editions of the product; the value is the edition as written in the licence key.
 */
public enum ProductEdition
{
  LITE( "Lite" ),
  STANDARD( "Standard" ),
  ENTERPRISE( "Enterprise" );

  private final String value;

  ProductEdition( String value )
  {
    this.value = value;
  }

  /**
   * @return the edition as written in the licence key.
   */
  public String getValue()
  {
    return value;
  }

  /**
   * Finds the edition with the given value (case-sensitive).
   *
   * @param value the edition as written in the licence key.
   * @return the edition, or null if none matches.
   */
  public static ProductEdition fromValue( String value )
  {
    for ( ProductEdition edition : values() )
    {
      if ( edition.value.equals( value ) )
      {
        return edition;
      }
    }
    return null;
  }
}

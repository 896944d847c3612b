package com.selnotec.core.json;

import com.selnotec.common.json.JacksonJsonSerializer;

/**
 * The JSON serializer of the SelnoTec web application.
 */
public class SelnoTecJsonSerializer
  extends JacksonJsonSerializer
{
  public static final SelnoTecJsonSerializer INSTANCE = new SelnoTecJsonSerializer ();
}

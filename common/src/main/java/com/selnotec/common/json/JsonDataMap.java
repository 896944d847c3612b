package com.selnotec.common.json;

import java.util.LinkedHashMap;

/**
 * Ordered map of JSON properties, serialized as a JSON object.
 */
public class JsonDataMap extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 1L;
}

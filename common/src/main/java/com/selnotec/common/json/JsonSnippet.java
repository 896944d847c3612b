package com.selnotec.common.json;

/**
 * A piece of raw JSON (an object) embedded as such in serialized output.
 */
public class JsonSnippet {
    private final String snippet;

    /**
     * @param snippet JSON object text.
     */
    public JsonSnippet(String snippet) {
        this.snippet = snippet;
    }

    /**
     * @return the JSON object text.
     */
    public String getSnippet() {
        return snippet;
    }
}

package com.selnotec.common.json;

/**
 * JSON serializer/deserializer.
 */
public interface JsonSerializer {
    /**
     * Serializes the supplied object to JSON.
     *
     * @param object object to serialize.
     * @return the JSON text.
     * @throws JsonSerializerException on failure.
     */
    String serializeObject(Object object);

    /**
     * Deserializes the supplied JSON into an instance of the supplied type.
     *
     * @param json JSON text.
     * @param valueType type of the result.
     * @return the deserialized instance.
     * @throws JsonSerializerException on failure.
     */
    <T> T deserializeObject(String json, Class<T> valueType);
}

package com.selnotec.common.json;

/**
 * Thrown when JSON serialization or deserialization fails.
 */
public class JsonSerializerException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * @param message error message.
     */
    public JsonSerializerException(String message) {
        super(message);
    }

    /**
     * @param message error message.
     * @param cause underlying cause.
     */
    public JsonSerializerException(String message, Throwable cause) {
        super(message, cause);
    }
}

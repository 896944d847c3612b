package com.selnotec.common.type.enums;

/**
 * Enumeration whose constants are represented by a string value (e.g. in JSON).
 */
public interface StringEnum {
    /**
     * @return the constant's string value.
     */
    String getValue();
}

package com.selnotec.common.type.enums;

/**
 * Enumeration whose constants are represented by an integer value (e.g. in JSON).
 */
public interface IntEnum {
    /**
     * @return the constant's integer value.
     */
    Integer getValue();
}

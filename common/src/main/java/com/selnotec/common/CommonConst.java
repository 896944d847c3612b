package com.selnotec.common;

import java.util.TimeZone;

/**
 * Common constants.
 */
public final class CommonConst {
    /**
     * Line separator of the platform.
     */
    public static final String NL = System.getProperty("line.separator");

    /**
     * The UTC time zone.
     */
    public static final TimeZone TIME_ZONE_UTC = TimeZone.getTimeZone("UTC");

    private CommonConst() {
    }
}

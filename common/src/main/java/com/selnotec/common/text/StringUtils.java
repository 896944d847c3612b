package com.selnotec.common.text;

/**
 * String utility methods.
 */
public final class StringUtils {
    private StringUtils() {
    }

    /**
     * Tells whether the supplied string is <code>null</code>, empty or whitespace only.
     *
     * @param s a string.
     * @return <code>true</code> if the string is blank.
     */
    public static boolean isBlank(String s) {
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                if (!Character.isWhitespace(s.charAt(i))) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Negation of {@link #isBlank(String)}.
     *
     * @param s a string.
     * @return <code>true</code> if the string holds a non-whitespace character.
     */
    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    /**
     * Returns the supplied string with its first character in title case; <code>null</code> and empty strings are
     * returned unchanged.
     *
     * @param s a string.
     * @return the capitalized string.
     */
    public static String capitalize(String s) {
        if (s == null || s.isEmpty()) {
            return s;
        }

        return Character.toTitleCase(s.charAt(0)) + s.substring(1);
    }
}

package com.selnotec.common;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.Collator;
import java.util.Locale;

/**
 * Common utility methods.
 */
public final class CommonUtils {
    private CommonUtils() {
    }

    /**
     * Returns the stack trace of the supplied throwable as text.
     *
     * @param t a throwable.
     * @return the printed stack trace.
     */
    public static String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();

        return sw.toString();
    }

    /**
     * Returns the real cause of the supplied throwable: wrappers such as {@link InvocationTargetException} or
     * exceptions with a <code>getRootCause()</code> method (servlet exceptions) are unwrapped. Returns the
     * throwable itself if it wraps nothing.
     *
     * @param t a throwable.
     * @return the real cause.
     */
    public static Throwable getCause(Throwable t) {
        Throwable cause = t;

        while (true) {
            Throwable wrapped = null;

            if (cause instanceof InvocationTargetException) {
                wrapped = ((InvocationTargetException) cause).getTargetException();
            }
            else {
                try {
                    Method m = cause.getClass().getMethod("getRootCause");
                    if (Throwable.class.isAssignableFrom(m.getReturnType())) {
                        wrapped = (Throwable) m.invoke(cause);
                    }
                }
                catch (Exception e) {
                    // no getRootCause method, or not callable: not a wrapper
                }
            }

            if (wrapped == null || wrapped == cause) {
                return cause;
            }
            cause = wrapped;
        }
    }

    /**
     * Returns the innermost cause of the supplied throwable, or the throwable itself if it has no cause.
     *
     * @param t a throwable.
     * @return the root cause.
     */
    public static Throwable getRootCause(Throwable t) {
        Throwable cause = t;

        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }

        return cause;
    }

    /**
     * Opens a class path resource, looked up with the thread context class loader first and then with this class's
     * class loader.
     *
     * @param name resource name, without a leading '/'.
     * @return the resource stream.
     * @throws FileNotFoundException if no such resource exists.
     */
    public static InputStream getResourceAsStream(String name) throws FileNotFoundException {
        InputStream ins = null;

        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        if (contextClassLoader != null) {
            ins = contextClassLoader.getResourceAsStream(name);
        }

        if (ins == null) {
            ins = CommonUtils.class.getClassLoader().getResourceAsStream(name);
        }

        if (ins == null) {
            throw new FileNotFoundException("Class path resource not found: " + name);
        }

        return ins;
    }

    /**
     * Compares two strings with the collator of the supplied locale; <code>null</code> sorts first.
     *
     * @param s1 first string, may be <code>null</code>.
     * @param s2 second string, may be <code>null</code>.
     * @param locale locale whose collation rules apply.
     * @return a negative number, zero or a positive number as the first string sorts before, equal to or after the
     *         second one.
     */
    public static int safeCompare(String s1, String s2, Locale locale) {
        if (s1 == null) {
            return s2 == null ? 0 : -1;
        }
        if (s2 == null) {
            return 1;
        }

        return Collator.getInstance(locale).compare(s1, s2);
    }
}

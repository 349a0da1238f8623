package com.brineren.confluence.util;

/**
 * The folder under which the app writes the files it generates for download (reports, support files).
 */
public final class BasePathUtil {

    private BasePathUtil() {
    }

    public static String getBasePath() {
        return System.getProperty("java.io.tmpdir");
    }
}

/*
 * Builds field and key names for indexed workflow data and masks spaces and dashes so values
 * survive as single indexed tokens.
 */
package com.brineren.confluence.workflowreports.lucene;

public class LuceneHelper {
    // Tokens substituted for spaces and dashes in indexed values
    private static final String SEPARATOR = "otapaz";
    private static final String DASH_SEPARATOR = "otapab";

    public static String makeTimerFieldName(String name) {
        // Only spaces are replaced: "Due Soon" gives "timer-Due-Soon", while an existing dash
        // stays as it is.
        return "timer-" + name.replaceAll(" ", "-");
    }

    public static String makeActiveTimerFieldName(String name) {
        return "active-timer-" + name.replaceAll(" ", "-");
    }

    public static String maskSpaces(String str) {
        // Underscores become spaces first, so they end up as SEPARATOR too; "a_b-c" becomes
        // "aotapazbotapabc". The arguments to replaceAll are regular expressions, but these
        // patterns contain no special characters.
        return str.replaceAll("_", " ").replaceAll(" ", SEPARATOR).replaceAll("-", DASH_SEPARATOR);
    }

    public static String unmaskSpaces(String str) {
        // Reverses maskSpaces only in part: every SEPARATOR comes back as a space, so an input
        // underscore returns as a space.
        return str.replaceAll(DASH_SEPARATOR, "-").replaceAll(SEPARATOR, " ");
    }

    public static String makeStatesVectorKey(String spaceKey) {
        return "states-vector-" + spaceKey;
    }

    public static String getStatesVectorKey() {
        return "states-vector";
    }

    public static String makeAssigneesVectorKey(String spaceKey) {
        return "assignees-vector-" + spaceKey;
    }

    public static String makeTimersVectorKey(String spaceKey) {
        return "timers-" + spaceKey;
    }
}

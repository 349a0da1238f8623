/*
 * Static helpers that build index field names and key strings, swap spaces and dashes in values
 * for fixed tokens and back, and format dates as GMT digit strings at seconds or milliseconds
 * precision. The two date formatters are shared static instances. Each format method holds the
 * lock of its own formatter while using it, so calls through these methods do not interleave on
 * one formatter.
 */
package com.brineren.confluence.workflowreports.search;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class LuceneHelper {
    private static final String LUCENE_DATE_SECONDS = "yyyyMMddHHmmss";
    private static final String LUCENE_DATE_MILLISECONDS = "yyyyMMddHHmmssSSS";
    private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

    /**
     * SimpleDateFormat keeps internal state between calls, so any use of these public instances
     * must hold the same lock the methods below take.
     */
    public static final SimpleDateFormat LUCENE_SECONDS_FORMAT = new SimpleDateFormat(LUCENE_DATE_SECONDS);
    public static final SimpleDateFormat LUCENE_MILLISECONDS_FORMAT = new SimpleDateFormat(LUCENE_DATE_MILLISECONDS);


    private static final String SEPARATOR = "otapaz";
    private static final String DASH_SEPARATOR = "otapab";

    /**
     * Only spaces are replaced. For example, "Due Date" gives "timer-Due-Date". A null name throws
     * NullPointerException.
     */
    public static String makeTimerFieldName(String name) {
        return "timer-" + name.replaceAll(" ", "-");
    }

    public static String makeActiveTimerFieldName(String name) {
        return "active-timer-" + name.replaceAll(" ", "-");
    }

    // Underscores become spaces, then spaces and dashes are replaced with separator tokens
    public static String maskSpaces(String value) {
        // Order matters: underscores become spaces before spaces are masked. So "a_b-c" turns into
        // "a b-c", then a, space token, "b-c", then a, space token, b, dash token, c.
        return value.replaceAll("_", " ").replaceAll(" ", SEPARATOR).replaceAll("-", DASH_SEPARATOR);
    }

    public static String unmaskSpaces(String value) {
        // Dash tokens are restored first, then space tokens. This does not undo maskSpaces fully:
        // underscores that were masked come back as spaces.
        return value.replaceAll(DASH_SEPARATOR, "-").replaceAll(SEPARATOR, " ");
    }

    public static String makeAssigneesVectorKey(String spaceKey) {
        return "assignees-vector-" + spaceKey;
    }

    public static String makeTimersVectorKey(String spaceKey) {
        return "timers-" + spaceKey;
    }

    /**
     * A null date gives null instead of throwing.
     */
    public static String luceneDateToMilliSeconds(Date date) {
        if (date == null) {
            return null;
        }
        synchronized (LUCENE_MILLISECONDS_FORMAT) {
            // The time zone is set inside the lock on every call, so the shared formatter prints
            // GMT whatever was set before. For example, an instant 1500 ms after the epoch prints
            // 19700101000001500.
            LUCENE_MILLISECONDS_FORMAT.setTimeZone(GMT);
            Calendar cal = Calendar.getInstance(GMT, Locale.ROOT);
            cal.setTimeInMillis(date.getTime());
            return LUCENE_MILLISECONDS_FORMAT.format(cal.getTimeInMillis());
        }
    }

    public static String luceneDateToSeconds(Date date) {
        if (date == null) {
            return null;
        }
        synchronized (LUCENE_SECONDS_FORMAT) {
            LUCENE_SECONDS_FORMAT.setTimeZone(GMT);
            Calendar cal = Calendar.getInstance(GMT, Locale.ROOT);
            cal.setTimeInMillis(date.getTime());
            // Milliseconds are dropped, not rounded: the same 1500 ms instant prints
            // 19700101000001.
            return LUCENE_SECONDS_FORMAT.format(cal.getTimeInMillis());
        }
    }

}

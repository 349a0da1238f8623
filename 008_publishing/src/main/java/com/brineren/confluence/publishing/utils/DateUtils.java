/*
 * Parses and formats dates with SimpleDateFormat patterns. A fresh formatter is built on every
 * call, so no formatter instance is shared between threads. parseDate(String) first tries the
 * zoned pattern and then falls back to the same pattern without the zone.
 */
package com.brineren.confluence.publishing.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateUtils {

    private final static Logger log = LoggerFactory.getLogger(DateUtils.class);

    final static String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.S z";
    final static String DATE_FORMAT_NOTIMEZONE = "yyyy-MM-dd HH:mm:ss.S";

    final static String DATE_FORMAT_2 = "yyyy-MM-dd HH:mm z";
    final static String DATE_FORMAT_2_NOTIMEZONE = "yyyy-MM-dd HH:mm";

    public static Date parseDate(final String value) throws ParseException {
        try {
            return getFormatter().parse(value);
        } catch (ParseException ex) {
            //ignore timezone
            final int ix = value.lastIndexOf(" ");
            // Given text ending in a space and an unparseable zone word, ix is the index of that
            // last space. The text before it is parsed without a zone, in the JVM default zone.
            // With no space, or a trailing space, the original exception is rethrown. If the
            // fallback parse fails, its own ParseException propagates.
            if (ix > 0 && ix < value.length() - 1) {
                final Date date = getFormatterNoTimeZone().parse(value.substring(0, ix));
                if (log.isDebugEnabled())
                    log.debug("ignoring timezone " + value.substring(ix));
                return date;
            } else {
                throw ex;
            }
        }
    }

    /**
     * Formats in the JVM default zone. S prints milliseconds without zero padding.
     */
    public static String parseDate(final Date date) {
        return getFormatter().format(date);
    }

    public static SimpleDateFormat getFormatter() {
        return new SimpleDateFormat(DATE_FORMAT);
    }

    public static SimpleDateFormat getFormatterNoTimeZone() {
        return new SimpleDateFormat(DATE_FORMAT_NOTIMEZONE);
    }

    /**
     * The minute-precision patterns are not tried by parseDate.
     */
    public static SimpleDateFormat getFormatter2() {
        return new SimpleDateFormat(DATE_FORMAT_2);
    }

    public static SimpleDateFormat getFormatter2NoTimeZone() {
        return new SimpleDateFormat(DATE_FORMAT_2_NOTIMEZONE);
    }

}

/*
 * Parses timestamps with milliseconds and an offset, building a new SimpleDateFormat on each call.
 * When the first parse fails, parseDate drops a trailing space-separated zone token and parses the
 * rest without an offset, in the JVM default zone.
 */
package com.brineren.confluence.remotepublishing.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimerUtils {
    private static final Logger log = LoggerFactory.getLogger(TimerUtils.class);
    /**
     * Public, mutable statics: changing them changes what every later formatter parses.
     */
    public static String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
    public static String DATE_FORMAT_NOTIMEZONE = "yyyy-MM-dd'T'HH:mm:ss.SSS";

    public static Date parseDate(String value) throws ParseException {
        try {
            return getFormatter().parse(value);
        } catch (ParseException e) {
            // The fallback applies only when a space exists after the first character and is not
            // the last one. Otherwise the first ParseException is rethrown.
            int ix = value.lastIndexOf(" ");
            if ((ix > 0) && (ix < value.length() - 1)) {
                // This parse can throw its own ParseException, which then replaces the original
                // one.
                Date date = getFormatterNoTimeZone().parse(value.substring(0, ix));
                if (log.isDebugEnabled()) {
                    log.debug("ignoring timezone " + value.substring(ix));
                    log.debug("ignoring timezone {}",value.substring(ix));
                }
                return date;
            } else {
                throw e;
            }
        }
    }

    public static SimpleDateFormat getFormatter() {
        return new SimpleDateFormat(DATE_FORMAT);
    }

    public static SimpleDateFormat getFormatterNoTimeZone() {
        return new SimpleDateFormat(DATE_FORMAT_NOTIMEZONE);
    }
}

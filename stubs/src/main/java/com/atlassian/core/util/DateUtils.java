// Stand-in for the host type com.atlassian.core.util.DateUtils: date helpers (start and end of a period,
// yesterday, tomorrow, durations such as "1w 2d 3h 4m").
package com.atlassian.core.util;

import java.util.Calendar;
import java.util.Date;

public final class DateUtils {
    private DateUtils() { }

    public static Calendar toStartOfPeriod(Calendar calendar, int period) {
        Calendar c = (Calendar) calendar.clone();
        switch (period) {
            case Calendar.YEAR: c.set(Calendar.MONTH, 0); // fall through
            case Calendar.MONTH: c.set(Calendar.DAY_OF_MONTH, 1); // fall through
            case Calendar.DAY_OF_MONTH: c.set(Calendar.HOUR_OF_DAY, 0); // fall through
            case Calendar.HOUR_OF_DAY: c.set(Calendar.MINUTE, 0); // fall through
            case Calendar.MINUTE: c.set(Calendar.SECOND, 0); // fall through
            default: c.set(Calendar.MILLISECOND, 0);
        }
        return c;
    }

    public static Calendar toEndOfPeriod(Calendar calendar, int period) {
        Calendar c = toStartOfPeriod(calendar, period);
        c.add(period, 1);
        c.add(Calendar.MILLISECOND, -1);
        return c;
    }

    public static Date yesterday() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -1);
        return c.getTime();
    }

    public static Date tomorrow() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    /** The seconds of a duration written as numbers with units w, d, h, m (e.g. "1d 2h"). */
    public static long getDuration(String duration) throws InvalidDurationException {
        long seconds = 0;
        for (String part : duration.trim().split("\\s+")) {
            if (part.length() < 2) throw new InvalidDurationException(duration);
            long n;
            try {
                n = Long.parseLong(part.substring(0, part.length() - 1));
            } catch (NumberFormatException e) {
                throw new InvalidDurationException(duration);
            }
            switch (Character.toLowerCase(part.charAt(part.length() - 1))) {
                case 'w': seconds += n * 7 * 24 * 3600; break;
                case 'd': seconds += n * 24 * 3600; break;
                case 'h': seconds += n * 3600; break;
                case 'm': seconds += n * 60; break;
                default: throw new InvalidDurationException(duration);
            }
        }
        return seconds;
    }

    public static class InvalidDurationException extends Exception {
        public InvalidDurationException(String duration) { super("Invalid duration: " + duration); }
    }
}

package com.brineren.confluence.workflowreports;

import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.timers.TimerUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date formatter implementation specifically used for Workflow Report assembly.
 * Formats dates with the intended locales and server or user timezones.
 *
 */
public class ReportDateFormatter {

    /**
     * XXX prints the offset as +02:00, or Z at zero offset.
     */
    public static final String PRECISE_DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss XXX";
    /**
     * hh with aa is 12-hour time, so the AM/PM marker is required to disambiguate; MMM is
     * locale-dependent month text.
     */
    public static final String EXPIRY_DATE_TIME_PATTERN  = "dd MMM, yyyy hh:mm aa";

    private final LocaleManager localeManager;
    private final UserAccessor  userAccessor;

    public ReportDateFormatter( LocaleManager localeManager, UserAccessor userAccessor ) {
        this.localeManager = localeManager;
        this.userAccessor = userAccessor;
    }

    /**
     * With this constructor userAccessor is null, so only the server-timezone methods work.
     * formatLocalizedDateTime fails before formatting starts.
     */
    public ReportDateFormatter( LocaleManager localeManager ) {
        this.localeManager = localeManager;
        this.userAccessor = null;
    }

    /**
     * Formats the date time to just the hours and minutes part in 12 hour format, such as 1:05 PM
     */
    public String formatServerTime( Date stateDate ) {
        final DateFormat format = createServerFormat( "h:mm a" );
        return formatWith( format, stateDate );
    }

    /**
     * Formats the date time to the date, hours, mins, secs and timezone offset, i.e. YYYY-MM-DD HH:mm:ss (offset)
     */
    public String formatServerDateTimePrecise( Date stateDate ) {
        final DateFormat format = createServerFormat( PRECISE_DATE_TIME_PATTERN );
        return formatWith( format, stateDate );
    }

    /**
     * Formats date time to DD Month, YYYY Hours:Mins AM/PM i.e. 01 Jan, 2023 11:00 AM
     */
    public String formatExpiryDateTime( Date stateDate ) {
        final DateFormat format = createServerFormat( EXPIRY_DATE_TIME_PATTERN );
        return formatWith( format, stateDate );
    }

    /**
     * Formats date time in the current user's timezone
     */
    public String formatLocalizedDateTime( Date stateDate ) {
        final DateFormat format = createServerUserFormatWithTimeZone( EXPIRY_DATE_TIME_PATTERN );
        return formatWith( format, stateDate );
    }

    /**
     * A new SimpleDateFormat is built per call because instances are not thread-safe and must not
     * be shared.
     */
    private DateFormat createServerFormat( String pattern ) {

        final SimpleDateFormat format = new SimpleDateFormat( pattern, TimerUtils.getLocale( localeManager ) );
        format.setLenient( false );
        format.setTimeZone( TimeZone.getDefault().getWrappedTimeZone() );

        return format;
    }

    private DateFormat createServerUserFormatWithTimeZone( String pattern ) {

        final SimpleDateFormat format = new SimpleDateFormat( pattern, TimerUtils.getLocale( localeManager ) );
        format.setLenient( false );
        format.setTimeZone( getUserTimeZone().getWrappedTimeZone() );

        return format;
    }

    /**
     * Any exception while formatting is swallowed and yields an empty string. Errors raised while
     * building the format are not caught here.
     */
    private String formatWith( DateFormat format, Date date ) {
        try {
            return format.format( date );
        } catch ( Exception e ) {
        }
        return "";
    }

    private TimeZone getUserTimeZone() {
        // Uses the user authenticated on the current thread and requires the two-argument
        // constructor.
        ConfluenceUserPreferences userPreferences = userAccessor.getConfluenceUserPreferences( AuthenticatedUserThreadLocal.get() );
        return userPreferences.getTimeZone();
    }
}

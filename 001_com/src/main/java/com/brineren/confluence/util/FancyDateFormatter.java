/*
 * Turns a date into short localized text relative to the current day: the time alone for today, a
 * tomorrow or yesterday label, or a full date otherwise, optionally followed by the time. Day
 * boundaries come from the default Calendar through DateUtils, while the formatter follows the
 * current user's preferences when there are any. Collaborators are looked up on first use from the
 * component locator or the Spring container and cached in static fields.
 */
package com.brineren.confluence.util;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.core.util.DateUtils;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.spring.container.ContainerManager;

import java.util.Calendar;
import java.util.Date;

public class FancyDateFormatter
{
    /**
     * Null until the matching getter below first resolves and caches it.
     */
    private static UserAccessor userAccessor;
    private static FormatSettingsManager formatSettingsManager;
    private static LocaleManager localeManager;

    /**
     * The branches test the ranges in order. Example: on a Tuesday, a Wednesday 10:00 date passes
     * time >= today, fails time < endOfToday, passes time < endofTomorrow and gets the tomorrow
     * label, plus the time when inAnHour is true; a Monday date gets the yesterday label; anything
     * earlier, or after Wednesday, gets the full date.
     */
    public static String decorateDateTimePretty(Date modifiedDate, boolean inAnHour)
    {
        String prettyDate;
        long time = modifiedDate.getTime();

        if (time >= FancyDateFormatter.today())
        {
            if (time < FancyDateFormatter.endOfToday())
            {
                // Today returns at once with the time alone, so inAnHour has no effect for today's
                // dates.
                return ConfluenceActionSupport.getTextStatic("approvalsworkflow.approvals.info.date.at", new String[] {getDateFormatter().formatTime(modifiedDate)});
            }
            else if (time < FancyDateFormatter.endofTomorrow())
            {
                prettyDate = ConfluenceActionSupport.getTextStatic("approvalsworkflow.approvals.info.date.tomorrow");
            }
            else
            {
                prettyDate = ConfluenceActionSupport.getTextStatic("approvalsworkflow.approvals.info.date.on", new String[] {getDateFormatter().format(modifiedDate)});
            }
        }
        else if (time >= FancyDateFormatter.yesterday())
        {
            prettyDate = ConfluenceActionSupport.getTextStatic("approvalsworkflow.approvals.info.date.yesterday");
        }
        else
        {
            prettyDate = ConfluenceActionSupport.getTextStatic("approvalsworkflow.approvals.info.date.on", new String[] {getDateFormatter().format(modifiedDate)});
        }

        if (!inAnHour)
        {
            return prettyDate;
        }
        else
        {
            return prettyDate + " " + ConfluenceActionSupport.getTextStatic("approvalsworkflow.approvals.info.date.at", new String[] {getDateFormatter().formatTime(modifiedDate)});
        }
    }

    /**
     * Start of the current day in epoch milliseconds, in the default Calendar's time zone.
     */
    public static long today()
    {
        return DateUtils.toStartOfPeriod(Calendar.getInstance(), Calendar.DAY_OF_MONTH).getTime().getTime();
    }

    /**
     * Formats epoch milliseconds with the given SimpleDateFormat pattern in UTC (the cloud
     * migration writes ISO instants whose pattern ends in a literal 'Z').
     */
    public static String convertEpochToFormattedDate(long epochMillis, String pattern)
    {
        // An invalid pattern makes this constructor throw IllegalArgumentException.
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(pattern);
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return format.format(new Date(epochMillis));
    }

    /**
     * DateUtils.yesterday is moved back to the start of its day, so any time on the previous day
     * counts as yesterday.
     */
    public static long yesterday()
    {
        Calendar c = Calendar.getInstance();
        c.setTime(DateUtils.yesterday());
        return DateUtils.toStartOfPeriod(c, Calendar.DAY_OF_MONTH).getTime().getTime();
    }

    public static long endOfToday()
    {
        // One millisecond before the start of tomorrow, so the strict less-than check above
        // excludes that instant.
        Calendar c = DateUtils.toStartOfPeriod(Calendar.getInstance(), Calendar.DAY_OF_MONTH);
        c.add(Calendar.DAY_OF_MONTH, 1);
        return c.getTime().getTime() -1;
    }

    /**
     * Last moment of the day after today as DateUtils.toEndOfPeriod gives it, the upper bound of
     * the tomorrow branch.
     */
    public static long endofTomorrow()
    {
        Calendar c = Calendar.getInstance();
        c.setTime(DateUtils.tomorrow());
        return DateUtils.toEndOfPeriod(c, Calendar.DAY_OF_MONTH).getTime().getTime();
    }

    /**
     * Anonymous users, users without preferences, and the user named com.brineren.workflow get a
     * formatter in the default time zone with no locale. Everyone else gets a formatter built from
     * their own preferences.
     */
    public static DateFormatter getDateFormatter()
    {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (user != null && !user.getName().equals("com.brineren.workflow"))
        {
            ConfluenceUserPreferences pref = getUserAccessor().getConfluenceUserPreferences(user);
            if (pref != null)
            {
                return pref.getDateFormatter(getFormatSettingsManager(), getLocaleManager());
            }
        }

        TimeZone timeZone = TimeZone.getDefault();

        return new DateFormatter(timeZone, getFormatSettingsManager(), null);
    }

    /**
     * The first call resolves the accessor through ComponentLocator; later calls return the cached
     * instance.
     */
    public static UserAccessor getUserAccessor()
    {
        if (userAccessor == null)
        {
            userAccessor = ComponentLocator.getComponent(UserAccessor.class);
        }
        return userAccessor;
    }

    public static FormatSettingsManager getFormatSettingsManager()
    {
        if (formatSettingsManager == null)
        {
            formatSettingsManager = ComponentLocator.getComponent(FormatSettingsManager.class);
        }
        return formatSettingsManager;
    }

    /**
     * Unlike the other getters, this one fetches the locale manager from the Spring container by
     * bean name and casts it.
     */
    private static LocaleManager getLocaleManager()
    {
        if (localeManager == null)
        {
            localeManager = (LocaleManager) ContainerManager.getComponent("localeManager");
        }
        return localeManager;
    }
}

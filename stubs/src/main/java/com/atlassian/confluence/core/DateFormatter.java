// Stand-in for the host type com.atlassian.confluence.core.DateFormatter: formats dates in a user's time zone with
// the site's formats.
package com.atlassian.confluence.core;

import com.atlassian.confluence.languages.LocaleManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatter {
    private final TimeZone timeZone;
    private final FormatSettingsManager formatSettingsManager;
    private final LocaleManager localeManager;

    public DateFormatter(TimeZone timeZone, FormatSettingsManager formatSettingsManager, LocaleManager localeManager) {
        this.timeZone = timeZone;
        this.formatSettingsManager = formatSettingsManager;
        this.localeManager = localeManager;
    }

    public String format(Date date) {
        return formatGivenString(formatSettingsManager.getDateFormat(), date);
    }

    public String formatDateTime(Date date) {
        return formatGivenString(formatSettingsManager.getDateTimeFormat(), date);
    }

    public String formatTime(Date date) {
        return formatGivenString(formatSettingsManager.getTimeFormat(), date);
    }

    public String formatGivenString(String pattern, Date date) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, localeManager == null ? java.util.Locale.getDefault() : localeManager.getSiteDefaultLocale());
        format.setTimeZone(timeZone.getWrappedTimeZone());
        return format.format(date);
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }
}

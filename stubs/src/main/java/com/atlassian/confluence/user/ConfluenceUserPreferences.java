// Stand-in for the host type com.atlassian.confluence.user.ConfluenceUserPreferences: a user's time zone and the
// date formatter for it.
package com.atlassian.confluence.user;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.languages.LocaleManager;

public class ConfluenceUserPreferences {
    private final TimeZone timeZone;

    public ConfluenceUserPreferences(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public DateFormatter getDateFormatter(FormatSettingsManager formatSettingsManager, LocaleManager localeManager) {
        return new DateFormatter(timeZone, formatSettingsManager, localeManager);
    }
}

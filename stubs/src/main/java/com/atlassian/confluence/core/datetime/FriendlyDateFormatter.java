// Stand-in for the host type com.atlassian.confluence.core.datetime.FriendlyDateFormatter: says how long ago a date
// was ("just now", "5 minutes ago", "yesterday", or the date) as an i18n message.
package com.atlassian.confluence.core.datetime;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.util.i18n.Message;

import java.util.Date;

public class FriendlyDateFormatter {
    private final Date now;
    private final DateFormatter dateFormatter;

    public FriendlyDateFormatter(Date now, DateFormatter dateFormatter) {
        this.now = now;
        this.dateFormatter = dateFormatter;
    }

    public Message getFormatMessage(Date date) {
        long minutes = (now.getTime() - date.getTime()) / 60000L;
        if (minutes < 1) {
            return Message.getInstance("less.than.one.min");
        }
        if (minutes < 2) {
            return Message.getInstance("one.min.ago");
        }
        if (minutes < 50) {
            return Message.getInstance("x.mins.ago", minutes);
        }
        if (minutes < 90) {
            return Message.getInstance("one.hour.ago");
        }
        if (minutes < 24 * 60) {
            return Message.getInstance("x.hours.ago", Math.round(minutes / 60.0));
        }
        if (minutes < 48 * 60) {
            return Message.getInstance("yesterday.at", dateFormatter.formatGivenString("h:mm a", date));
        }
        return Message.getInstance("date.friendly.formatted", dateFormatter.format(date));
    }
}

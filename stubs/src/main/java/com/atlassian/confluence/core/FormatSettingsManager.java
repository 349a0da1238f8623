// Stand-in for the host type com.atlassian.confluence.core.FormatSettingsManager: the site's date and time formats.
package com.atlassian.confluence.core;

import standin.HostService;

@HostService({"formatSettingsManager"})
public class FormatSettingsManager {
    public String getDateFormat() {
        return "MMM dd, yyyy";
    }

    public String getTimeFormat() {
        return "h:mm a";
    }

    public String getDateTimeFormat() {
        return "MMM dd, yyyy HH:mm";
    }
}

// Stand-in for the host type com.atlassian.sal.api.timezone.TimeZoneManager: the time zone of the site and users.
package com.atlassian.sal.api.timezone;

import standin.HostService;

import java.util.TimeZone;

@HostService({"timeZoneManager", "salTimeZoneManager"})
public class TimeZoneManager {
    public TimeZone getDefaultTimeZone() {
        return TimeZone.getDefault();
    }

    public TimeZone getUserTimeZone() {
        return TimeZone.getDefault();
    }
}

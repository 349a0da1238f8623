// Stand-in for the host type com.atlassian.confluence.core.TimeZone: a time zone by id.
package com.atlassian.confluence.core;

public class TimeZone {
    private final java.util.TimeZone wrapped;

    private TimeZone(java.util.TimeZone wrapped) {
        this.wrapped = wrapped;
    }

    public static TimeZone getInstance(String id) {
        return new TimeZone(java.util.TimeZone.getTimeZone(id));
    }

    /** The site's default time zone (the JVM's). */
    public static TimeZone getDefault() {
        return new TimeZone(java.util.TimeZone.getDefault());
    }

    public String getID() {
        return wrapped.getID();
    }

    public java.util.TimeZone getWrappedTimeZone() {
        return wrapped;
    }
}

// Stand-in for the host type com.atlassian.confluence.core.datetime.RequestTimeThreadLocal: when the current request
// started (now, when no request is running).
package com.atlassian.confluence.core.datetime;

import java.util.Date;

public class RequestTimeThreadLocal {
    private static final ThreadLocal<Date> TIME = new ThreadLocal<>();

    public static void setTime(Date time) {
        TIME.set(time);
    }

    public static Date getTimeOrNow() {
        Date time = TIME.get();
        return time != null ? time : new Date();
    }
}

// Stand-in for the host type com.atlassian.confluence.user.AuthenticatedUserThreadLocal: the user of the current
// request or job, per thread (the host sets it from the session or Basic auth).
package com.atlassian.confluence.user;

public final class AuthenticatedUserThreadLocal {
    private static final ThreadLocal<ConfluenceUser> USER = new ThreadLocal<>();

    private AuthenticatedUserThreadLocal() { }

    public static ConfluenceUser get() { return USER.get(); }

    public static ConfluenceUser getUser() { return USER.get(); }

    public static void set(ConfluenceUser user) {
        if (user == null) USER.remove();
        else USER.set(user);
    }

    public static void reset() { USER.remove(); }

    public static String getUsername() {
        ConfluenceUser user = USER.get();
        return user == null ? null : user.getName();
    }

}

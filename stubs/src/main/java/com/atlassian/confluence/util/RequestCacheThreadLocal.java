// Stand-in for the host type com.atlassian.confluence.util.RequestCacheThreadLocal: facts of the current HTTP
// request (client address, X-Forwarded-For), per thread; the host sets them for each request.
package com.atlassian.confluence.util;

public final class RequestCacheThreadLocal {
    private static final ThreadLocal<String> REMOTE_ADDRESS = new ThreadLocal<>();
    private static final ThreadLocal<String> X_FORWARDED_FOR = new ThreadLocal<>();

    private RequestCacheThreadLocal() { }

    public static String getRemoteAddress() { return REMOTE_ADDRESS.get(); }

    public static String getXForwardedFor() { return X_FORWARDED_FOR.get(); }

    public static void setRequest(String remoteAddress, String xForwardedFor) {
        REMOTE_ADDRESS.set(remoteAddress);
        X_FORWARDED_FOR.set(xForwardedFor);
    }

}

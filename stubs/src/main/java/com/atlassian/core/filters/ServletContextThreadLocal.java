// Stand-in for the host type com.atlassian.core.filters.ServletContextThreadLocal: the request, response and servlet
// context of the request the current thread serves (set by the host's HTTP layer); outside a request (jobs, listeners)
// the servlet context is the application's, as in Confluence.
package com.atlassian.core.filters;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServletContextThreadLocal {
    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();
    private static final ThreadLocal<HttpServletResponse> RESPONSE = new ThreadLocal<>();
    private static volatile ServletContext application;

    /** The web application's servlet context (set by the host when it starts serving). */
    public static void setServletContext(ServletContext context) { application = context; }

    public static void setRequest(HttpServletRequest request) { REQUEST.set(request); }

    public static void setResponse(HttpServletResponse response) { RESPONSE.set(response); }

    public static void clear() {
        REQUEST.remove();
        RESPONSE.remove();
    }

    public static HttpServletRequest getRequest() { return REQUEST.get(); }

    public static HttpServletResponse getResponse() { return RESPONSE.get(); }

    public static ServletContext getContext() {
        HttpServletRequest request = REQUEST.get();
        return request == null ? application : request.getServletContext();
    }
}

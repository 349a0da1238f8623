// Stand-in for the host type com.atlassian.confluence.web.context.StaticHttpContext: the HTTP request and response
// the current thread is serving (null outside a request).
package com.atlassian.confluence.web.context;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StaticHttpContext {
    public HttpServletRequest getRequest() {
        try {
            return com.opensymphony.webwork.ServletActionContext.getRequest();
        } catch (RuntimeException e) {
            return null;
        }
    }

    public HttpServletResponse getResponse() {
        try {
            return com.opensymphony.webwork.ServletActionContext.getResponse();
        } catch (RuntimeException e) {
            return null;
        }
    }
}

// Stand-in for the host-side compat type com.atlassian.confluence.compat.struts2.servletactioncontext.
// ServletActionContextCompatManager (bean servletActionContextCompat): the HTTP request being served.
package com.atlassian.confluence.compat.struts2.servletactioncontext;

import com.opensymphony.webwork.ServletActionContext;

import javax.servlet.http.HttpServletRequest;

@standin.HostService({"servletActionContextCompat", "servletActionContextCompatManager"})
public class ServletActionContextCompatManager {
    public HttpServletRequest getRequest() {
        return ServletActionContext.getRequest();
    }
}

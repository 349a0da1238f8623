// Stand-in for the host service xsrfTokenGenerator (com.atlassian.xwork.XsrfTokenGenerator): the anti-XSRF token of
// the request's session.
package com.atlassian.xwork;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

@standin.HostService({"xsrfTokenGenerator"})
public class XsrfTokenGenerator {
    public static final String TOKEN_SESSION_KEY = "atlassian.xsrf.token";

    public String generateToken(HttpServletRequest request) {
        if (request == null) {
            return UUID.randomUUID().toString();
        }
        HttpSession session = request.getSession(true);
        Object token = session.getAttribute(TOKEN_SESSION_KEY);
        if (token == null) {
            token = UUID.randomUUID().toString();
            session.setAttribute(TOKEN_SESSION_KEY, token);
        }
        return token.toString();
    }
}

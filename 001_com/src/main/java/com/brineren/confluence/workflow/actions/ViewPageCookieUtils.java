/*
 * Remembers per page, in a browser cookie, that the user chose the draft view. The view actions
 * set it when the draft is shown and clear it on the published view. All access goes through the
 * current webwork request and response; without a request, reads return null and writes do
 * nothing.
 */
package com.brineren.confluence.workflow.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.opensymphony.util.TextUtils;
import com.opensymphony.webwork.ServletActionContext;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class ViewPageCookieUtils {

	/**
	 * Cookie lifetime in seconds: 60 * 60 = 3600, one hour.
	 */
	protected static final int COOKIE_TTL = 60 * 60;
	protected static final String DRAFT_FLAG = "draft";
	
	public static boolean isViewDraft(AbstractPage page) {
		String cookie = getCookieValue(makeCookieKey(page));
		if(!TextUtils.stringSet(cookie))
			return false;

		return DRAFT_FLAG.equals(cookie);
	}

	public static void setViewPublished(AbstractPage page) {
		String key = makeCookieKey(page);
		// Sends a deletion only when the cookie exists, which avoids a Set-Cookie header on every
		// published view.
		if(!TextUtils.stringSet(getCookieValue(key)))
			return;
		removeCookie(key);
	}
	
	public static void setViewDraft(AbstractPage page) {
		setCookie(makeCookieKey(page), DRAFT_FLAG, COOKIE_TTL);
	}

	private static String makeCookieKey(AbstractPage page) {
		// Example: page id 123 gives "brineren.awp.view.123".
		return "brineren.awp.view."+page.getIdAsString();
	}

	private static Cookie setCookie(String key, String value, int ttl) {
		HttpServletRequest request = ServletActionContext.getRequest();
        if (request == null) return null;

        HttpServletResponse response = ServletActionContext.getResponse();

        String path = request.getContextPath();
        // Falls back to "/" for the root context. The deletion in removeCookie goes through this
        // same code, so it uses the path of the cookie it replaces.
        if (StringUtils.isEmpty(path)) path = "/";

        Cookie cookie = new Cookie(key, value);
        cookie.setMaxAge(ttl);
        cookie.setPath(path);
        cookie.setSecure(request.isSecure());

        response.addCookie(cookie);
        return cookie;
	}
	
	private static void removeCookie(String key) {
		// A max age of 0 asks the browser to delete the cookie.
		setCookie(key, null, 0);
	}
	
	private static String getCookieValue(String key) {
		HttpServletRequest request = ServletActionContext.getRequest();
        if (request != null) {
            Cookie cookie = getCookie(request, key);
            if (cookie != null) return cookie.getValue();
        }
        return null;
	}
	
	private static Cookie getCookie(HttpServletRequest request, String name) {
		if (!StringUtils.isEmpty(name)) {
            Cookie[] cookies = request.getCookies();
            if (cookies != null) {
                // Linear scan that returns the first cookie with the exact name; getCookies yields
                // null when the request carries no cookies.
                for (int i = 0; i < cookies.length; i++) {
                    if (cookies[i].getName().equals(name)) {
                        return cookies[i];
                    }
                }
            }
        }
		return null;
	}
	
}

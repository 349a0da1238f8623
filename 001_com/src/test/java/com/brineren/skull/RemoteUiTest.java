/*
 * Starts a host with the workflow plug-in and a test plug-in loaded, then checks the remote
 * settings servlet. A logged-in user gets a page naming the test module, its resolved title and
 * the request's view parameter. An anonymous request is redirected to login.
 */
package com.brineren.skull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.Host;

/** The remote-UI module kinds, through the test-only plug-in of src/test/resources that declares one module of each. */
public class RemoteUiTest {
    static Host host;

    @BeforeClass
    public static void start() throws Exception {
        Properties p = new Properties();
        p.setProperty("standin.port", "0");
        p.setProperty("standin.plugins", "com.brineren.workflow,com.brineren.skull.test");
        host = Host.start(p);
    }

    @AfterClass
    public static void stop() throws Exception {
        host.close();
    }

    @Test
    public void dispatcherRendersTheRemoteUiOfTheRequestedActionForLoggedInUsers() throws Exception {
        Host.Response page = host.get("/plugins/servlet/remote/settings?view=%3Clist%3E", "user");
        assertEquals(page.toString(), 200, page.status);
        assertTrue(page.body, page.body.contains("content=\"com.brineren.skull.test:remote-settings\""));
        assertTrue(page.body, page.body.contains("<dt>skull.test.title</dt><dd>Remote settings</dd>"));
        // %3Clist%3E decodes to <list> and must come back HTML-escaped.
        assertTrue(page.body, page.body.contains("<dt>view</dt><dd>&lt;list&gt;</dd>"));
        Host.Response anonymous = host.get("/plugins/servlet/remote/settings", null);
        // Without a user, the servlet redirects to the login page, with os_destination carrying
        // the URL-encoded original path.
        assertEquals(302, anonymous.status);
        assertTrue(anonymous.headers.toString(), anonymous.headers.toString().contains("/standin/login?os_destination=%2Fplugins%2Fservlet%2Fremote%2Fsettings"));
    }
}

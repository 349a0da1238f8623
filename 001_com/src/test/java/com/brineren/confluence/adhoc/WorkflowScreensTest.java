package com.brineren.confluence.adhoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.workflow.BehindLicenceCheck;
import com.brineren.confluence.workflow.parser.WorkflowWikiParser;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.Host;

/** The screens: O18 designer, O19 remove a page workflow, O20 space administration, O21 notification settings, O24/O25 bulk tasks. */
public class WorkflowScreensTest {
    static final String PLUGIN = BehindLicenceCheck.PLUGIN;
    static final String MARKUP = "{workflow:name=Simple}\n"
            + "{state:Editing}{state}\n"
            + "{state:Review|approved=Published|rejected=Editing}\n{approval:Check}\n{state}\n"
            + "{state:Published|final=true}{state}\n"
            + "{workflow}";
    static Host host;

    @BeforeClass
    public static void start() throws Exception {
        Properties p = new Properties();
        p.setProperty("standin.port", "0");
        p.setProperty("standin.plugins", PLUGIN);
        host = Host.start(p);
        BehindLicenceCheck.install(host);
    }

    @AfterClass
    public static void stop() throws Exception {
        host.close();
    }

    static AbstractPage pageWithWorkflow(String title) throws Exception {
        AbstractPage page = host.savePage("admin", "DOC", title, "<p>Body of " + title + "</p>", "storage", null, null, false);
        host.asUser("admin", () -> host.bean(PLUGIN, AdhocWorkflowManager.class)
                .savePageWorkflow(page, host.bean(PLUGIN, WorkflowWikiParser.class).parseWorkflow(MARKUP), true));
        return page;
    }

    /** A browser: one HTTP session (cookies) for a user. */
    static final class Browser {
        final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        final String auth;

        Browser(String user) {
            auth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8));
        }

        Host.Response get(String path) throws Exception {
            HttpResponse<String> r = client.send(HttpRequest.newBuilder(URI.create(host.baseUrl() + path)).header("Authorization", auth).build(),
                    HttpResponse.BodyHandlers.ofString());
            return new Host.Response(r.statusCode(), r.body(), r.headers().map());
        }
    }

    @Test
    public void explore() throws Exception {
        AbstractPage page = pageWithWorkflow("Designer page");
        Browser admin = new Browser("admin");
        String[] paths = {"/pages/pageworkflowbuilder.action?pageId=" + page.getId(),
                "/workflows/designer/addstate.action?pageId=" + page.getId() + "&stateName=Archived",
                "/workflows/designer/addstate.action?pageId=" + page.getId() + "&stateName=Archived",
                "/pages/savepageworkflow.action?pageId=" + page.getId(),
                "/admin/viewglobalworkflows.action", "/admin/viewnotifications.action", "/admin/editnotifications.action",
                "/spaces/viewspaceworkflows.action?key=DOC", "/spaces/spaceworkflowconfiguration.action?key=DOC",
                "/spaces/spaceworkflowparameters.action?key=DOC", "/spaces/spacenotifications.action?key=DOC",
                "/spaces/spaceworkflowsrepository.action?key=DOC", "/spaces/clearworkflowhistory.action?key=DOC",
                "/spaces/stateinitialization.action?key=DOC&stateName=Review&override=true",
                "/spaces/viewdataextractor.action?key=DOC", "/spaces/workflowslite.action?key=DOC",
                "/pages/removepageworkflow.action?pageId=" + page.getId(),
                "/users/documentactions.action", "/users/onboarding.action", "/workflows/documentactionsdashboard.action",
                "/admin/workflowsusage.action", "/admin/migrationdebug.action?spaceKey=DOC", "/admin/attachactivity.action?key=DOC",
                "/admin/globalworkflowsrepository.action"};
        for (String path : paths) {
            Host.Response r = admin.get(path);
            System.out.println("ACTION " + path + " -> " + r.status + " " + r.body.replaceAll("\\s+", " ").substring(0, Math.min(300, r.body.replaceAll("\\s+", " ").length())));
        }
    }
}

/*
 * Tests the workflows plug-in through the routes other parts use: REST calls, audit events, My
 * Work notifications, scheduled jobs started with host.runJob, XML-RPC approval, page history and
 * file preview. pageInReview puts MARKUP on a new page in DOC and moves it to Review as admin,
 * which the approval tests need. state reads the page's current state name back through the same
 * StateService bean. Beans are fetched from the host either under PLUGIN or as host services.
 */
package com.brineren.confluence.workflow.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.audit.api.DefaultAuditService;
import com.atlassian.confluence.api.model.JsonString;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.service.content.DefaultContentPropertyService;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.mywork.service.DefaultNotificationService;
import com.brineren.confluence.workflow.BehindLicenceCheck;
import com.brineren.confluence.workflow.HostBehindLicenceCheck;
import com.brineren.confluence.workflow.stats.WorkflowStatisticsManager;
import com.brineren.workflow.StateService;

import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.xmlrpc.XmlRpcClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import standin.Host;

/**
 * The workflows plug-in's services as other parts reach them: onboarding, audit, My Work, statistics,
 * the parameter content-property job, remote approval over XML-RPC, servlet filters.
 */
public class WorkflowIntegrationsTest extends HostBehindLicenceCheck {
    static final String PLUGIN = BehindLicenceCheck.PLUGIN;
    /**
     * The workflow has an editable user parameter "Owner" set to admin, and in Review an
     * assignable approval "Check". Approval moves Review to Done and rejection moves it back to
     * Draft.
     */
    static final String MARKUP = "{workflow:name=Approved}{workflowparameter:Owner|type=user|edit=true}admin{workflowparameter}"
            + "{state:Draft|submit=Review}{state}{state:Review|approved=Done|rejected=Draft}{approval:Check|assignable=true}{state}"
            + "{state:Done|final=true}{state}{workflow}";

    /**
     * The state is set directly through StateService as admin, with null as the third argument, so
     * each caller starts in Review.
     */
    static AbstractPage pageInReview(String title) throws Exception {
        AbstractPage page = BehindLicenceCheck.pageWithWorkflow(host, "DOC", title, "<p>x</p>", MARKUP);
        host.asUser("admin", () -> host.bean(PLUGIN, StateService.class).setState(page, "Review", null));
        return page;
    }

    static String state(AbstractPage page) {
        // Reads the page's current state; it is not wrapped in host.asUser.
        return host.bean(PLUGIN, StateService.class).getCurrentState(page).getName();
    }

    @Test
    public void onboardingIsHiddenAndFindsSpacesByName() throws Exception {
        // Hiding the onboarding answers 201.
        assertEquals(201, host.post("/rest/cw/2/onboard/hide", "admin", "application/json", "").status);
        // The name search is partial: "docu" finds only DOC, the space named "Documentation".
        JSONArray spaces = new JSONArray(host.get("/rest/cw/2/onboard/getspaces?name=docu", "admin").body);
        assertEquals(1, spaces.length());
        assertEquals("DOC", spaces.getJSONObject(0).getString("key"));
    }

    @Test
    public void spaceParameterAndWorkflowChangesAreAudited() throws Exception {
        // The count before the call shows that new events were added.
        int before = host.bean(DefaultAuditService.class).getEvents().size();
        assertEquals(200, host.post("/rest/cw/1/workflows/DOC/workflowParameter", "admin", "application/json",
                "{\"name\":\"Audited\",\"value\":\"admin\",\"type\":\"user\"}").status);
        var events = host.bean(DefaultAuditService.class).getEvents();
        assertTrue(events.size() > before);
        // The last event in the list is the newest, the one from the parameter just added.
        var event = events.get(events.size() - 1);
        assertTrue(event.getType().getActionI18nKey(), event.getType().getActionI18nKey().contains("SpaceWorkflowParameter"));
        // a saved space workflow is audited under the text of its event class
        host.post("/rest/cw/1/workflows/DOC/", "admin", "application/json", "{\"markup\":\"{workflow:name=Audited}{state:Draft}{state}{workflow}\"}");
        events = host.bean(DefaultAuditService.class).getEvents();
        // The action key of the newest event is resolved to its text through host.i18n.
        assertEquals("Space workflow edited", host.i18n(events.get(events.size() - 1).getType().getActionI18nKey()));
        // the legacy log is cleared by Confluence administrators only
        assertEquals(403, host.get("/rest/cw/1/auditlog/clear?key=DOC", "user").status);
        assertEquals(200, host.get("/rest/cw/1/auditlog/clear?key=DOC", "admin").status);
    }

    @Test
    public void anAssignedApproverGetsAMyWorkNotification() throws Exception {
        AbstractPage page = pageInReview("My work page");
        // The PATCH assigns "user" to the approval "Check" on the page in Review.
        host.call("PATCH", "/rest/cw/1/content/" + page.getId() + "/approvals/assign", "admin", "application/json",
                "{\"name\":\"Check\",\"assignees\":[{\"username\":\"user\"}]}");
        // The newest notification for "user" must name the approval and the page.
        var notifications = host.bean(DefaultNotificationService.class).findAll("user");
        assertFalse(notifications.isEmpty());
        var notification = notifications.get(notifications.size() - 1);
        assertEquals("You were assigned to approval Check on My work page", notification.getItemTitle());
        // The assigning admin gets no notification for this page; String.valueOf handles a null
        // title.
        assertTrue(host.bean(DefaultNotificationService.class).findAll("admin").stream().noneMatch(n -> String.valueOf(n.getItemTitle()).contains("My work page")));
    }

    @Test
    public void statisticsJobGathersTheSiteStats() throws Exception {
        // The job's result, as text, must begin with "SUCCESS".
        assertTrue(host.runJob("workflowStatsGatherJobConfig").toString().startsWith("SUCCESS"));
        // Stats of the site gathered by the job must hold the space usage and the version entries.
        var stats = host.bean(PLUGIN, WorkflowStatisticsManager.class).popSystemStats();
        assertTrue(stats.toString(), stats.containsKey("workflowStatsSpaceUsage") && stats.containsKey("workflowStatsWorkflowsVersion"));
    }

    @Test
    public void pagesWithAnOldContentPropertyModelAreUpdated() throws Exception {
        AbstractPage page = pageInReview("Old model page");
        DefaultContentPropertyService properties = host.bean(DefaultContentPropertyService.class);
        Content content = Content.builder().id(ContentId.of(page.getId())).build();
        // The page gets the older model version 4 in this content property, which the updater job
        // is to replace.
        properties.create(JsonContentProperty.builder().content(content).key("comalaworkflowsglobalmodelversion").value(new JsonString("{\"version\":4}")).build());
        // The job reports in its result text whether it finished and whether it found pages.
        String run = host.runJob("jCPUpdaterJobConfig").toString();
        assertTrue(run, run.contains("finished successfully"));
        String version = properties.getProperties(page.getId()).get("comalaworkflowsglobalmodelversion").getValue().getValue();
        assertNotEquals("{\"version\":4}", version);
        // The update also writes the page's parameters property, which holds the parameter
        // "Owner".
        assertTrue(properties.getProperties(page.getId()).get("comalaworkflowparameters").getValue().getValue().contains("Owner"));
        // the page is up to date now: the next run finds nothing pending
        assertTrue(host.runJob("jCPUpdaterJobConfig").toString().contains("did not find any pages"));
    }

    @Test
    public void remoteApprovalOverXmlRpc() throws Exception {
        AbstractPage page = pageInReview("Remote page");
        // The XML-RPC endpoint of the host is at /rpc/xmlrpc.
        XmlRpcClient client = new XmlRpcClient(new URL(host.baseUrl() + "/rpc/xmlrpc"));
        // confluence1.login answers a token that every later call passes first.
        String token = (String) client.execute("confluence1.login", new Vector<>(java.util.List.of("admin", "admin")));
        // The arguments are, in order: the token, the user to approve as, the space key, the page
        // title, the approval name, a text, a flag, and a string of next approvers (empty here).
        Hashtable<?, ?> check = (Hashtable<?, ?>) client.execute("awp.approvePage",
                new Vector<>(java.util.List.of(token, "user", "DOC", "Remote page", "Check", "fine", true, "")));
        assertEquals(check.toString(), "user", check.get("userName"));
        // The only approval in Review is granted, so the page moves on to Done.
        assertEquals("Done", state(page));
        // a user without edit permission is refused
        Hashtable<?, ?> refused = (Hashtable<?, ?>) client.execute("awp.approvePage",
                new Vector<>(java.util.List.of(token, "guest", "ADM", "Admin home", "Check", "", true, "")));
        // "guest" is refused on the ADM page, and the error message names "guest".
        assertTrue(refused.toString(), String.valueOf(refused.get("errorStatusMessage")).contains("guest"));
        // a user who is no administrator approves only as themself
        AbstractPage other = pageInReview("Remote page 2");
        // Logs in as "user", who is no administrator, and tries to approve as "admin".
        String userToken = (String) client.execute("confluence1.login", new Vector<>(java.util.List.of("user", "user")));
        Hashtable<?, ?> asAdmin = (Hashtable<?, ?>) client.execute("awp.approvePage",
                new Vector<>(java.util.List.of(userToken, "admin", "DOC", "Remote page 2", "Check", "", true, "")));
        // The refusal says the user does not match, and the page stays in Review.
        assertTrue(asAdmin.toString(), String.valueOf(asAdmin.get("errorStatusMessage")).contains("does not match"));
        assertEquals("Review", state(other));
    }

    @Test
    public void remoteApprovalReturnsTheNextApproversItWasGiven() throws Exception {
        // Nothing after the approval needs the page, so the returned page is not kept.
        pageInReview("Remote next page");
        XmlRpcClient client = new XmlRpcClient(new URL(host.baseUrl() + "/rpc/xmlrpc"));
        String token = (String) client.execute("confluence1.login", new Vector<>(java.util.List.of("user", "user")));
        Hashtable<?, ?> check = (Hashtable<?, ?>) client.execute("awp.approvePage",
                new Vector<>(java.util.List.of(token, "user", "DOC", "Remote next page", "Check", "fine", true, "admin")));
        // The last argument "admin" comes back as the list of next approval users.
        assertEquals(check.toString(), java.util.List.of("admin"), check.get("nextApprovalUsers"));
    }

    @Test
    public void pageVersionsUnderAWorkflowAreKeptAndPublishedViewsShowNoFiles() throws Exception {
        AbstractPage page = pageInReview("Versioned page");
        // Saving the page again under the same id adds a version, so an older one exists.
        AbstractPage edited = host.savePage("admin", "DOC", "Versioned page", "<p>y</p>", "storage", null, page.getId(), false);
        long oldVersion = host.asUser("admin", () -> host.bean(com.atlassian.confluence.pages.PageManager.class).getVersionHistorySummaries(edited)
                .stream().mapToLong(v -> v.getId()).filter(id -> id != edited.getId()).findFirst().getAsLong());
        Host.Response refused = host.get("/pages/removehistoricalversion.action?pageId=" + oldVersion, "admin");
        // Removing that historical version of a page under a workflow is refused with 400.
        assertEquals(400, refused.status);
        assertTrue(refused.body.contains("Cannot remove page version"));

        // The preview request carries a Referer of the page's public display path and sends no
        // credentials.
        HttpRequest preview = HttpRequest.newBuilder(URI.create(host.baseUrl() + "/rest/files/1.0/files/content/" + page.getId() + "/byAttachmentId?name=a.txt"))
                .header("Referer", host.baseUrl() + "/display/public/DOC/Versioned+page").build();
        HttpResponse<String> files = HttpClient.newHttpClient().send(preview, HttpResponse.BodyHandlers.ofString());
        // The preview answers an empty result list instead of the page's files.
        assertEquals("{\"results\":[]}", files.body());
    }
}

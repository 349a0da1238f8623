/*
 * Drives the plugin's web screens over HTTP against the running host. Each test sends action URLs
 * through a Browser, then checks status codes or page text and reads the result back through
 * plugin beans from host.bean. Each Browser keeps its own cookie jar, so requests through one
 * Browser share a server session while a new Browser starts a fresh one, and the designer test
 * depends on that. Background tasks are awaited with waitFor. Some tests put back a global setting
 * they change, either in a finally block or with a closing request.
 */
package com.brineren.confluence.adhoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.brineren.confluence.workflow.BehindLicenceCheck.pageWithWorkflow;

import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.security.ContentPermission;
import com.brineren.confluence.workflow.BehindLicenceCheck;
import com.brineren.confluence.workflow.HostBehindLicenceCheck;
import com.brineren.confluence.workflowcontainer.model.WorkflowVisibilityInternal;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;


/** The screens: designer, remove a page workflow, space administration, notification settings, bulk tasks. */
public class WorkflowScreensTest extends HostBehindLicenceCheck {
    /**
     * PLUGIN is passed to host.bean to look up the plugin's own beans. MARKUP is the workflow that
     * every pageWithWorkflow call here installs.
     */
    static final String PLUGIN = BehindLicenceCheck.PLUGIN;
    static final String MARKUP = BehindLicenceCheck.SIMPLE_WORKFLOW;

    /** A browser: one HTTP session (cookies) for a user. */
    static final class Browser {
        /**
         * One CookieManager per Browser keeps the cookies the server sets, so later requests from
         * this object reach the same session. The designer test relies on this to see edits held
         * in the session before they are saved.
         */
        final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        final String auth;

        Browser(String user) {
            // The user name doubles as the password, so Browser("admin") sends base64 of
            // "admin:admin" in Basic form.
            auth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8));
        }

        HttpResponse<String> get(String path) throws Exception {
            // Every request carries the Basic header. Any status, including 403, comes back as a
            // response rather than an exception. HttpClient does not follow redirects by default,
            // so a redirect's location header stays readable.
            return client.send(HttpRequest.newBuilder(URI.create(host.baseUrl() + path)).header("Authorization", auth).build(),
                    HttpResponse.BodyHandlers.ofString());
        }
    }

    /**
     * Reads the state names as admin from AdhocWorkflowManager. The designer test uses this to see
     * what is stored, which stays unchanged until the session's edits are saved.
     */
    static java.util.List<String> stateNames(AbstractPage page) throws Exception {
        return host.asUser("admin", () -> host.bean(PLUGIN, AdhocWorkflowManager.class).getPageWorkflow(page).getStateNames());
    }

    /**
     * Returns null when StateAccessor has no latest state for the page. Callers compare with
     * "Review".equals(...), which also copes with null.
     */
    static String state(AbstractPage page) {
        com.brineren.confluence.states.model.PageState state = host.bean(PLUGIN, com.brineren.confluence.states.StateAccessor.class).getLatestState(page);
        return state == null ? null : state.getName();
    }

    /**
     * Polls every 100 ms, up to 100 times, for about 10 seconds in all. On timeout it returns
     * quietly, so the caller's own asserts report the failure.
     */
    static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) Thread.sleep(100);
    }

    @Test
    public void designerKeepsTheEditedWorkflowInTheSessionUntilItIsSaved() throws Exception {
        AbstractPage page = pageWithWorkflow(host, "Designer page", MARKUP);
        Browser admin = new Browser("admin");
        assertEquals(200, admin.get("/pages/pageworkflowbuilder.action?pageId=" + page.getId()).statusCode());
        // The first add of Archived answers ok with an empty message. The state is held only in
        // this session, as the next two requests and the stateNames check show.
        assertEquals("{\"ok\":true,\"message\":\"\"}", admin.get("/workflows/designer/addstate.action?pageId=" + page.getId() + "&stateName=Archived").body());
        // the same session already holds the new state
        assertTrue(admin.get("/workflows/designer/addstate.action?pageId=" + page.getId() + "&stateName=Archived").body()
                .contains("There is already a state named Archived"));
        // another session starts from the stored workflow
        assertTrue(new Browser("admin").get("/workflows/designer/addstate.action?pageId=" + page.getId() + "&stateName=Archived").body().contains("\"ok\":true"));
        // Nothing has been saved yet, so the stored workflow still lacks Archived.
        assertTrue(!stateNames(page).contains("Archived"));
        // Position 0 makes Archived the first state, which stateNames confirms after the save
        // below.
        assertTrue(admin.get("/workflows/designer/movestate.action?pageId=" + page.getId() + "&stateName=Archived&position=0").body().contains("\"ok\":true"));
        // the designer's refusals name what they refuse
        assertTrue(admin.get("/workflows/designer/savestate.action?pageId=" + page.getId() + "&stateName=Archived&updatedStateName=Archived&finalFlag=true").body()
                .contains("Only one state can be final, and Published is final already."));
        // The refusal message embeds the empty workflow name, which is why it shows two spaces in
        // a row.
        assertTrue(admin.get("/workflows/designer/saveproperties.action?pageId=" + page.getId() + "&newWorkflowName=").body().contains("The workflow name  is not valid."));
        // Saving writes the session's workflow to the page, so the stored list now starts with
        // Archived.
        assertTrue(admin.get("/pages/savepageworkflow.action?pageId=" + page.getId()).body().contains("\"ok\":true"));
        assertEquals("Archived", stateNames(page).get(0));
        // the designer's workflow saved as a template of the space: the space's administrators only
        assertTrue(admin.get("/workflows/designer/saveworkflowtemplate.action?pageId=" + page.getId() + "&key=DOC&spaceKey=DOC&templateName=Designed").body().contains("\"ok\":true"));
        // The same template request from user, who is not a space administrator, must answer 403.
        assertEquals(403, new Browser("user").get("/workflows/designer/saveworkflowtemplate.action?key=DOC&spaceKey=DOC&workflowName=Archived&templateName=Designed").statusCode());
    }

    @Test
    public void newSpaceWorkflowOpensInTheDesignerWithItsMarkup() throws Exception {
        HttpResponse<String> created = new Browser("admin").get("/spaces/createSpaceWorkflow.action?key=DOC");
        // The body is the failure message, so a failed run shows the page the server returned.
        assertEquals(created.body(), 200, created.statusCode());
        assertTrue(created.body(), created.body().contains("{state:Editing}") && created.body().contains(">Markup</a>"));
    }

    @Test
    public void removesTheWorkflowOfAPage() throws Exception {
        AbstractPage page = pageWithWorkflow(host, "Removed page", MARKUP);
        Browser admin = new Browser("admin");
        // The confirmation screen must name the page by its title.
        assertTrue(admin.get("/pages/removepageworkflow.action?pageId=" + page.getId()).body().contains("Remove the workflow of Removed page"));
        // submit=Remove with removeData=true performs the removal. The REST state endpoint then
        // answers 204, the code a page without a workflow gets.
        admin.get("/pages/doremovepageworkflow.action?pageId=" + page.getId() + "&submit=Remove&removeData=true");
        assertEquals(204, host.get("/rest/cw/1/state/" + page.getId(), "admin").status);
        // the page menu's "Add approval" adds the space's approval workflow (behind the licence check)
        com.atlassian.upm.api.license.PluginLicenseManager unpaid = BehindLicenceCheck.paidLicence(host);
        // The manager returned by paidLicence is passed back to BehindLicenceCheck.upm in the
        // finally block, so that call runs even when an assertion fails.
        try {
            String addApproval = "/plugins/servlet/adhocworkflows/addapproval/" + page.getId();
            // The viewed page must link to the addapproval servlet for this page id before the
            // link is followed.
            assertTrue(host.get("/display/DOC/Removed+page", "admin").body.contains("href=\"" + addApproval + "\""));
            admin.get(addApproval);
            // Following the link gives the page a workflow again, so the state endpoint goes from
            // 204 to 200.
            assertEquals(200, host.get("/rest/cw/1/state/" + page.getId(), "admin").status);
        } finally {
            BehindLicenceCheck.upm(host, unpaid);
        }
    }

    @Test
    public void aReaderWhoMayNotEditThePageCannotRemoveItsWorkflow() throws Exception {
        AbstractPage page = pageWithWorkflow(host, "Kept page", MARKUP);
        // History visibility ANY and an edit permission for the confluence-administrators group
        // only leave user able to see the workflow but not edit the page.
        host.bean(PLUGIN, com.brineren.confluence.workflow.WorkflowConfigurationManager.class).setHistoryVisibility("DOC", WorkflowVisibilityInternal.ANY);
        host.bean(ContentPermissionManager.class).addContentPermission(ContentPermission.createGroupPermission(ContentPermission.EDIT_PERMISSION, "confluence-administrators"), page);
        // The removal from user must answer 403, and the state endpoint still answers 200, so the
        // workflow stayed.
        assertEquals(403, new Browser("user").get("/pages/doremovepageworkflow.action?pageId=" + page.getId() + "&submit=Remove&removeData=true").statusCode());
        assertEquals(200, host.get("/rest/cw/1/state/" + page.getId(), "admin").status);
    }

    @Test
    public void spaceSettingsAreSavedAndAnnounced() throws Exception {
        // Events are cleared first so that the anyMatch below only sees events raised by this
        // save.
        host.clearEvents();
        new Browser("admin").get("/spaces/updatespaceworkflowconfiguration.action?key=DOC&tasksMode=STRICT&workflowVisibility=any"
                + "&resetApproval=IGNORE&macroTransformEnable=DEFAULT&actionsMenuEnabled=true");
        com.brineren.confluence.workflow.WorkflowConfigurationManager configuration = host.bean(PLUGIN, com.brineren.confluence.workflow.WorkflowConfigurationManager.class);
        // String.valueOf turns the returned tasks mode into text before it is compared with
        // STRICT.
        assertEquals("STRICT", String.valueOf(configuration.getTasksMode(host.site().space("DOC"))));
        // The event is matched by its simple class name only.
        assertTrue(host.events().stream().anyMatch(e -> e.getClass().getSimpleName().equals("SpaceWorkflowConfigurationUpdatedEventImpl")));
        // only space administrators see the page
        assertEquals(403, new Browser("user").get("/spaces/spaceworkflowconfiguration.action?key=DOC").statusCode());
        // The admin's form labels the Default option with what it resolves to, here Enabled.
        assertTrue(new Browser("admin").get("/spaces/spaceworkflowconfiguration.action?key=DOC").body().contains(">Default (Enabled)</option>"));
        // the global workflows page counts the pages and spaces with a workflow
        pageWithWorkflow(host, "Counted page", MARKUP);
        // The job runs by name after a page with a workflow was created, and before the global
        // page is read.
        host.runJob("contentPropertyPersistenceJobConfig");
        String global = new Browser("admin").get("/admin/viewglobalworkflows.action").body();
        // (?s) lets .* cross line breaks. Each count must be a number with no leading zero and at
        // least 1, such as 1 or 12, so 0 fails.
        assertTrue(global, global.matches("(?s).*Pages with a workflow: [1-9][0-9]*\\. Spaces with a workflow: [1-9][0-9]*\\..*"));
    }

    @Test
    public void notificationSettingIsStored() throws Exception {
        com.brineren.confluence.adhoc.notification.WorkflowNotificationConfigManager config = host.bean(PLUGIN, com.brineren.confluence.adhoc.notification.WorkflowNotificationConfigManager.class);
        // Task assignment is switched off and the others on. The bean must then report
        // TASK_ASSIGNMENT off and APPROVAL_ASSIGNMENT on.
        new Browser("admin").get("/admin/savenotifications.action?confirm=true&taskAssigned=false&approvalAssigned=true&stateAssigned=true&taskPageWatcher=true&stateExpired=true");
        assertTrue(!config.isNotificationEnabled(com.brineren.confluence.adhoc.notification.model.NotificationType.TASK_ASSIGNMENT));
        assertTrue(config.isNotificationEnabled(com.brineren.confluence.adhoc.notification.model.NotificationType.APPROVAL_ASSIGNMENT));
        // The global view lists taskAssigned as Disabled in a table row.
        assertTrue(new Browser("admin").get("/admin/viewnotifications.action").body().contains("<td>taskAssigned</td><td>Disabled</td>"));
        // a space's "Default" names the global setting it follows
        assertTrue(new Browser("admin").get("/spaces/spacenotifications.action?key=DOC").body().contains(">Default (Disabled)</option>"));
        // the space's form is saved, then shown again with the message that it was saved
        Browser admin = new Browser("admin");
        // All six space notification modes are sent as DEFAULT.
        HttpResponse<String> saved = admin.get("/spaces/savespacenotifications.action?key=DOC&spaceNotificationsModetaskAssigned=DEFAULT"
                + "&spaceNotificationsModetaskPageWatcher=DEFAULT&spaceNotificationsModeapprovalAssigned=DEFAULT&spaceNotificationsModestateExpired=DEFAULT"
                + "&spaceNotificationsModereadConfirmation=DEFAULT&spaceNotificationsModeslackNotification=DEFAULT");
        // The save answers with a redirect whose location must end with the space notifications
        // URL. If there is no location header, the body is checked instead.
        assertTrue(saved.headers().firstValue("location").orElse(saved.body()).endsWith("/spaces/spacenotifications.action?key=DOC"));
        // The same Browser, and so the same session, must then see the saved message.
        assertTrue(admin.get("/spaces/spacenotifications.action?key=DOC").body().contains("The notification settings of the space were saved."));
        // Switches every global setting back on, so task assignment is no longer off for later
        // tests.
        new Browser("admin").get("/admin/savenotifications.action?confirm=true&taskAssigned=true&approvalAssigned=true&stateAssigned=true&taskPageWatcher=true&stateExpired=true");
    }

    @Test
    public void adminScreensAreForAdministratorsUserScreensAndRestForLoggedInUsers() throws Exception {
        com.brineren.confluence.adhoc.notification.WorkflowNotificationConfigManager config = host.bean(PLUGIN, com.brineren.confluence.adhoc.notification.WorkflowNotificationConfigManager.class);
        // The current value is read first so that the refused request tries to flip it. An
        // unchanged value afterwards shows that the 403 stopped the write.
        boolean taskAssigned = config.isNotificationEnabled(com.brineren.confluence.adhoc.notification.model.NotificationType.TASK_ASSIGNMENT);
        assertEquals(403, new Browser("user").get("/admin/savenotifications.action?confirm=true&taskAssigned=" + !taskAssigned).statusCode());
        assertEquals(taskAssigned, config.isNotificationEnabled(com.brineren.confluence.adhoc.notification.model.NotificationType.TASK_ASSIGNMENT));
        // A null user sends no credentials. The redirect's location must carry the requested path,
        // URL-encoded, in os_destination.
        String login = host.get("/users/onboarding.action?key=DOC", null).headers.get("location").get(0);
        assertTrue(login, login.endsWith("/standin/login?os_destination=%2Fusers%2Fonboarding.action%3Fkey%3DDOC"));
        // An anonymous REST call answers 401 rather than being sent to the login page.
        assertEquals(401, host.post("/rest/cw/2/onboard/hide", null, "application/json", "{}").status);
    }

    @Test
    public void setsTheStateOfEveryPageOfTheSpaceInTheBackground() throws Exception {
        AbstractPage first = pageWithWorkflow(host, "Bulk one", MARKUP);
        AbstractPage second = pageWithWorkflow(host, "Bulk two", MARKUP);
        // override=true asks for every page of DOC to be set to Review. The answer links to a
        // long-running task.
        String body = new Browser("admin").get("/spaces/stateinitialization.action?key=DOC&stateName=Review&override=true").body();
        assertTrue(body, body.contains("longrunningtask.action?taskId="));
        // Waits up to about 10 seconds for both pages. The asserts that follow report a timeout.
        waitFor(() -> "Review".equals(state(first)) && "Review".equals(state(second)));
        assertEquals("Review", state(first));
        assertEquals("Review", state(second));
        // the started link shows the task's progress
        java.util.regex.Matcher task = java.util.regex.Pattern.compile("longrunningtask.action\\?taskId=[^\"]+").matcher(body);
        assertTrue(task.find());
        assertTrue(new Browser("admin").get("/" + task.group()).body().contains("100%"));
    }

    @Test
    public void clearsTheWorkflowHistoryOfTheSpace() throws Exception {
        AbstractPage page = pageWithWorkflow(host, "History page", MARKUP);
        // The page is moved to Review first, so clearing the history has a visible effect.
        host.post("/rest/cw/1/state/" + page.getId() + "/change", "admin", "application/json", "{\"name\":\"Review\"}");
        assertEquals("Review", state(page));
        String body = new Browser("admin").get("/spaces/doclearworkflowhistory.action?key=DOC").body();
        assertTrue(body, body.contains("longrunningtask.action?taskId="));
        // Any state other than Review counts as cleared, including null when no state remains.
        waitFor(() -> !"Review".equals(state(page)));
        // String.valueOf lets a null state print as the failure message.
        assertTrue(String.valueOf(state(page)), !"Review".equals(state(page)));
    }

    @Test
    public void installsAWorkflowOfTheRepositoryIntoTheSpace() throws Exception {
        Browser admin = new Browser("admin");
        // The space repository must list Content Review Workflow.
        assertTrue(admin.get("/spaces/spaceworkflowsrepository.action?key=DOC").body().contains("Content Review Workflow"));
        admin.get("/spaces/installspaceworkflow.action?key=DOC&section=page&workflowId=com.brineren.sample.approvals.03");
        com.brineren.confluence.workflowcontainer.WorkflowContainerManager container = host.bean(PLUGIN, com.brineren.confluence.workflowcontainer.WorkflowContainerManager.class);
        // The template lookup runs as admin through asUser and must find the installed workflow.
        assertTrue(host.asUser("admin", () -> container.getWorkflowTemplate("DOC", "Content Review Workflow")) != null);
        // An unknown workflowId is answered with a message naming it.
        assertTrue(admin.get("/spaces/installspaceworkflow.action?key=DOC&workflowId=nope").body().contains("Invalid workflow id nope"));
    }

    @Test
    public void globalRepositoryInstallsGloballyAfterASpaceWasVisited() throws Exception {
        Browser admin = new Browser("admin");
        // A space install with an invalid id is made first. The global repository must still offer
        // install links and must not carry that visit's invalid-id message.
        admin.get("/spaces/installspaceworkflow.action?key=DOC&section=page&workflowId=nope");
        String global = admin.get("/admin/globalworkflowsrepository.action").body();
        assertTrue(global, global.contains("/admin/installglobalworkflow.action?workflowId=") && !global.contains("Invalid workflow id"));
    }
}

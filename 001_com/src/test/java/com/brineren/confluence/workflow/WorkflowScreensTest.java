/*
 * Checks what users see of the workflow plugin in the web UI. This covers the published view
 * against the draft, attachment and image versions pinned to the approval, export and include of
 * the published version, the configuration forms, user settings, the dashboard line, menu items
 * and the ad-hoc and shell servlets. Most tests call the host over HTTP with host.get and
 * host.post as a named user, and use the body as the failure message. approvedThenEdited prepares
 * a page whose approved and latest versions differ. Settings changed through dark features or
 * space configuration are restored in finally blocks.
 */
package com.brineren.confluence.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.Renderer;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.workflow.parser.WorkflowWikiParser;
import com.brineren.workflow.WorkflowConfigurationService;
import com.brineren.workflow.model.MacroTransformStatus;

import org.junit.Test;

import standin.Host;

/**
 * Attachments at their approved version, published view (its short path, export and attachment versions),
 * include of the published version, configuration screens, user settings, dashboard line, the
 * menus the conditions decide, the ad-hoc workflow page, the UI shell servlet.
 */
public class WorkflowScreensTest extends HostBehindLicenceCheck {
    static final String PLUGIN = BehindLicenceCheck.PLUGIN;
    /**
     * Content type for the posted form bodies; their values are already URL-encoded in the
     * strings.
     */
    static final String FORM = "application/x-www-form-urlencoded";

    @Test
    public void releasedViewShowsTheApprovedVersionAfterAnEdit() throws Exception {
        // Review is the first state, and approving Ok moves the page to Published.
        String markup = "{workflow:name=Publish}{state:Review|approved=Published}{approval:Ok}{state}{state:Published|final=true}{state}{workflow}";
        AbstractPage page = BehindLicenceCheck.pageWithWorkflow(host, "DOC", "Released", "<p>approved text</p>", markup);
        host.asUser("admin", () -> host.bean(PLUGIN, ApprovalManager.class).approvePage(page, "Ok", true, "",
                host.bean(UserAccessor.class).getUserByName("admin"), false, false, false, false));
        // Saves a new version of the same page, by id and with a null title, after the approval,
        // so the latest version is a draft that was never approved.
        host.savePage("admin", "DOC", null, "<p>new draft text</p>", "storage", null, page.getId(), false);

        // releaseview serves the version at the approval, not the newest one.
        Host.Response released = host.get("/pages/releaseview.action?pageId=" + page.getId(), "admin");
        assertEquals(released.body, 200, released.status);
        assertTrue(released.body, released.body.contains("approved text"));
        assertFalse(released.body.contains("new draft text"));
        // draft=true on the normal view shows the newest version.
        Host.Response draft = host.get("/pages/viewpage.action?pageId=" + page.getId() + "&draft=true", "admin");
        assertTrue(draft.body, draft.body.contains("new draft text"));
    }

    @Test
    public void globalConfigurationIsShownAndSaved() throws Exception {
        Host.Response view = host.get("/admin/workflows/configuration.action", "admin");
        assertEquals(view.body, 200, view.status);
        assertTrue(view.body.contains("Workflows configuration"));
        // Fills every setting of the form, with confirm=true, maxEvents at 50 and both space key
        // lists left empty.
        String form = "confirm=true&emailAnyone=true&resetApproval=RESET&macroTransformEnable=DEFAULT&documentActionsDashboardEnable=ENABLED"
                + "&pageApprovalsSpaceKeys=&spaceWorkflowSpaceKeys=&historyVisibility=any&requireApprovalComment=OPTIONAL&maxEvents=50&thresholdInSeconds=30";
        Host.Response saved = host.post("/admin/workflows/saveconfiguration.action", "admin", FORM, form);
        // Any status below 400 counts as success, a redirect after the save included.
        assertTrue(saved.toString(), saved.status < 400);
        WorkflowConfigurationManager manager = host.bean(PLUGIN, WorkflowConfigurationManager.class);
        assertTrue(manager.isEmailAnyone());
        assertEquals(50, manager.getConfiguration().getMaxEvents());
        // the edit form starts from the stored values
        assertTrue(host.get("/admin/workflows/editconfiguration.action", "admin").body.contains("name=\"maxEvents\" value=\"50\""));
        // an unknown space is left out and named on the form
        Host.Response unknown = host.post("/admin/workflows/saveconfiguration.action", "admin", FORM, form.replace("pageApprovalsSpaceKeys=", "pageApprovalsSpaceKeys=XYZ"));
        assertTrue(unknown.body, unknown.body.contains("Page workflows: space '[XYZ]' does not exist"));
    }

    @Test
    public void advancedConfigurationIsSavedOnlyWhenConfirmed() throws Exception {
        WorkflowAdvancedConfigurationManager manager = host.bean(PLUGIN, WorkflowAdvancedConfigurationManager.class);
        // Without confirm=true nothing is stored, so the search limit keeps its value of 1000.
        host.post("/admin/workflows/saveadvancedconfiguration.action", "admin", FORM, "searchLimit=77");
        assertEquals(1000, manager.getSearchLimit());
        // With confirm=true and every field filled, the new limits are stored.
        host.post("/admin/workflows/saveadvancedconfiguration.action", "admin", FORM,
                "confirm=true&searchLimit=77&maxHandledUsers=300&maxAllowedApproversToShow=5&cacheProductionWorkflows=500"
                        + "&cacheGlobalWorkflows=50&cacheGlobalWorkflowNames=50&userSearchMinCharacters=2&dataExtractorBatch=100&expirationJobBatch=100");
        assertEquals(77, manager.getSearchLimit());
        assertEquals(300, manager.getMaxHandledUsers());
        // The advanced view shows the stored 77.
        assertTrue(host.get("/admin/workflows/advancedconfiguration.action", "admin").body.contains("77"));
    }

    @Test
    public void userTurnsOffInAppNotificationsForWatchedPages() throws Exception {
        String before = host.get("/users/workflowsettings.action", "user").body;
        // The setting starts at true for user.
        assertTrue(before, before.contains(">true<"));
        // Turns in-app notifications for watched pages off for user only.
        host.post("/users/updateworkflowsettings.action", "user", FORM, "workflowWatchingInAppNotifications=false");
        String after = host.get("/users/workflowsettings.action", "user").body;
        assertTrue(after, after.contains(">false<"));
        // admin's setting is untouched, which shows the setting is kept per user.
        assertTrue(host.get("/users/workflowsettings.action", "admin").body.contains(">true<"));
    }

    @Test
    public void uiShellServletDescribesTheApp() throws Exception {
        Host.Response shell = host.get("/plugins/servlet/workflows/rioja?loc=en_GB", "admin");
        assertEquals(shell.body, 200, shell.status);
        // loc=en_GB was asked for, and the lang attribute carries only the language part, en.
        assertTrue(shell.body, shell.body.contains("data-product=\"cw\"") && shell.body.contains("lang=\"en\""));
    }

    @Test
    public void adhocWorkflowPageIsShownButAddsNoWorkflowWithoutLicence() throws Exception {
        // A plain page with no workflow.
        AbstractPage page = host.savePage("admin", "DOC", "Adhoc", "<p>adhoc</p>", "storage", null, null, false);
        Host.Response shown = host.get("/plugins/servlet/adhocworkflows/addapproval/" + page.getId(), "admin");
        assertEquals(shown.body, 200, shown.status);
        assertTrue(shown.body, shown.body.contains("workflow-remote"));
        // Showing the add-approval page did not give the page a workflow.
        assertEquals(null, host.bean(PLUGIN, AdhocWorkflowManager.class).getPageWorkflow(page));
        // Without a user the servlet does not serve the page; any status of 300 or more, redirect
        // or error, is accepted.
        assertTrue(host.get("/plugins/servlet/adhocworkflows/addapproval/" + page.getId(), null).status >= 300);
    }

    /**
     * Review is the first state, and approving Ok moves to the final Published; the pageheader
     * text Approved copy is what the published view and the export are checked for.
     */
    static final String PUBLISH = "{workflow:name=Publish}{pageheader}Approved copy{pageheader}"
            + "{state:Review|approved=Published}{approval:Ok}{state}{state:Published|final=true}{state}{workflow}";

    /** A page with the PUBLISH workflow whose first version is approved, then edited to a draft. */
    static AbstractPage approvedThenEdited(String title, String approved, String format, String draft) throws Exception {
        // The approved body is saved first, in the given format, before any workflow is attached.
        AbstractPage page = host.savePage("admin", "DOC", title, approved, format, null, null, false);
        host.asUser("admin", () -> host.bean(PLUGIN, AdhocWorkflowManager.class)
                .savePageWorkflow(page, host.bean(PLUGIN, WorkflowWikiParser.class).parseWorkflow(PUBLISH), true));
        // The approval comes after version 1 of spec.png and before version 2, so the published
        // version pins version 1.
        host.attach("admin", page.getId(), "spec.png", "image/png", "one".getBytes(), "");
        host.asUser("admin", () -> host.bean(PLUGIN, ApprovalManager.class).approvePage(page, "Ok", true, "",
                host.bean(UserAccessor.class).getUserByName("admin"), false, false, false, false));
        // Uploading under the same name makes version 2 of spec.png.
        host.attach("admin", page.getId(), "spec.png", "image/png", "two".getBytes(), "");
        // With a null draft the approved version stays the latest page version; otherwise the page
        // is saved again by id with the draft body.
        if (draft != null) host.savePage("admin", "DOC", null, draft, format, null, page.getId(), false);
        return page;
    }

    @Test
    public void attachmentMacroLinksTheVersionOfTheNamedApproval() throws Exception {
        AbstractPage page = approvedThenEdited("Attachment versions", "<p>spec</p>", "storage", null);
        // approval=Ok links the attachment version current at that approval, which is 1.
        assertTrue(host.renderWiki("admin", page, "{attachment:spec.png|approval=Ok}").contains("spec.png?version=1\""));
        // Without an approval the link points at the latest version, 2.
        assertTrue(host.renderWiki("admin", page, "{attachment:spec.png}").contains("spec.png?version=2\""));
        // An approval the workflow does not have renders as an error.
        assertTrue(host.renderWiki("admin", page, "{attachment:spec.png|approval=Nope}").contains("class=\"error\""));
    }

    @Test
    public void publishedViewHasAShortPathAndPinsAttachmentsAndImagesToTheApprovedVersions() throws Exception {
        AbstractPage page = BehindLicenceCheck.pageWithWorkflow(host, "DOC", "Short path", "<p>new</p>", PUBLISH);
        host.attach("admin", page.getId(), "spec.png", "image/png", "one".getBytes(), "");
        // a link to the attachment as the view of the page writes it, with the version it has when shown
        String link = "/download/attachments/" + page.getId() + "/spec.png?version=";
        // Both the approved and the draft bodies link version 2 explicitly. The published view
        // must rewrite the link to 1, the version at approval, while the normal view keeps 2.
        host.savePage("admin", "DOC", null, "<p>approved <a href=\"" + link + "2\">spec</a></p>", "storage", null, page.getId(), false);
        host.asUser("admin", () -> host.bean(PLUGIN, ApprovalManager.class).approvePage(page, "Ok", true, "",
                host.bean(UserAccessor.class).getUserByName("admin"), false, false, false, false));
        host.attach("admin", page.getId(), "spec.png", "image/png", "two".getBytes(), "");
        host.savePage("admin", "DOC", null, "<p>draft <a href=\"" + link + "2\">spec</a></p>", "storage", null, page.getId(), false);
        // /display/public/ is the short path to the published view.
        String released = host.get("/display/public/DOC/Short+path", "admin").body;
        assertTrue(released, released.contains("approved <a href=\"" + link + "1\""));
        assertTrue(host.get("/display/DOC/Short+path", "admin").body.contains("draft <a href=\"" + link + "2\""));

        // A wiki-format page that shows spec.png as an image.
        AbstractPage wiki = approvedThenEdited("Wiki image", "Look at !spec.png!", "wiki", null);
        String wikiReleased = host.get("/pages/releaseview.action?pageId=" + wiki.getId(), "admin").body;
        // The published view writes the image reference with version 1, the one current at
        // approval.
        assertTrue(wikiReleased, wikiReleased.contains("!spec.png?version=1!"));
        // the page frame's panels show the workflow's header, as on the page itself
        assertTrue(wikiReleased, wikiReleased.matches("(?s).*<div id='workflow-page-header'><p>(<br/>)?\\s*Approved copy.*"));
        // The normal view leaves the image reference without a version.
        assertTrue(host.get("/display/DOC/Wiki+image", "admin").body.contains("!spec.png!"));
    }

    @Test
    public void exportOfAPageShowsThePublishedVersionWithTheWorkflowHeader() throws Exception {
        AbstractPage page = approvedThenEdited("Exported", "<p>approved text</p>", "storage", "<p>draft text</p>");
        PageContext context = page.toPageContext();
        // The pdf output type makes the render behave as an export.
        context.setOutputType("pdf");
        // Rendered through the host's Renderer as admin rather than through a plugin bean.
        String pdf = host.asUser("admin", () -> host.bean(Renderer.class).render(page, new DefaultConversionContext(context)));
        assertTrue(pdf, pdf.contains("approved text") && pdf.contains("Approved copy"));
        assertFalse(pdf.contains("draft text"));
        // Rendering the body directly, not as an export, still shows the draft.
        assertTrue(host.renderStorage("admin", page, page.getBodyAsString()).contains("draft text"));
    }

    @Test
    public void releasedViewOfAPageWithoutApprovalShowsThePage() throws Exception {
        AbstractPage page = BehindLicenceCheck.pageWithWorkflow(host, "DOC", "Never approved", "<p>only draft</p>", PUBLISH);
        Host.Response released = host.get("/pages/releaseview.action?pageId=" + page.getId(), "admin");
        // With no approval there is no published version, so the request is redirected to the
        // normal view of the page.
        assertEquals(302, released.status);
        assertTrue(released.headers.get("location").get(0).endsWith("/pages/viewpage.action?pageId=" + page.getId()));
    }

    @Test
    public void includeShowsThePublishedVersionOfTheIncludedPage() throws Exception {
        approvedThenEdited("Included", "<p>approved text</p>", "storage", "<p>draft text</p>");
        // awp-include takes the title of the included page as its unnamed parameter.
        host.savePage("admin", "DOC", "Includer", "<ac:structured-macro ac:name=\"awp-include\"><ac:parameter ac:name=\"\">Included</ac:parameter>"
                + "</ac:structured-macro>", "storage", null, null, false);
        String view = host.get("/display/DOC/Includer", "admin").body;
        assertTrue(view, view.contains("approved text") && !view.contains("draft text"));
    }

    @Test
    public void includeMacroBecomesThePublishedIncludeWhereTheSpaceTurnsItOn() throws Exception {
        approvedThenEdited("Included plainly", "<p>approved text</p>", "storage", "<p>draft text</p>");
        // Uses the platform's own include macro, not awp-include.
        AbstractPage includer = host.savePage("admin", "DOC", "Plain includer", "<ac:structured-macro ac:name=\"include\">"
                + "<ac:parameter ac:name=\"\">Included plainly</ac:parameter></ac:structured-macro>", "storage", null, null, false);
        Space space = host.site().space("DOC");
        WorkflowConfigurationService configuration = host.bean(WorkflowConfigurationService.class);
        // Before the space setting changes, the plain include shows the draft.
        assertFalse(host.renderStorage("admin", includer, includer.getBodyAsString()).contains("approved text"));
        // ENABLED for space DOC makes the plain include render the published version; the finally
        // block sets it back to DEFAULT.
        configuration.setMacroTransformStatus(space, MacroTransformStatus.ENABLED);
        try {
            assertTrue(host.renderStorage("admin", includer, includer.getBodyAsString()).contains("approved text"));
        } finally {
            configuration.setMacroTransformStatus(space, MacroTransformStatus.DEFAULT);
        }
    }

    @Test
    public void dashboardLineShowsTheWorkflowDashboardReport() throws Exception {
        Host.Response line = host.get("/workflows/getDashboardLine.action", "admin");
        assertEquals(200, line.status);
        assertTrue(line.body, line.body.contains("workflow-dashboard-line") && line.body.contains("workflow-dashboard-report"));
        // the line is one look at the dashboard: no "More" link, however many entries wait
        for (int i = 0; i < 21; i++) {
            // Makes 21 pages, each with a task for admin, so many entries wait on the dashboard.
            AbstractPage page = BehindLicenceCheck.pageWithWorkflow(host, "Waiting " + i, BehindLicenceCheck.SIMPLE_WORKFLOW_WITH_TASKS);
            // Creates the task Do, assigned to admin, through the plugin's REST resource.
            host.post("/rest/cw/1/tasks/" + page.getId() + "/create", "admin", "application/json", "{\"names\":[\"Do\"],\"assignee\":\"admin\"}");
        }
        line = host.get("/workflows/getDashboardLine.action", "admin");
        // The line lists the waiting pages but carries no workflow-report-more link.
        assertTrue(line.body, line.body.contains("Waiting") && !line.body.contains("workflow-report-more"));
    }

    @Test
    public void menusOfferTheWorkflowScreensThatTheConditionsAllow() throws Exception {
        host.savePage("admin", "DOC", "No workflow", "<p>plain</p>", "storage", null, null, false);
        AbstractPage page = approvedThenEdited("Menus", "<p>menus</p>", "storage", null);
        // A page without a workflow gets no published-view menu item.
        assertFalse(host.get("/display/DOC/No+workflow", "admin").body.contains("id=\"workflow-published-view\""));
        String view = host.get("/display/DOC/Menus", "admin").body;
        // A page with an approved version links to its published view.
        assertTrue(view.contains("href=\"/pages/releaseview.action?pageId=" + page.getId() + "\""));
        // The normal view offers no draft-view item, and the attach activity item stays hidden
        // while its dark feature is off.
        assertFalse(view.contains("id=\"workflow-draft-view\"") || view.contains("id=\"space-attach-activity\""));
        String released = host.get("/pages/releaseview.action?pageId=" + page.getId(), "admin").body;
        // In the published view the items swap: it offers the draft view and not itself.
        assertTrue(released.contains("id=\"workflow-draft-view\"") && !released.contains("id=\"workflow-published-view\""));
        // Turns on the dark feature behind the attach activity item; the finally block turns it
        // off again.
        host.bean(DarkFeatureManager.class).enableFeatureForAllUsers("com.brineren.activity.attach");
        try {
            // The item links the attach activity screen for the space key of the page.
            assertTrue(host.get("/display/DOC/No+workflow", "admin").body.contains("href=\"/admin/attachactivity.action?key=DOC\""));
        } finally {
            host.bean(DarkFeatureManager.class).disableFeatureForAllUsers("com.brineren.activity.attach");
        }
    }

    @Test
    public void tasksReportIsOfferedOnlyInTheSpaceWithTasks() throws Exception {
        // A DOC page that gets a task, made in the same way as in the dashboard test.
        AbstractPage page = BehindLicenceCheck.pageWithWorkflow(host, "Tasks menu", BehindLicenceCheck.SIMPLE_WORKFLOW_WITH_TASKS);
        host.post("/rest/cw/1/tasks/" + page.getId() + "/create", "admin", "application/json", "{\"names\":[\"Do\"],\"assignee\":\"admin\"}");
        // A page in space ADM, where no task exists.
        host.savePage("admin", "ADM", "No tasks", "<p>plain</p>", "storage", null, null, false);
        assertTrue(host.get("/display/DOC/Tasks+menu", "admin").body.contains("id=\"space-tasks-report\""));
        assertFalse(host.get("/display/ADM/No+tasks", "admin").body.contains("id=\"space-tasks-report\""));
    }
}

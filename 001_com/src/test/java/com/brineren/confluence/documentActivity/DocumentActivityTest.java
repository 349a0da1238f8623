/*
 * Tests how a page's workflow activity is recorded from its events, read back and used. Pages get
 * the local markup, and approved() drives one through the label trigger into Review and then
 * approves it into Published. The tests then read that activity through the report REST endpoint,
 * the plugin services, the usage statistics endpoints, the CSV exports and the page activity
 * macro. The upgrade tests delete a page's stored activity and rebuild or check it through the
 * upgrade endpoints, polling a status endpoint between steps.
 */
package com.brineren.confluence.documentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.documentActivity.ao.accesor.ActivityRecordAccessor;
import com.brineren.confluence.documentActivity.ao.ActivitySearchCriteria;
import com.brineren.confluence.documentActivity.service.StateActivityService;
import com.brineren.confluence.documentActivity.upgrade.utils.SupportPackageFile;
import com.brineren.confluence.workflow.ApprovalManager;
import com.brineren.workflow.DocumentActivityService;
import com.brineren.workflow.WorkflowException;
import com.brineren.workflow.model.document.activity.DocumentActivityQuery;
import com.brineren.workflow.model.statistics.StateStatsFilter;
import com.brineren.workflow.statistics.StateStatsService;
import com.brineren.confluence.workflow.BehindLicenceCheck;
import com.brineren.confluence.workflow.HostBehindLicenceCheck;

import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import standin.Host;

/** The activity of a page's workflow is recorded from its events, read back, counted, upgraded and shown. */
public class DocumentActivityTest extends HostBehindLicenceCheck {
    static final String PLUGIN = BehindLicenceCheck.PLUGIN;
    /**
     * Editing is the first state. Adding the label "ready" fires the trigger that sets Review, and
     * approving Check in Review moves to Published.
     */
    static final String MARKUP = "{workflow:name=Review}\n"
            + "{state:Editing}{state}\n"
            + "{state:Review|approved=Published|rejected=Editing}\n{approval:Check}\n{state}\n"
            + "{state:Published|final=true}{state}\n"
            + "{trigger:labeladded|label=ready}\n{set-state:Review}\n{trigger}\n"
            + "{workflow}";

    static <T> T bean(Class<T> type) {
        return host.bean(PLUGIN, type);
    }

    /**
     * Creates the page in DOC with a body made from its title.
     */
    static AbstractPage pageWithWorkflow(String title) throws Exception {
        return BehindLicenceCheck.pageWithWorkflow(host, "DOC", title, "<p>" + title + "</p>", MARKUP);
    }

    /**
     * Sends only a scope filter. Example: page id 42 gives {"filters":{"scope":{"pageIds":[42]}}}.
     */
    static Host.Response activities(String user, long pageId) throws Exception {
        return host.post("/rest/cw/2/report/documentactivities", user, "application/json",
                "{\"filters\":{\"scope\":{\"pageIds\":[" + pageId + "]}}}");
    }

    @Test
    public void stateChangeIsRecordedAndListed() throws Exception {
        AbstractPage page = pageWithWorkflow("Activity");
        // The label fires the trigger, which records a transition into Review.
        host.label("admin", page.getId(), "ready", false);
        Host.Response response = activities("admin", page.getId());
        assertEquals(response.body, 200, response.status);
        assertTrue(response.body, response.body.contains("\"subtype\":\"transition\""));
        assertTrue(response.body, response.body.contains("Review"));
    }

    /**
     * Builds a page that has passed Editing → Review → Published, approved by admin as admin, so
     * it has a transition and an approval to report.
     */
    static AbstractPage approved(String title) throws Exception {
        AbstractPage page = pageWithWorkflow(title);
        host.label("admin", page.getId(), "ready", false);
        host.asUser("admin", () -> bean(ApprovalManager.class).approvePage(page, "Check", true, "",
                host.bean(UserAccessor.class).getUserByName("admin"), false, false, false, false));
        return page;
    }

    @Test
    public void requestsWithoutScopeOrPermissionAreRefused() throws Exception {
        // The page is in ADM, where guest is expected to have no view access.
        AbstractPage page = host.savePage("admin", "ADM", "Hidden", "<p>x</p>", "storage", null, null, false);
        // A filter with no scope is refused with 400 before any page is read.
        assertEquals(400, host.post("/rest/cw/2/report/documentactivities", "admin", "application/json", "{\"filters\":{}}").status);
        assertEquals(403, activities("guest", page.getId()).status);
    }

    @Test
    public void actorFilterPassesOverAnAnonymousComment() throws Exception {
        AbstractPage page = approved("Commented");
        // A null user makes the comment anonymous, so it has no actor to match against.
        host.asUser(null, () -> host.bean(CommentManager.class).addCommentToObject(page, null, "<p>Hello</p>"));
        // The actor filter takes the user key string, not the username.
        String admin = host.bean(UserAccessor.class).getUserByName("admin").getKey().getStringValue();
        // The feature is switched on for all users, so the finally block switches it off to keep
        // later tests unaffected.
        host.bean(DarkFeatureManager.class).enableFeatureForAllUsers("brineren.workflows.show.page.inline-comments");
        try {
            Host.Response response = host.post("/rest/cw/2/report/documentactivities", "admin", "application/json",
                    "{\"filters\":{\"scope\":{\"pageIds\":[" + page.getId() + "]},\"actors\":[\"" + admin + "\"]}}");
            assertEquals(response.body, 200, response.status);
            // The anonymous comment must not break filtering; admin's approval into Published is
            // still listed.
            assertTrue(response.body, response.body.contains("Published"));
        } finally {
            host.bean(DarkFeatureManager.class).disableFeatureForAllUsers("brineren.workflows.show.page.inline-comments");
        }
    }

    @Test
    public void activityIsOfferedToOtherPlugInsAndTheEngine() throws Exception {
        AbstractPage page = approved("Public");
        DocumentActivityQuery query = new DocumentActivityQuery();
        query.setLimit(10);
        String activities = host.asUser("admin", () -> host.bean(PLUGIN, DocumentActivityService.class)
                .getPagesActivity(List.of(page.getId()), query).toString());
        assertTrue(activities, activities.contains("Published"));
        try {
            // An empty page list must throw WorkflowException; reaching fail means it was
            // accepted.
            host.asUser("admin", () -> host.bean(PLUGIN, DocumentActivityService.class).getPagesActivity(List.of(), query));
            fail("no pages");
        } catch (WorkflowException expected) {
            // an empty list is refused
        }
        // The page entered Published once, so exactly one state record is expected.
        assertEquals(1, bean(StateActivityService.class).getStatesByName(page.getId(), "Published").size());
    }

    @Test
    public void removedPageLosesItsActivity() throws Exception {
        AbstractPage page = approved("Removed");
        host.asUser("admin", () -> {
            host.bean(PageManager.class).trashPage(page, null);
            return null;
        });
        // Trashing the page must remove its records, so a search by its content id finds none.
        assertTrue(bean(ActivityRecordAccessor.class).search(ActivitySearchCriteria.builder().contentId(page.getId()).build()).isEmpty());
    }

    @Test
    public void timeInStateIsMeasured() throws Exception {
        // Approving gives the page a measured stretch in Review.
        approved("Measured");
        Host.Response max = host.post("/rest/cw/2/documentactivity/usage/state", "admin", "application/json",
                "{\"stateName\":\"Review\",\"spaceKeys\":[\"DOC\"],\"usageTimeEstimation\":\"max\"}");
        assertEquals(max.body, 200, max.status);
        // The body is a bare number, the longest time in Review across DOC.
        assertTrue(max.body, Double.parseDouble(max.body) >= 0);
        // Without a state name or spaces the request is refused with 400.
        assertEquals(400, host.post("/rest/cw/2/documentactivity/usage/state", "admin", "application/json", "{\"usageTimeEstimation\":\"max\"}").status);
        Host.Response approval = host.post("/rest/cw/2/documentactivity/usage/approval", "admin", "application/json",
                "{\"approvalName\":\"Check\",\"spaceKeys\":[\"DOC\"],\"usageTimeEstimation\":\"avg\"}");
        assertEquals(approval.body, 200, approval.status);
        // The service is called directly with the same filter the REST call above uses.
        Long longest = host.asUser("admin", () -> host.bean(PLUGIN, StateStatsService.class)
                .getMaximumTimeElapsedInState(StateStatsFilter.builder().spaceKeys(List.of("DOC")).stateName("Review").build()));
        assertTrue(longest != null && longest >= 0);
    }

    @Test
    public void approvalTimeWithANullBodyIsRefusedAsInvalid() throws Exception {
        // A literal JSON null body is refused with 400, not treated as a server error.
        assertEquals(400, host.post("/rest/cw/2/documentactivity/usage/approval", "admin", "application/json", "null").status);
    }

    @Test
    public void upgradeIsForAdministratorsAndNeedsReadOnlyMode() throws Exception {
        Host.Response report = host.get("/rest/cw/2/documentactivity/upgrade/report?start=0&limit=10", "admin");
        assertEquals(report.body, 200, report.status);
        assertTrue(report.body, report.body.contains("DOC"));
        assertEquals(403, host.get("/rest/cw/2/documentactivity/upgrade/report", "user").status);
        // Even admin is refused a real run (upgrade true) here, as the test expects read-only mode
        // to be required.
        assertEquals(403, host.post("/rest/cw/2/documentactivity/upgrade/run", "admin", "application/json",
                "{\"spaceKeys\":[\"DOC\"],\"upgrade\":true}").status);
        assertEquals(200, host.get("/admin/documentactivityupgrade.action", "admin").status);
    }

    @Test
    public void pageWithoutActivityGetsItRebuiltByTheUpgrade() throws Exception {
        AbstractPage page = approved("Rebuilt");
        // Removes the page's stored activity so the upgrade has something to rebuild.
        bean(com.brineren.confluence.documentActivity.service.DocumentActivityService.class).deleteByContentId(page.getId());
        // A space-level check (upgrade false) runs first. The loop then polls its status up to 50
        // times, 100 ms apart, for UPGRADE_SUCCESS.
        host.post("/rest/cw/2/documentactivity/upgrade/run", "admin", "application/json", "{\"spaceKeys\":[\"DOC\"],\"upgrade\":false}");
        for (int i = 0; i < 50 && !host.get("/rest/cw/2/documentactivity/upgrade/status/DOC", "admin").body.contains("UPGRADE_SUCCESS"); i++) Thread.sleep(100);
        // Rebuilds just this page; upgrade true asks for the rebuilt activity to be stored.
        Host.Response run = host.post("/rest/cw/2/documentactivity/upgrade/content/run", "admin", "application/json",
                "{\"contentId\":" + page.getId() + ",\"upgrade\":true}");
        assertTrue(run.body, run.body.contains("UPGRADE_SUCCESS"));
        // stored only when the rebuilt activity gives the same CSV as the page's history
        assertTrue(activities("admin", page.getId()).body.contains("Published"));
    }

    @Test
    public void checkingAPageKeepsTheSupportFilesOfAnEarlierFailedPage() throws Exception {
        AbstractPage failed = pageWithWorkflow("Two lines");
        host.label("admin", failed.getId(), "ready", false);
        // The two-line approval note is what makes this page the failing one in the check below.
        host.asUser("admin", () -> bean(ApprovalManager.class).approvePage(failed, "Check", true, "first line\nsecond line",
                host.bean(UserAccessor.class).getUserByName("admin"), false, false, false, false));
        // The failed page is checked first, then a second, freshly approved page.
        for (AbstractPage page : List.of(failed, approved("Checked after"))) {
            bean(com.brineren.confluence.documentActivity.service.DocumentActivityService.class).deleteByContentId(page.getId());
            host.post("/rest/cw/2/documentactivity/upgrade/content/run", "admin", "application/json",
                    "{\"contentId\":" + page.getId() + ",\"upgrade\":false}");
        }
        // The second page's check must leave the failed page's upgrade log in place.
        assertTrue(Files.exists(SupportPackageFile.getDataBasePath("DOC", failed.getId()).resolve("upgrade-logs.txt")));
    }

    @Test
    public void activityIsExportedAsCsv() throws Exception {
        AbstractPage page = approved("Exported");
        Host.Response document = host.get("/pages/exportdocumentactivity.action?type=csvtext&pageId=" + page.getId(), "admin");
        assertTrue(document.body, document.body.contains("Published"));
        // A row containing ",,v1," would mean missing columns before the version field.
        assertFalse("every row has all columns: " + document.body, document.body.contains(",,v1,"));
        // The legacy export must also list the page creation, not just workflow states.
        Host.Response legacy = host.get("/pages/exportpageactivity.action?type=csvtext&pageId=" + page.getId(), "admin");
        assertTrue(legacy.body, legacy.body.contains("Published") && legacy.body.contains("Page created"));
        Host.Response view = host.get("/pages/viewpageactivity.action?pageId=" + page.getId(), "admin");
        assertTrue(view.body, view.body.contains("Published"));
    }

    @Test
    public void pageActivityMacroListsTheStates() throws Exception {
        AbstractPage page = approved("Listed");
        // hideedits=true leaves edits out, yet the Published state must still be listed and
        // nothing reported as an error.
        String html = host.renderWiki("admin", page, "{pageactivity:hideedits=true}");
        assertTrue(html, html.contains("Published"));
        assertFalse(html, html.contains("error"));
    }
}

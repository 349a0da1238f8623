/*
 * Exercises the workflow report features against a running host, through the shared host field
 * that comes from HostBehindLicenceCheck. The setup creates one page, "In review", in space DOC
 * with the MARKUP workflow. It then labels the page "ready" and runs the persistence job once, and
 * every test reads that page. Reports are checked in three ways: by saving a wiki page that holds
 * the macro and fetching it (view), by rendering through the wiki renderer with send-email set, or
 * by calling the REST resources and plug-in beans directly. Tests add more pages to DOC and ADM,
 * so each assertion depends on which page sits in which state of which space.
 */
package com.brineren.confluence.workflowreports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.workflow.BehindLicenceCheck;
import com.brineren.confluence.workflow.HostBehindLicenceCheck;
import com.brineren.confluence.workflow.InternalWorkflowParameterManager;
import com.brineren.confluence.workflow.parser.WorkflowWikiParser;
import com.brineren.workflow.model.ReportSort;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.Host;

/** The workflow reports of pages in a state, as macros, space pages, REST and a Java service; the Reporting app's. */
public class WorkflowReportMacrosTest extends HostBehindLicenceCheck {
    /**
     * Plug-in key passed to host.bean, so that lookups get the workflow plug-in's own beans rather
     * than the host's.
     */
    static final String PLUGIN = BehindLicenceCheck.PLUGIN;
    /**
     * A three-state workflow, Draft then Review then Done, with an approval named Check in Review.
     * A trigger sets the state to Review when the label "ready" is added. Later tests reuse it for
     * new pages, and one edits it into a second workflow.
     */
    static final String MARKUP = "{workflow:name=Reviewed}{state:Draft|submit=Review}{state}"
            + "{state:Review|approved=Done}{approval:Check}{state}{state:Done|final=true}{state}"
            + "{trigger:labeladded|label=ready}{set-state:Review}{trigger}{workflow}";
    /**
     * The page from prepare; every test after setup expects it to be in Review in DOC.
     */
    static AbstractPage page;

    @BeforeClass
    public static void prepare() throws Exception {
        page = BehindLicenceCheck.pageWithWorkflow(host, "DOC", "In review", "<p>x</p>", MARKUP);
        // Adding "ready" matches the markup's labeladded trigger, and that is how the page is
        // expected to reach Review before the job runs.
        host.label("admin", page.getId(), "ready", false);
        // the report data of the pages (content properties) are written by the queue job
        host.runJob("contentPropertyPersistenceJobConfig");
    }

    static String view(String wiki) throws Exception {
        // System.nanoTime keeps each report page title distinct, so repeated calls across tests
        // never save over the same page.
        AbstractPage report = host.savePage("admin", "DOC", "Report " + System.nanoTime(), wiki, "wiki", null, null, false);
        Host.Response r = host.get(report.getUrlPath(), "admin");
        // The body is the failure message, so a failed render shows the returned HTML.
        assertEquals(r.body, 200, r.status);
        return r.body;
    }

    @Test
    public void workflowReportListsThePagesInAState() throws Exception {
        String html = view("{workflowreport:states=Review}");
        assertTrue(html, html.contains("In review</a>"));
        assertTrue(html, !html.contains("workflow-report-more"));
        String any = view("{workflowreport:space=DOC}");
        assertTrue(any, any.contains("In review</a>"));
        // type=stats: how many pages are in each state of the space's workflows
        assertEquals(200, host.post("/rest/cw/1/workflows/DOC/", "admin", "application/json",
                "{\"markup\":\"" + MARKUP.replace("name=Reviewed", "name=Counted|label=counted") + "\"}").status);
        // Even after the POST adds the Counted workflow to DOC, the Review row must count exactly
        // one page.
        String stats = view("{workflowreport:type=stats|space=DOC}");
        assertTrue(stats, stats.contains("<tr><td>Review</td><td>1</td></tr>"));
    }

    @Test
    public void workflowReportSortsInTheOrderItIsGiven() throws Exception {
        // A minimal two-state workflow, so both new pages stay in Queued.
        String markup = "{workflow:name=Queue}{state:Queued}{state}{state:Out|final=true}{state}{workflow}";
        BehindLicenceCheck.pageWithWorkflow(host, "DOC", "Queued A", "<p>x</p>", markup);
        BehindLicenceCheck.pageWithWorkflow(host, "DOC", "Queued B", "<p>x</p>", markup);
        // Title descending must put "Queued B" before "Queued A".
        String html = view("{workflowreport:states=Queued|sort=title|order=descending}");
        assertTrue(html, html.contains("Queued A</a>") && html.indexOf("Queued B</a>") < html.indexOf("Queued A</a>"));
    }

    /** The Reporting app's reporter of workflow pages lists those its workflow filter lets through; the app reads a page's "workflow:" values. */
    @Test
    public void reportingAppListsTheWorkflowPagesThatTheFilterLetsThrough() throws Exception {
        BehindLicenceCheck.pageWithWorkflow(host, "DOC", "Still a draft", "<p>x</p>", MARKUP);
        // The job runs again so the report data of the new Draft page exists before the reporter
        // reads it.
        host.runJob("contentPropertyPersistenceJobConfig");
        String all = view("{workflow-reporter:states=Draft,Review}{workflow-reporter}");
        assertTrue(all, all.contains("In review</a>") && all.contains("Still a draft</a>"));
        // The nested workflow-filter narrows the reporter's Draft and Review pages down to those
        // in Review.
        String filtered = view("{workflow-reporter:states=Draft,Review}{workflow-filter:state=Review}{workflow-reporter}");
        assertTrue(filtered, filtered.contains("In review</a>") && !filtered.contains("Still a draft"));
        // The supplier key "workflow:state > name" resolves to the page's current state name, read
        // as admin through the plug-in's parameter manager.
        assertEquals("Review", host.asUser("admin", () -> host.bean(PLUGIN, InternalWorkflowParameterManager.class)
                .getSupplierValueAsString(page, "workflow:state > name")));
    }

    /** A custom report sorted on an index field that has no built-in sort renders its body. */
    @Test
    public void customReportSortedOnAnotherFieldRenders() throws Exception {
        // The leading minus requests a reverse sort on a field with no built-in sort; success
        // means the body text renders and no macro error appears.
        String html = view("{workflow-custom-report:space=DOC|sort=-lastworkflowactivity}Reported pages{workflow-custom-report}");
        assertTrue(html, html.contains("Reported pages") && !html.contains("Error rendering macro"));
    }

    @Test
    public void spaceReportPageIsForSpaceViewers() throws Exception {
        Host.Response report = host.get("/spaces/newworkflowreport.action?key=DOC", "admin");
        // The admin's page is rendered with the space-admin flag set.
        assertTrue(report.body, report.body.contains("data-space-admin=\"true\""));
        // guest must be refused on ADM with 403.
        assertEquals(403, host.get("/spaces/newworkflowreport.action?key=ADM", "guest").status);
    }

    @Test
    public void cqlReportMacrosCarryTheirQueryAndCounts() throws Exception {
        String states = view("{document-states-report:space=DOC|state=Review}");
        // The macro writes its CQL into a data-cql attribute, so the quotes round the space key
        // appear HTML-escaped.
        assertTrue(states, states.contains("data-cql=\"space IN (&quot;DOC&quot;)"));
        com.atlassian.renderer.RenderContext email = page.toPageContext();
        // Rendering through the wiki renderer with send-email in the page context lets the
        // approvals report output be checked for the page title and the approval name Check.
        email.addParam("send-email", "true");
        String emailed = host.asUser("admin", () -> host.bean(com.atlassian.renderer.WikiStyleRenderer.class)
                .convertWikiToXHtml(email, "{document-approvals-report:space=DOC}"));
        assertTrue(emailed, emailed.contains("In review") && emailed.contains("Check"));
        String actions = view("{document-actions-report:space=DOC}");
        // The actions report limits its query to the viewing user's key, here "key-admin".
        assertTrue(actions, actions.contains("userKeyList IN (&quot;key-admin&quot;)"));
        String stats = view("{document-stats-report:space=DOC|state=Review}");
        assertTrue(stats, stats.contains("<tr><td>Review</td><td>1</td></tr>"));
        // (?s) lets .* cross newlines, so the whole HTML is replaced by the href of the "Refresh
        // the report data" link.
        String refresh = stats.replaceAll("(?s).*<a href=\"([^\"]*)\">Refresh the report data.*", "$1");
        // The href is absolute, so the base URL is cut off to get the path that host.get expects.
        assertEquals(200, host.get(refresh.substring(host.baseUrl().length()), "admin").status);
    }

    @Test
    public void statesReportExportShowsTheApprovedVersionColumn() throws Exception {
        AbstractPage done = BehindLicenceCheck.pageWithWorkflow(host, "ADM", "Finished", "<p>x</p>", MARKUP);
        // The REST PUT moves the new ADM page straight to the final state Done. The job then
        // writes its report data.
        host.call("PUT", "/rest/cw/1/content/" + done.getId() + "/state", "admin", "application/json", "{\"name\":\"Done\"}");
        host.runJob("contentPropertyPersistenceJobConfig");
        com.atlassian.renderer.RenderContext email = done.toPageContext();
        email.addParam("send-email", "true");
        String emailed = host.asUser("admin", () -> host.bean(com.atlassian.renderer.WikiStyleRenderer.class)
                .convertWikiToXHtml(email, "{document-states-report:space=ADM|columns=title,last final version}"));
        // The "last final version" column must show v1, the version in which the page reached
        // Done.
        assertTrue(emailed, emailed.contains("Finished</a></td>\n<td>v1</td>"));
    }

    /** A CQL filter with OR only narrows the report's own space. */
    @Test
    public void approvalsReportWithAnOrFilterKeepsToItsSpace() throws Exception {
        AbstractPage elsewhere = BehindLicenceCheck.pageWithWorkflow(host, "ADM", "Elsewhere", "<p>x</p>", MARKUP);
        host.label("admin", elsewhere.getId(), "ready", false);
        host.runJob("contentPropertyPersistenceJobConfig");
        com.atlassian.renderer.RenderContext email = page.toPageContext();
        email.addParam("send-email", "true");
        String emailed = host.asUser("admin", () -> host.bean(com.atlassian.renderer.WikiStyleRenderer.class)
                .convertWikiToXHtml(email, "{document-approvals-report:space=DOC|cqlFilter=title = \"In review\" OR title = \"Elsewhere\"}"));
        assertTrue(emailed, emailed.contains("In review") && !emailed.contains("Elsewhere"));
    }

    @Test
    public void approvalsReportFindsThePendingApproval() throws Exception {
        // The CQL space=DOC is URL-encoded; start and limit page the JSON result.
        Host.Response r = host.get("/rest/cw/2/document/report/approvals?cql=space%3DDOC&start=0&limit=10", "admin");
        assertEquals(r.body, 200, r.status);
        // The first row of workflowsReportList is expected to be the shared page, and its first
        // approval still pending.
        JSONObject row = new JSONObject(r.body).getJSONArray("workflowsReportList").getJSONObject(0);
        assertEquals("In review", row.getJSONObject("contentData").getString("title"));
        assertEquals("pending", row.getJSONArray("approvals").getJSONObject(0).getString("status"));
    }

    /** A query with OR only narrows the report's own condition: pages without an approval stay out. */
    @Test
    public void approvalsReportOfAQueryWithOrListsOnlyPagesWithApprovals() throws Exception {
        // The workflow has no approval, so this page must never appear in the approvals report.
        BehindLicenceCheck.pageWithWorkflow(host, "ADM", "Without approval", "<p>x</p>", "{workflow:name=Plain}{state:Draft}{state}{workflow}");
        host.runJob("contentPropertyPersistenceJobConfig");
        // The query spans both spaces with OR, yet the report's own approval condition still
        // applies.
        Host.Response r = host.get("/rest/cw/2/document/report/approvals?cql=space%3DDOC+OR+space%3DADM&start=0&limit=50", "admin");
        assertEquals(r.body, 200, r.status);
        assertTrue(r.body, r.body.contains("In review") && !r.body.contains("Without approval"));
    }

    @Test
    public void contentIsFoundByState() throws Exception {
        List<Long> ids = new ArrayList<>();
        host.asUser("admin", () -> {
            // The service call runs inside asUser as admin. The iterator is drained inside the
            // lambda, and null is returned because only the collected ids matter.
            Iterator<ContentEntityObject> found = host.bean(PLUGIN, WorkflowReportService.class).getContentByState("DOC", "Review", new ReportSort("title", "asc"));
            found.forEachRemaining(c -> ids.add(c.getId()));
            return null;
        });
        assertEquals(List.of(page.getId()), ids);
        // a page below it, found by its ancestor
        AbstractPage child = host.savePage("admin", "DOC", "Below review", "<p>x</p>", "storage", page.getId(), null, false);
        List<Long> children = new ArrayList<>();
        host.asUser("admin", () -> {
            // The MARKUP workflow is attached directly to the child, which is expected to start in
            // Draft. getChildrenByState then finds it by its ancestor's id string.
            host.bean(PLUGIN, AdhocWorkflowManager.class).savePageWorkflow(child, host.bean(PLUGIN, WorkflowWikiParser.class).parseWorkflow(MARKUP), true);
            host.bean(PLUGIN, WorkflowReportService.class).getChildrenByState(page.getIdAsString(), "Draft", new ReportSort("title", "asc"))
                    .forEachRemaining(c -> children.add(c.getId()));
            return null;
        });
        assertEquals(List.of(child.getId()), children);
    }
}

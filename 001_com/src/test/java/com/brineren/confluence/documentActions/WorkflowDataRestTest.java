/*
 * Exercises the document action and data-extractor REST endpoints against pages that carry a
 * workflow. The dashboard test moves a page into Review, assigns its approval, then runs the
 * scheduled persistence job before reading the report, since content properties are written by
 * that job. The population tests start a background populate job, poll the manager until it stops,
 * then read the written content property. Other tests cover the report's date mapping, permission
 * and space checks on population, and markup translation with its error response.
 */
package com.brineren.confluence.documentActions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.brineren.confluence.workflow.BehindLicenceCheck.pageWithWorkflow;

import com.atlassian.confluence.api.service.content.ContentPropertyService;
import com.atlassian.confluence.api.service.content.DefaultContentPropertyService;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.dataextractor.DataExtractorManager;
import com.brineren.confluence.workflow.BehindLicenceCheck;
import com.brineren.confluence.workflow.HostBehindLicenceCheck;
import com.brineren.confluence.workflow.restv2.model.documentreport.WorkflowsReportData;
import com.brineren.confluence.workflow.restv2.model.mappers.documentreport.WorkflowsMapper;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import standin.Host;

/** Pending approvals and tasks dashboard, data-extractor content properties, cloud translation. */
public class WorkflowDataRestTest extends HostBehindLicenceCheck {
    /**
     * Plugin bean key and the shared workflow markup with tasks.
     */
    static final String PLUGIN = BehindLicenceCheck.PLUGIN;
    static final String MARKUP = BehindLicenceCheck.SIMPLE_WORKFLOW_WITH_TASKS;

    /**
     * Casts to the default service to list every property of the page by id; only the key set is
     * returned.
     */
    static java.util.Set<String> propertyKeys(AbstractPage page) {
        return ((DefaultContentPropertyService) host.bean(ContentPropertyService.class)).getProperties(page.getId()).keySet();
    }

    @Test
    public void dashboardListsTheApprovalAssignedToTheUser() throws Exception {
        AbstractPage page = pageWithWorkflow(host, "Pending page", MARKUP);
        // Move the page to Review first so the Check approval exists, then assign it to user.
        host.post("/rest/cw/1/state/" + page.getId() + "/change", "admin", "application/json", "{\"name\":\"Review\"}");
        host.post("/rest/cw/1/approval/" + page.getId() + "/assign/", "admin", "application/json",
                "{\"name\":\"Check\",\"assignees\":[{\"username\":\"user\"}]}");
        // the approval events queued the page; the scheduled job writes its content properties
        host.runJob("contentPropertyPersistenceJobConfig");
        // Queried as user, the assignee, so the single action listed must be the Check approval.
        JSONArray actions = new JSONObject(host.get("/rest/cw/2/report/documentactions?type=approval", "user").body).getJSONArray("documentActions");
        assertEquals(1, actions.length());
        assertEquals("Check", actions.getJSONObject(0).getString("name"));
        assertEquals("Pending page", actions.getJSONObject(0).getJSONObject("contentDetails").getString("title"));
        assertEquals("admin", actions.getJSONObject(0).getJSONObject("assignerDetails").getString("username"));
        // assigned without a note: no details (not the text "null")
        assertTrue(actions.getJSONObject(0).isNull("details"));
        // nothing is pending for admin, and anonymous gets an empty report
        assertEquals(0, new JSONObject(host.get("/rest/cw/2/report/documentactions?type=approval", "admin").body).getJSONArray("documentActions").length());
        // A null user is anonymous; the report still answers 200 rather than refusing.
        assertEquals(200, host.get("/rest/cw/2/report/documentactions", null).status);
    }

    @Test
    public void spacePopulationWritesTheWorkflowContentProperties() throws Exception {
        AbstractPage page = pageWithWorkflow(host, "Populated page", MARKUP);
        // Proves the property is absent before population, so its presence below comes from the
        // job.
        assertTrue(propertyKeys(page).toString(), !propertyKeys(page).contains("comalaworkflows"));
        Host.Response started = host.post("/rest/cw/2/dataextractor/space/DOC/populate", "admin", "application/json", "");
        assertEquals(200, started.status);
        // Population runs in the background; the response only carries a non-empty job id.
        assertTrue(new JSONObject(started.body).getString("jobId").length() > 0);
        DataExtractorManager manager = host.bean(PLUGIN, DataExtractorManager.class);
        // Waits up to 100 × 100 ms (about 10 seconds) while the populator task runs.
        for (int i = 0; i < 100 && manager.isPopulatorTaskRunning(); i++) Thread.sleep(100);
        assertTrue(propertyKeys(page).toString(), propertyKeys(page).contains("comalaworkflows"));
        JSONObject workflows = new JSONObject(host.bean(ContentPropertyService.class).find().withContentId(page.getContentId())
                .withPropertyKey("comalaworkflows").fetchOrNull().getValue().getValue());
        // The page was never moved, so the property records its first state, Editing.
        assertEquals("Editing", workflows.getString("currentState"));
    }

    @Test
    public void aNoonTimeOfTheWorkflowPropertyIsReadBackAsNoon() throws Exception {
        // the data extractor writes the property's dates as "yyyy-MM-dd HH:mm:ss"; the document report reads them
        WorkflowsReportData read = new WorkflowsMapper().map("comalaworkflows", "{\"currentStateStart\":\"2026-01-05 12:30:00\"}", null);
        // Parsed with the same 24-hour pattern in the default time zone. An equal Date means 12:30
        // stays 12:30, whereas a 12-hour pattern would read it as 00:30.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-01-05 12:30:00"), read.getCurrentStateStart());
    }

    @Test
    public void populationNeedsASpaceAdminAndAKnownSpace() throws Exception {
        // user is not a space admin of DOC, so 403.
        assertEquals(403, host.post("/rest/cw/2/dataextractor/space/DOC/populate", "user", "application/json", "").status);
        // An unknown space key gives 400 even for admin.
        assertEquals(400, host.post("/rest/cw/2/dataextractor/space/NOPE/populate", "admin", "application/json", "").status);
    }

    @Test
    public void translatesMarkupToCloudJsonAndRefusesBadMarkup() throws Exception {
        Host.Response ok = host.post("/rest/cw/2/translator/translate", "admin", "application/json",
                "{\"markup\":\"{workflow:name=T}{state:Draft|approved=Done}{approval:Check}{state}{state:Done|final=true}{state}{workflow}\"}");
        assertEquals(ok.toString(), 200, ok.status);
        // States keep their markup order, so Draft is first.
        JSONObject workflow = new JSONObject(ok.body).getJSONObject("cloudTranslation").getJSONObject("workflow");
        assertEquals("T", workflow.getString("name"));
        assertEquals("Draft", workflow.getJSONArray("states").getJSONObject(0).getString("name"));
        Host.Response bad = host.post("/rest/cw/2/translator/translate", "admin", "application/json", "{\"markup\":\"no workflow here\"}");
        // Markup without a workflow fails with 500, and the body echoes the markup that was
        // refused.
        assertEquals(500, bad.status);
        assertTrue(bad.body, bad.body.contains("no workflow here"));
    }
}

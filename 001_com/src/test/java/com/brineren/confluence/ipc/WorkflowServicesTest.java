/*
 * Integration tests that drive the workflow plug-in inside a running host and then check what it
 * stores and returns. They reach the plug-in through beans fetched by class, sometimes scoped by
 * the plug-in key, and through REST and page requests. The checks cover returned values, stored
 * labels, Bandana and plug-in settings, JSON bodies and the outcome of long-running tasks. Two
 * helpers build a page carrying the shared workflow markup and poll a condition. Tests share the
 * spaces DOC and ADM, so each test uses its own page titles, and work that needs a user goes
 * through host.asUser as admin or user.
 */
package com.brineren.confluence.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.adhoc.PageWorkflowsConsolidationManager;
import com.brineren.confluence.contributors.ContributorsManager;
import com.brineren.confluence.workflow.BehindLicenceCheck;
import com.brineren.confluence.workflow.HostBehindLicenceCheck;
import com.brineren.confluence.workflow.DefaultWorkflowService;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.parser.WorkflowWikiParser;
import com.brineren.confluence.workflowcontainer.SampleWorkflowStatusEnum;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;
import com.brineren.workflow.StateService;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import standin.Host;

/**
 * The public Java API, consolidating page workflows, contributors, install bookkeeping,
 * Workflows Lite space settings (over the Lite workflows as global templates), workflow usage report,
 * the sample workflow status that the global workflow listener keeps.
 */
public class WorkflowServicesTest extends HostBehindLicenceCheck {
    /**
     * Key passed to host.bean so that the plug-in's own beans are looked up; it also prefixes the
     * build setting read in the install test.
     */
    static final String PLUGIN = BehindLicenceCheck.PLUGIN;
    /**
     * The tests below assume this markup names its workflow with the word Simple, starts at
     * Editing, has a Review state and has an approval named Check.
     */
    static final String MARKUP = BehindLicenceCheck.SIMPLE_WORKFLOW;

    /**
     * Creates a page in the given space with the body "<p>Body of " + title + "</p>" and attaches
     * MARKUP to it, so titles must not repeat within a space.
     */
    static AbstractPage pageWithWorkflow(String space, String title) throws Exception {
        return BehindLicenceCheck.pageWithWorkflow(host, space, title, "<p>Body of " + title + "</p>", MARKUP);
    }

    /**
     * Polls done at most 100 times with 100 ms pauses, about 10 seconds in all, then returns
     * without failing; callers check the outcome themselves afterwards.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) Thread.sleep(100);
    }

    @Test
    public void otherPlugInsChangeAndReadStatesThroughTheExportedStateService() throws Exception {
        AbstractPage page = pageWithWorkflow("DOC", "Api page");
        StateService stateService = host.bean(StateService.class);
        // The state change goes through the StateService bean instead of REST, the way another
        // plug-in would call it.
        host.asUser("admin", () -> stateService.setState(page, "Review", "from another app"));
        assertEquals("Review", host.asUser("admin", () -> stateService.getCurrentState(page).getName()));
        // The first entry returned by getStates is expected to be Editing, the markup's starting
        // state.
        assertEquals("Editing", host.asUser("admin", () -> stateService.getStates(page).get(0).getName()));
    }

    @Test
    public void approversBecomeContributorsOfThePage() throws Exception {
        AbstractPage page = pageWithWorkflow("DOC", "Contributed page");
        // The page is moved to Review before Check is approved, so the approval is made in that
        // state.
        host.post("/rest/cw/1/state/" + page.getId() + "/change", "admin", "application/json", "{\"name\":\"Review\"}");
        host.post("/rest/cw/1/approval/" + page.getId() + "/approve/", "admin", "application/json", "{\"name\":\"Check\"}");
        // the reader's own name is left out of the suggestions
        String contributors = host.asUser("user", () -> host.bean(PLUGIN, ContributorsManager.class).getContributors(page));
        // The failure message shows the actual string, and the null check turns a missing result
        // into an assertion failure instead of a NullPointerException.
        assertTrue(String.valueOf(contributors), contributors != null && contributors.contains("admin"));
    }

    @Test
    public void consolidatesPageWorkflowsIntoALabelledSpaceWorkflow() throws Exception {
        AbstractPage first = pageWithWorkflow("ADM", "Consolidated one");
        AbstractPage second = pageWithWorkflow("ADM", "Consolidated two");
        // Consolidation runs as a long-running task; the arguments are the space key, the page ids
        // in order, the new workflow's name, its markup and the label that the pages are expected
        // to receive.
        com.atlassian.confluence.util.longrunning.LongRunningTaskId id = host.asUser("admin", () -> host.bean(PLUGIN, PageWorkflowsConsolidationManager.class)
                .launchConsolidatePageWorkflows("ADM", List.of(first.getId(), second.getId()), "Simple", MARKUP, "simple-flow"));
        WorkflowContainerManager container = host.bean(PLUGIN, WorkflowContainerManager.class);
        // The task is looked up with null as the first argument and the id returned by the launch.
        com.atlassian.core.task.longrunning.LongRunningTask task = host.bean(com.atlassian.confluence.util.longrunning.LongRunningTaskManager.class).getLongRunningTask(null, id);
        // waitFor returns after its limit even if the task is still running, so the next assertion
        // judges the task in whatever state it is in.
        waitFor(task::isComplete);
        assertTrue(task.isSuccessful());
        com.atlassian.confluence.pages.PageManager pages = host.bean(com.atlassian.confluence.pages.PageManager.class);
        for (AbstractPage page : new AbstractPage[] {first, second}) {
            // Each page is reloaded by id, so the assertions see what the task stored rather than
            // the objects created before it ran.
            AbstractPage stored = pages.getAbstractPage(page.getId());
            assertTrue(stored.getLabels().toString(), stored.getLabels().stream().anyMatch(l -> l.getName().equals("simple-flow")));
            // After consolidation neither page keeps a page workflow of its own.
            assertNull(host.asUser("admin", () -> host.bean(PLUGIN, AdhocWorkflowManager.class).getPageWorkflow(stored)));
        }
        List<com.brineren.confluence.workflow.Workflow> spaceWorkflows = host.asUser("admin", () -> container.getAllProductionWorkflows("ADM"));
        // Both pages end up under a single space workflow in ADM; the count is exact, so
        // production workflows added to ADM elsewhere would change it.
        assertEquals(1, spaceWorkflows.size());
        // Only the prefix is checked, because the launch name Simple comes back with
        // "_(Transformed from Page Workflow)_" and a further suffix after it.
        assertTrue(spaceWorkflows.get(0).getName().startsWith("Simple_(Transformed from Page Workflow)_"));
    }

    @Test
    public void aConsolidationWhoseFirstPageHasNoWorkflowFails() throws Exception {
        // A plain page without a workflow, placed first in the list of ids.
        AbstractPage plain = host.savePage("admin", "ADM", "Not consolidated", "<p>Plain</p>", "storage", null, null, false);
        AbstractPage second = pageWithWorkflow("ADM", "Consolidated three");
        com.atlassian.confluence.util.longrunning.LongRunningTaskId id = host.asUser("admin", () -> host.bean(PLUGIN, PageWorkflowsConsolidationManager.class)
                .launchConsolidatePageWorkflows("ADM", List.of(plain.getId(), second.getId()), "Simple", MARKUP, "failed-flow"));
        com.atlassian.core.task.longrunning.LongRunningTask task = host.bean(com.atlassian.confluence.util.longrunning.LongRunningTaskManager.class).getLongRunningTask(null, id);
        waitFor(task::isComplete);
        // The launch itself still returns an id; the failure shows only in the finished task's
        // result.
        assertFalse(task.isSuccessful());
    }

    @Test
    public void theInstalledBuildIsRecordedAtStart() throws Exception {
        // The current build is read from the global Bandana context, and its value then forms the
        // key of the install history entry.
        Object build = host.bean(BandanaManager.class).getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, "com.brineren.awp.currentbuild");
        assertNotNull(build);
        // For example, a current build value of B leads to a read of
        // "com.brineren.awp.installhistory.B".
        assertNotNull(host.bean(BandanaManager.class).getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, "com.brineren.awp.installhistory." + build));
        // the upgrade task (content property population) ran as SAL runs it when the plug-in is enabled
        assertEquals(String.valueOf(com.brineren.confluence.upgrade.UpgradeBuildNumbers.CONTENT_PROPERTY_POPULATOR.getValue()),
                host.bean(com.atlassian.sal.api.pluginsettings.PluginSettingsFactory.class).createGlobalSettings().get(PLUGIN + ":build"));
    }

    @Test
    public void liteSettingsSelectTheLiteWorkflowsOfTheSpaceForItsAdministrators() throws Exception {
        // A plain user is refused before any settings are looked up.
        assertEquals(403, host.get("/rest/cw/1/space/DOC/settings", "user").status);
        // the plug-in runs as the full Workflows app, which registers the full samples only: without the Lite
        // workflows as global templates, the default Lite workflow cannot be copied into the space
        Host.Response none = host.get("/rest/cw/1/space/DOC/settings", "admin");
        // Without Lite templates the admin gets 400, and the body must name the missing selection.
        assertEquals(none.toString(), 400, none.status);
        assertTrue(none.body.contains("Selected workflow was not set"));
        // once an administrator has made them global templates, the space administrator picks and switches them
        WorkflowContainerManager container = host.bean(PLUGIN, WorkflowContainerManager.class);
        host.asUser("admin", () -> {
            // The two names expand to the system workflow paths
            // "workflows_lite/sample.simple.workflow" and "workflows_lite/sample.qms.workflow",
            // and each is saved as a template with null as the space.
            for (String lite : new String[] {"simple", "qms"}) {
                container.saveWorkflowTemplate(null, container.getSystemWorkflow("workflows_lite/sample." + lite + ".workflow"), false, null);
            }
            return null;
        });
        // With the templates present, the same request now returns the space's selected workflow,
        // expected by name to be the Lite simple one.
        JSONObject settings = new JSONObject(host.get("/rest/cw/1/space/DOC/settings", "admin").body);
        assertEquals("Simple Lite Approval", settings.getString("name"));
        // The select path ends with a handle built from the global template type and the Quality
        // Management template.
        String qms = "/rest/cw/1/space/DOC/select/" + DefaultWorkflowService.createHandle(Workflow.WorkflowType.GLOBALE_TEMPLATE,
                container.getWorkflowTemplate(null, "Quality Management"));
        // The POST has an empty body; the choice of workflow comes from the path alone.
        JSONObject selected = new JSONObject(host.post(qms, "admin", "application/json", "").body);
        assertEquals("Quality Management", selected.getString("name"));
        // Checks, by a text match on the serialized array, that the chosen workflow has a space
        // parameter labelled Approvers.
        assertTrue(selected.toString(), selected.getJSONArray("spaceParams").toString().contains("\"label\":\"Approvers\""));
        // Enabling is a PUT with an empty body, and the response's enabled flag must be true.
        assertTrue(new JSONObject(host.call("PUT", "/rest/cw/1/space/DOC/enable", "admin", "application/json", "").body).getBoolean("enabled"));
    }

    @Test
    public void usageReportListsTheSpaceWorkflowsForAdministrators() throws Exception {
        WorkflowContainerManager container = host.bean(PLUGIN, WorkflowContainerManager.class);
        host.asUser("admin", () -> {
            // Saves a production workflow in DOC whose markup is MARKUP with Simple replaced by
            // Usage, so that its report row can be found by that word.
            container.saveProductionWorkflow("DOC", host.bean(PLUGIN, WorkflowWikiParser.class).parseWorkflow(MARKUP.replace("Simple", "Usage")), null);
            return null;
        });
        // a page of the space has a workflow state
        AbstractPage page = pageWithWorkflow("DOC", "Usage page");
        host.post("/rest/cw/1/state/" + page.getId() + "/change", "admin", "application/json", "{\"name\":\"Review\"}");
        // type=space asks for the report at space level.
        Host.Response report = host.get("/rest/cw/1/report/workflowsusage?type=space", "admin");
        assertEquals(report.toString(), 200, report.status);
        JSONArray rows = new JSONObject(report.body).getJSONArray("workflowReports");
        // The match runs on the whole array text rather than on a field, so any row mentioning
        // Usage passes.
        assertTrue(rows.toString(), rows.toString().contains("Usage"));
        // The same report is refused to a plain user.
        assertEquals(403, host.get("/rest/cw/1/report/workflowsusage?type=space", "user").status);
    }

    @Test
    public void sampleWorkflowsKeepTheStatusTheAdministratorGivesThem() throws Exception {
        WorkflowContainerManager container = host.bean(PLUGIN, WorkflowContainerManager.class);
        com.brineren.workflow.template.WorkflowTemplateManager templates = host.bean(PLUGIN, com.brineren.workflow.template.WorkflowTemplateManager.class);
        // Held from before the changes, so that its status can still be read after the template is
        // removed.
        Workflow sample = container.getWorkflowTemplate(null, "Content Review");
        host.asUser("admin", () -> {
            // Deactivated first, then saved with the third argument true; the status afterwards
            // must still be DISABLED.
            templates.deactivateGlobalTemplate("Content Review");
            // an edit leaves a disabled sample disabled
            container.saveWorkflowTemplate(null, container.getWorkflowTemplate(null, "Content Review"), true, null);
            return null;
        });
        assertEquals(SampleWorkflowStatusEnum.DISABLED, container.getSampleWorkflowStatus(sample));
        host.asUser("admin", () -> {
            templates.removeWorkflowTemplate(null, "Content Review");
            return null;
        });
        // a removed sample is not registered again when the plug-in is upgraded
        assertEquals(SampleWorkflowStatusEnum.REMOVED, container.getSampleWorkflowStatus(sample));
    }

    @Test
    public void onboardingOffersTheSpacesWhereTheUserMayAddAWorkflow() throws Exception {
        com.brineren.confluence.onboard.OnboardingManager onboarding = host.bean(PLUGIN, com.brineren.confluence.onboard.OnboardingManager.class);
        // With the argument "Doc", admin is offered exactly DOC; the result is compared by space
        // key only.
        List<String> forAdmin = host.asUser("admin", () -> onboarding.getSpacesForCurrentUser("Doc")).stream()
                .map(com.brineren.confluence.workflow.rest.model.RestSpace::getKey).collect(java.util.stream.Collectors.toList());
        assertEquals(List.of("DOC"), forAdmin);
        // a user who administers no space is offered none
        assertTrue(host.asUser("user", () -> onboarding.getSpacesForCurrentUser("Doc")).isEmpty());
        // the space tools offer the onboarding screen
        assertTrue(host.get("/display/DOC/Home", "user").body.contains("href=\"/users/onboarding.action?key=DOC\""));
    }

    @Test
    public void pageMetadataComesFromTheDetailsMacroUnlessAWorkflowSetIt() throws Exception {
        // The details macro holds one table row with the header Owner, and getValue is expected to
        // return the cell beside it.
        AbstractPage page = host.savePage("admin", "DOC", "Metadata page",
                "<ac:structured-macro ac:name=\"details\"><ac:rich-text-body><table><tbody><tr><th>Owner</th><td>Ada</td></tr>"
                        + "</tbody></table></ac:rich-text-body></ac:structured-macro>", "storage", null, null, false);
        com.brineren.confluence.ipc.ValueAccessor values = host.bean(PLUGIN, com.brineren.confluence.ipc.ValueAccessor.class);
        assertEquals("Ada", host.asUser("admin", () -> values.getValue(page, "Owner")));
        host.asUser("admin", () -> {
            // A value set through the accessor then takes precedence over the macro's cell.
            values.setValue(page, "Owner", "Uma");
            return null;
        });
        // The key padded with spaces must resolve to the same entry as Owner.
        assertEquals("Uma", host.asUser("admin", () -> values.getValue(page, " Owner ")));
        // An unknown key yields an empty string rather than null.
        assertEquals("", host.asUser("admin", () -> values.getValue(page, "Missing")));
    }

    @Test
    public void aDetailsValueKeepsItsPlainTextBesideABoldPart() throws Exception {
        // The cell mixes a strong element with plain text after it.
        AbstractPage page = host.savePage("admin", "DOC", "Bold metadata page",
                "<ac:structured-macro ac:name=\"details\"><ac:rich-text-body><table><tbody><tr><th>Owner</th><td><strong>Ada</strong> Lovelace</td></tr>"
                        + "</tbody></table></ac:rich-text-body></ac:structured-macro>", "storage", null, null, false);
        // The expected value is the bold text and the plain text joined by the space between them.
        assertEquals("Ada Lovelace", host.asUser("admin", () -> host.bean(PLUGIN, com.brineren.confluence.ipc.ValueAccessor.class).getValue(page, "Owner")));
    }
}

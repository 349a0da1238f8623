/*
 * Checks the cloud migration path end to end: workflows are saved as admin, a migration is started
 * through the App Migration Platform, and the uploaded bodies are found among the host's recorded
 * outgoing requests. Each migration returns transfer ids, and upload matches a transfer id and an
 * app label to one recorded POST. Other tests call the space workflow processor directly to map
 * parameters, and drive the attach-activity admin actions. They also run the restrictions
 * pre-check before and after a view restriction is added.
 */
package com.brineren.confluence.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.migration.app.AppMigrationPlatform;
import com.atlassian.migration.app.check.CheckStatus;
import com.atlassian.migration.app.check.Container;
import com.atlassian.migration.app.check.MigrationPlanContext;
import com.brineren.confluence.cloud.migration.usecases.SpaceWorkflowMigrationProcessor;
import com.brineren.confluence.cloud.migration.usecases.WorkflowMigrationHelper;
import com.brineren.confluence.cloud.migration.usecases.repository.DocumentManagementPreCheckRepository;
import com.brineren.confluence.workflow.BehindLicenceCheck;
import com.brineren.confluence.workflow.HostBehindLicenceCheck;
import com.brineren.confluence.workflow.model.WorkflowParameter;
import com.brineren.confluence.workflow.parser.WorkflowWikiParser;
import com.brineren.workflow.model.WorkflowParameterType;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.Test;


/** Migration to Cloud through the App Migration Platform (its gateway and migration service are host stand-ins). */
public class CloudMigrationTest extends HostBehindLicenceCheck {
    /**
     * Key under which plugin beans are looked up; MARKUP is the shared simple workflow that the
     * tests save and parse.
     */
    static final String PLUGIN = BehindLicenceCheck.PLUGIN;
    static final String MARKUP = BehindLicenceCheck.SIMPLE_WORKFLOW;

    /**
     * Each recorded request is an array of method, path and body. Returns the body of the first
     * POST whose path matches, or null if none does, so callers must test for null. Example:
     * transfer id X and label "spaceworkflow" match the path
     * "/migration/appdata/X/spaceworkflow-1.0-SNAPSHOT".
     */
    static String upload(UUID transferId, String label) {
        return host.outgoing().stream().filter(r -> r[0].equals("POST") && r[1].equals("/migration/appdata/" + transferId + "/" + label + "-1.0-SNAPSHOT"))
                .map(r -> r[2]).findFirst().orElse(null);
    }

    @Test
    public void spaceWorkflowsAndGlobalWorkflowsAreUploadedToTheMigrationService() throws Exception {
        // a space workflow of DOC, as the designer saves it
        com.brineren.confluence.workflowcontainer.WorkflowContainerManager container = host.bean(PLUGIN, com.brineren.confluence.workflowcontainer.WorkflowContainerManager.class);
        // Saving runs as admin; the lambda returns null only because asUser is used here with
        // lambdas that yield a value.
        host.asUser("admin", () -> {
            container.saveProductionWorkflow("DOC", host.bean(PLUGIN, WorkflowWikiParser.class).parseWorkflow(MARKUP), null);
            return null;
        });
        // The migration name picks which app migration runs, limited to the DOC container. get(0)
        // takes the first transfer id, which is the one the uploads are filed under.
        UUID space = host.asUser("admin", () -> host.bean(AppMigrationPlatform.class).migrate("Space Workflows & Page State", List.of("DOC"))).get(0);
        String spaceWorkflows = upload(space, "spaceworkflow");
        // String.valueOf keeps the assert message printable when no upload was found. Both the
        // space key field and the saved workflow markup must be present.
        assertTrue(String.valueOf(spaceWorkflows), spaceWorkflows != null && spaceWorkflows.contains("\"spaceKey\":\"DOC\"") && spaceWorkflows.contains("{workflow:name=Simple"));
        // The same transfer must also upload page activity under its own label.
        assertTrue(upload(space, "pageactivity") != null);

        // Global definitions are a separate migration with their own transfer id. Its upload is
        // expected to hold a workflow named Content Review, which is not the workflow saved for
        // DOC.
        UUID global = host.asUser("admin", () -> host.bean(AppMigrationPlatform.class).migrate("Global Workflow Definitions", List.of("DOC"))).get(0);
        String globalWorkflows = upload(global, "globalworkflow");
        assertTrue(String.valueOf(globalWorkflows), globalWorkflows != null && globalWorkflows.contains("Content Review"));
    }

    @Test
    public void workflowParameterWithoutAValueIsLeftOutOfTheMappedParameters() throws Exception {
        SpaceWorkflowMigrationProcessor processor = host.bean(PLUGIN, SpaceWorkflowMigrationProcessor.class);
        // MIGRATION mode is set before mapping, with the other two details left null.
        processor.setExecutionDetails(null, null, WorkflowMigrationHelper.ProcessMode.MIGRATION);
        // Map.of cannot hold a null value, so equality proves that Reviewer, which has no value,
        // is dropped rather than mapped.
        assertEquals(Map.of("Team", "Blue"), processor.mapWorkflowParametersCloudIds(List.of(
                new WorkflowParameter("Team", null, WorkflowParameterType.STRING, "Blue", null, false),
                new WorkflowParameter("Reviewer", null, WorkflowParameterType.USER, null, null, false))));
    }

    @Test
    public void spaceValueOfAUserOrGroupParameterIsMigrated() throws Exception {
        host.asUser("admin", () -> {
            // The markup gives the Owner parameter the default "admin"; the REST call below then
            // sets the space's own value.
            host.bean(PLUGIN, com.brineren.confluence.workflowcontainer.WorkflowContainerManager.class).saveProductionWorkflow("ADM", host.bean(PLUGIN, WorkflowWikiParser.class)
                    .parseWorkflow("{workflow:name=Owned}{workflowparameter:Owner|type=userorgroup}admin{workflowparameter}{state:Open}{state}{workflow}"), null);
            return null;
        });
        // the space's own value, as the space administrator sets it
        assertEquals(200, host.call("PUT", "/rest/cw/1/workflows/ADM/workflowParameter/" + Base64.getEncoder().encodeToString("Owner".getBytes(StandardCharsets.UTF_8)), "admin", "application/json",
                "{\"name\":\"Owner\",\"value\":\"user\",\"type\":\"userorgroup\"}").status);
        UUID space = host.asUser("admin", () -> host.bean(AppMigrationPlatform.class).migrate("Space Workflows & Page State", List.of("ADM"))).get(0);
        String spaceWorkflows = upload(space, "spaceworkflow");
        // The upload must carry the space value "user", not the markup default "admin".
        assertTrue(String.valueOf(spaceWorkflows), spaceWorkflows != null && spaceWorkflows.contains("\"Owner\":\"user\""));
    }

    @Test
    public void attachActivityAttachesThePageItsActivityCsvOnce() throws Exception {
        AbstractPage page = BehindLicenceCheck.pageWithWorkflow(host, "Activity page", MARKUP);
        host.get("/admin/attachactivityperpage.action?key=DOC", "admin");
        // Polls the status page up to 50 times, 100 ms apart (about 5 seconds), until it reports
        // "Done in". The loop ends quietly on timeout, so the asserts below catch a run that never
        // finished.
        for (int i = 0; i < 50 && !host.get("/admin/attachactivity.action?key=DOC", "admin").body.contains("Done in"); i++) Thread.sleep(100);
        // Exactly one attachment shows the CSV was attached once, not once per action call.
        assertEquals(1, page.getAttachments().size());
        assertTrue(page.getAttachments().get(0).getFileName().endsWith(".csv"));
    }

    @Test
    public void restrictionsPreCheckBlocksWhenAWorkflowPageIsUnderAViewRestriction() throws Exception {
        DocumentManagementPreCheckRepository checks = host.bean(PLUGIN, DocumentManagementPreCheckRepository.class);
        // The plan covers only the DOC container.
        MigrationPlanContext plan = new MigrationPlanContext("plan", Set.of(new Container("DOC")));
        // Before any restriction the check passes, so the BLOCKING result below comes from the
        // restriction alone.
        assertEquals(CheckStatus.SUCCESS, host.asUser("admin", () -> checks.executeCheck("restrictions", plan)).getStatus());
        AbstractPage parent = host.savePage("admin", "DOC", "Restricted parent", "<p>x</p>", "storage", null, null, false);
        AbstractPage child = host.savePage("admin", "DOC", "Restricted child", "<p>x</p>", "storage", parent.getId(), null, false);
        host.asUser("admin", () -> {
            // The workflow goes on the child, but the view permission goes on its parent. The
            // check must therefore follow inherited restrictions to block.
            host.bean(PLUGIN, com.brineren.confluence.adhoc.AdhocWorkflowManager.class)
                    .savePageWorkflow(child, host.bean(PLUGIN, WorkflowWikiParser.class).parseWorkflow(MARKUP), true);
            host.bean(ContentPermissionManager.class).addContentPermission(ContentPermission.createGroupPermission(ContentPermission.VIEW_PERMISSION, "confluence-administrators"), parent);
            return null;
        });
        assertEquals(CheckStatus.BLOCKING, host.asUser("admin", () -> checks.executeCheck("restrictions", plan)).getStatus());
    }
}

package com.brineren.confluence.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.brineren.confluence.workflow.BehindLicenceCheck.pageWithWorkflow;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.api.model.audit.AuditRecord;
import com.atlassian.confluence.api.service.audit.DefaultAuditService;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.event.events.plugin.PluginEnableEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.migration.app.ContainerType;
import com.atlassian.migration.app.PaginatedContainers;
import com.atlassian.migration.app.PaginatedMapping;
import com.atlassian.migration.app.disco.TransferInfo;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.atlassian.mywork.service.ActionService;
import com.atlassian.mywork.service.RegistrationProvider;
import com.brineren.confluence.adhoc.dao.BrinerenBandanaContext;
import com.brineren.confluence.analytics.AnalyticsManager;
import com.brineren.confluence.cloud.migration.entity.domain.migration.Migration;
import com.brineren.confluence.cloud.migration.events.MigrationAssessmentScreenEvent;
import com.brineren.confluence.cloud.migration.usecases.MetadataMigrationProcessor;
import com.brineren.confluence.cloud.migration.usecases.contracts.GeneratePageMetadataMigrationData;
import com.brineren.confluence.cloud.migration.usecases.infrastructure.MigrationNamesSpaces;
import com.brineren.confluence.upgrade.readConfirmation.migration.status.ReadConfirmationMigrationTableCheck.MigrationState;
import com.brineren.confluence.workflow.analytics.catalog.BandanaKeysCatalog;
import com.brineren.confluence.workflow.analytics.catalog.StatsCatalog;
import com.brineren.confluence.workflow.analytics.usecases.eventsusage.contracts.EventCounterManager;
import com.brineren.confluence.workflow.analytics.usecases.workflowsmarkup.contracts.WorkflowsMarkupAnalyticsAccessor;
import com.brineren.confluence.workflow.audit.AuditRecordImpl;
import com.brineren.confluence.workflow.mywork.AdhocInAppDynamicRegistration;
import com.brineren.confluence.workflow.parser.WorkflowWikiParser;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;
import com.brineren.workflow.audit.WorkflowAuditService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.junit.Test;

import standin.Host;

/**
 * The jobs of the plug-in's other revisions (005, 007) that the built program runs
 * (their workflow usage report: ipc.WorkflowServicesTest). The workflow engine is licensed, so the pages' workflows are handed on as after a passing check.
 */
public class OtherRevisionsTest extends HostBehindLicenceCheck {
    static final String PLUGIN = BehindLicenceCheck.PLUGIN;
    static final String MARKUP = WorkflowEngineTest.MARKUP;

    static Object globalBandana(String key) {
        return host.bean(BandanaManager.class).getValue(new ConfluenceBandanaContext(), key);
    }

    /** The workflows data screen counts pages and spaces, shows the app usage and records the visit. */
    @Test
    public void workflowsDataScreen() throws Exception {
        host.clearEvents();
        Host.Response screen = host.get("/admin/workflows/migrationassessment.action", "admin");
        assertEquals(screen.body, 200, screen.status);
        assertTrue(screen.body, screen.body.contains("<td id=\"total-spaces\">2</td>"));
        assertTrue(screen.body, screen.body.contains("&quot;pluginLicenseType&quot;: &quot;INVALID&quot;"));
        assertEquals(1, host.events(MigrationAssessmentScreenEvent.class).size());
        assertTrue(globalBandana(BandanaKeysCatalog.LATEST_MIGRATION_ASSESSMENT_TOOL_ACCESS) instanceof Long);
        // the same screen under /admin
        assertTrue(host.get("/admin/migrationassessment.action", "admin").body.contains("<td id=\"total-spaces\">2</td>"));
    }

    /** State changes of a page count as state events and in the total. */
    @Test
    public void stateChangesAreCounted() throws Exception {
        EventCounterManager states = (EventCounterManager) host.bean(PLUGIN, "stateEventCounterUseCase");
        EventCounterManager total = (EventCounterManager) host.bean(PLUGIN, "totalEventCounterUseCase");
        int statesBefore = states.get();
        int totalBefore = total.get();
        AbstractPage page = pageWithWorkflow(host, "Counted", MARKUP);
        host.label("admin", page.getId(), "ready", false);
        assertTrue(states.get() > statesBefore);
        assertEquals(totalBefore + (states.get() - statesBefore), total.get());
    }

    static Map<String, Object> runAnalyticsJob() throws Exception {
        assertTrue(host.runJob("analyticsGatheringJobConfig").toString().contains("SUCCESS"));
        return host.bean(PLUGIN, AnalyticsManager.class).popStats();
    }

    /**
     * The daily analytics job stores the usage stats with the e-signature, event counter and cloud migration figures
     * (the migration assistant's assessment of this app and its latest screen visit); the counters start again.
     */
    @Test
    public void analyticsJobStoresTheStatsAndResetsTheCounters() throws Exception {
        AbstractPage page = pageWithWorkflow(host, "Statistics", MARKUP);
        host.label("admin", page.getId(), "ready", false);
        EventCounterManager states = (EventCounterManager) host.bean(PLUGIN, "stateEventCounterUseCase");
        int counted = states.get();
        assertTrue(counted > 0);
        try (Connection c = DriverManager.getConnection(host.settings().get("standin.db.url"), "SA", ""); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE IF NOT EXISTS MIG_APP_ASSESSMENT_INFO (APPKEY VARCHAR(255), ASSESSMENTSTATUS VARCHAR(255))");
            s.execute("CREATE TABLE IF NOT EXISTS MIG_ANALYTICS_EVENT (EVENTTYPE VARCHAR(255), EVENTTIMESTAMP BIGINT)");
            s.execute("INSERT INTO MIG_APP_ASSESSMENT_INFO VALUES ('" + PLUGIN + "', 'Needed')");
            s.execute("INSERT INTO MIG_ANALYTICS_EVENT VALUES ('SCREEN', 1234)");
        }
        Map<String, Object> stats = runAnalyticsJob();
        assertEquals(String.valueOf(stats), counted, stats.get(StatsCatalog.STAT_STATE_EVENTS_COUNTER));
        assertTrue(String.valueOf(stats), stats.containsKey("eSignatureCredentialsType") && stats.get("brinerenToken") != null);
        assertEquals("Needed", stats.get("cloudMigrationAppAssessment"));
        assertEquals(1234L, stats.get("latestCloudMigrationAccess"));
        assertEquals(0, states.get());
    }

    /** A workflow template made in a space counts in the workflow markup figures of the analytics job. */
    @Test
    public void workflowMarkupFiguresAreGathered() throws Exception {
        WorkflowContainerManager templates = host.bean(PLUGIN, WorkflowContainerManager.class);
        host.asUser("admin", () -> {
            templates.saveWorkflowTemplate("DOC", host.bean(PLUGIN, WorkflowWikiParser.class).parseWorkflow(MARKUP), false, null);
            return templates.getWorkflowTemplate("DOC", "Simple");
        });
        Map<String, Object> stats = runAnalyticsJob();
        assertTrue(String.valueOf(stats), String.valueOf(stats.get("parameters")).contains("user"));
    }

    /** The markup figures keep one row a day for three months: at 90 rows the oldest goes. */
    @SuppressWarnings("unchecked")
    @Test
    public void keepsNinetyDailyRows() throws Exception {
        WorkflowsMarkupAnalyticsAccessor<Map<String, Object>> rows = host.bean(PLUGIN, WorkflowsMarkupAnalyticsAccessor.class);
        while (rows.countNumberOfRecords() > 0) rows.removeOldestRecord();
        rows.persist(Map.of("oldest", List.of("gone")));
        Thread.sleep(10);
        while (rows.countNumberOfRecords() < 90) rows.persist(Map.of());
        Map<String, Object> stats = runAnalyticsJob();
        assertEquals(90, rows.countNumberOfRecords());
        assertTrue(String.valueOf(stats), !stats.containsKey("oldest"));
    }

    /** At start the plug-in offers My Work its registration provider and action service as OSGi services of its bundle. */
    @Test
    public void myWorkServicesAreRegisteredAtStart() throws Exception {
        BundleContext bundleContext = FrameworkUtil.getBundle(AdhocInAppDynamicRegistration.class).getBundleContext();
        RegistrationProvider provider = (RegistrationProvider) bundleContext.getService(bundleContext.getServiceReference(RegistrationProvider.class.getName()));
        assertEquals(PLUGIN, provider.getPluginId());
        ActionService actions = (ActionService) bundleContext.getService(bundleContext.getServiceReference(ActionService.class.getName()));
        assertEquals(provider.getApplication(), actions.getApplication());
    }

    /** The space workflow report page is built for the space (its links lead back to it); who may not see the space gets a 403. */
    @Test
    public void spaceWorkflowReport() throws Exception {
        pageWithWorkflow(host, "Reported", MARKUP);
        Host.Response report = host.get("/spaces/workflowreport.action?key=DOC&state=Editing", "admin");
        assertEquals(report.body, 200, report.status);
        assertTrue(report.body, report.body.contains("/spaces/workflowreport.action?key=DOC"));
        assertEquals(403, host.get("/spaces/workflowreport.action?key=ADM", "guest").status);
    }

    /** A state with more pages than one report page holds links on to the next ones. */
    @Test
    public void spaceWorkflowReportPagesOn() throws Exception {
        String markup = "{workflow:name=Queue}\n{state:Queued|approved=Done}\n{approval:Check}\n{state}\n{state:Done|final=true}{state}\n{workflow}";
        for (int i = 0; i < 21; i++) pageWithWorkflow(host, "Queued " + i, markup);
        host.runJob("stateRepositoryQueueJobConfig");
        Host.Response first = host.get("/spaces/workflowreport.action?key=DOC&state=Queued", "admin");
        assertTrue(first.body, first.body.contains("startIndex=20"));
        Host.Response next = host.get("/spaces/workflowreport.action?key=DOC&state=Queued&startIndex=20", "admin");
        assertEquals(next.body, 1, StringUtils.countMatches(next.body, ">Queued "));
    }

    /** The deprecated markup REST parses workflow markup; markup that is no workflow is a 400. */
    @Test
    public void parsesWorkflowMarkup() throws Exception {
        Host.Response parsed = host.post("/rest/cw/1/markup/parse", "admin", "text/plain", MARKUP);
        assertEquals(parsed.body, 200, parsed.status);
        assertTrue(parsed.body, parsed.body.contains("Review"));
        Host.Response refused = host.post("/rest/cw/1/markup/parse", "admin", "text/plain", "{workflow:name=<b>}just text{workflow}");
        assertEquals(refused.body, 400, refused.status);
        assertTrue(refused.body, !refused.body.contains("<b>"));
    }

    /** On a plug-in event the flag that keeps the metadata plug-in's page listener unsafe is cleared. */
    @Test
    public void pluginEventClearsTheMetadataListenerFlag() throws Exception {
        String key = "org.andya.confluence.plugins.metadata.unsafe";
        host.bean(BandanaManager.class).setValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, key, Boolean.TRUE);
        host.bean(EventPublisher.class).publish(new PluginEnableEvent(this, "org.andya.confluence.plugins.metadata"));
        assertEquals(Boolean.FALSE, host.bean(BandanaManager.class).getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, key));
    }

    /** A legacy audit record handed to the audit API is stored in Confluence's audit log, a page as "KEY: Title". */
    @Test
    public void legacyAuditRecordIsConverted() throws Exception {
        String adminKey = host.bean(UserAccessor.class).getUserByName("admin").getKey().getStringValue();
        WorkflowAuditService audit = (WorkflowAuditService) host.bean(PLUGIN, "defaultWorkflowAuditService");
        audit.addRecord(new AuditRecordImpl(new Date(), "DOC", "Home", adminKey, "PageWorkflowEventImpl", "Simple"));
        List<AuditRecord> records = host.bean(DefaultAuditService.class).getRecords();
        AuditRecord last = records.get(records.size() - 1);
        assertEquals("Page workflow changed", last.getSummary());
        assertEquals("DOC: Home", last.getAffectedObject().getName());
    }

    /** A space administrator sees the deprecated read confirmation records and moves them to the new table. */
    @Test
    public void readConfirmationRecordsMoveToTheNewTable() throws Exception {
        String columns = "(USER_KEY VARCHAR(255), PAGE_ID BIGINT, PAGE_STATE_ID INTEGER, STATUS VARCHAR(255), DUE_DATE_TIMESTAMP BIGINT,"
                + " CREATION_TIMESTAMP BIGINT, ACKNOWLEDGED_TIMESTAMP BIGINT, CLOSED_TIMESTAMP BIGINT, ASSIGNMENT_TYPE VARCHAR(255))";
        try (Connection c = DriverManager.getConnection(host.settings().get("standin.db.url"), "SA", ""); Statement s = c.createStatement()) {
            // an installation with records in the deprecated table, and the new table
            s.execute("CREATE TABLE IF NOT EXISTS \"AO_26C053_CW_READ_ACK_RECORD\" " + columns);
            s.execute("CREATE TABLE IF NOT EXISTS \"AO_5DB36C_CW_READ_ACK_RECORD\" " + columns);
            s.execute("INSERT INTO \"AO_26C053_CW_READ_ACK_RECORD\" (USER_KEY, PAGE_ID, PAGE_STATE_ID, STATUS, CREATION_TIMESTAMP)"
                    + " VALUES ('userkey', 42, 1, 'PENDING', 1000)");
        }
        assertEquals(403, host.get("/spaces/migratereadconfirmations.action?key=DOC", "user").status);
        Host.Response confirm = host.get("/spaces/migratereadconfirmations.action?key=DOC", "admin");
        assertEquals(confirm.body, 200, confirm.status);
        assertTrue(confirm.body, confirm.body.contains("domigratereadconfirmations"));
        assertTrue(confirm.body, confirm.body.contains("Status: PENDING, records: 1"));
        assertEquals(200, host.post("/spaces/domigratereadconfirmations.action?key=DOC", "admin", null, null).status);
        MigrationState state = null;
        for (int i = 0; i < 100 && (state == null || state.getStatus() != MigrationState.STATUS.MIGRATED); i++) {
            Thread.sleep(100);
            state = (MigrationState) host.bean(BandanaManager.class).getValue(BrinerenBandanaContext.BRINEREN_CONTEXT,
                    "com.brineren.workflows.readConfirmation.migration");
        }
        assertEquals(MigrationState.STATUS.MIGRATED, state.getStatus());
        assertEquals(Integer.valueOf(1), state.getNumRecords());
        try (Connection c = DriverManager.getConnection(host.settings().get("standin.db.url"), "SA", ""); Statement s = c.createStatement();
             ResultSet moved = s.executeQuery("SELECT USER_KEY, STATUS FROM \"AO_5DB36C_CW_READ_ACK_RECORD\" WHERE PAGE_ID = 42")) {
            assertTrue(moved.next());
            assertEquals("userkey", moved.getString(1));
        }
    }

    /** The trigger actions of a workflow are translated to the cloud form. */
    @Test
    public void triggerActionsAreTranslated() throws Exception {
        Host.Response translated = host.post("/rest/cw/2/translator/translate", "admin", "application/json",
                new JSONObject().put("markup", MARKUP).toString());
        assertEquals(translated.body, 200, translated.status);
        // {set-label:checked} on pageapproved
        assertTrue(translated.body, translated.body.contains("{\"action\":\"add-labels\",\"labels\":[\"checked\"]}"));
    }

    /** A send-email trigger whose subject names users goes to its user parameter's users, not to the subject. */
    @Test
    public void sendEmailGoesToItsUsersWhateverTheSubjectSays() throws Exception {
        String markup = "{workflow:name=Mail}\n{state:Review|approved=Done}\n{approval:Check}\n{state}\n{state:Done|final=true}{state}\n"
                + "{trigger:pageapproved|approval=Check}\n{send-email:subject=Welcome new user|user=admin}Hello{send-email}\n{trigger}\n{workflow}";
        Host.Response translated = host.post("/rest/cw/2/translator/translate", "admin", "application/json",
                new JSONObject().put("markup", markup).toString());
        assertEquals(translated.body, 200, translated.status);
        assertTrue(translated.body, translated.body.contains("\"recipients\":[{\"user\":\"admin\"}]"));
    }

    /** For the cloud migration, a page's metadata goes out with the cloud ids of its page and of a group parameter's groups. */
    @Test
    public void pageMetadataIsMigratedWithCloudIds() throws Exception {
        String markup = "{workflow:name=Grouped}\n{workflowparameter:Reviewers|type=group|edit=true}reviewers{workflowparameter}\n"
                + "{state:Editing}{state}\n{workflow}";
        AbstractPage page = pageWithWorkflow(host, "DOC", "Migrated", "<p>Migrated</p>", markup);
        host.bean(ContentPropertyManager.class).setStringProperty(page, "metadata.Reviewers", "reviewers");
        Map<String, Map<String, String>> cloudIds = Map.of(
                MigrationNamesSpaces.CONFLUENCE_PAGES.toString(), Map.of(String.valueOf(page.getId()), "cloud-page"),
                MigrationNamesSpaces.CONFLUENCE_GROUP.toString(), Map.of(MigrationNamesSpaces.GROUP_NAME_PREFIX + "reviewers", "cloud-group"));
        AppCloudMigrationGateway gateway = new AppCloudMigrationGateway() {
            public PaginatedContainers getPaginatedContainers(String transferId, ContainerType type, int pageSize) { return null; }
            public PaginatedMapping getPaginatedMapping(String transferId, String namespace, int pageSize) {
                return new PaginatedMapping(cloudIds.getOrDefault(namespace, Map.of()), pageSize);
            }
            public Map<String, String> getMappingById(String transferId, String namespace, Set<String> ids) {
                Map<String, String> known = cloudIds.getOrDefault(namespace, Map.of());
                return ids.stream().filter(known::containsKey).collect(Collectors.toMap(id -> id, known::get));
            }
            public OutputStream createAppData(String transferId, String label) { return new ByteArrayOutputStream(); }
        };
        // as the migration listener does for the "Document Activity & Metadata" transfer
        Migration migration = host.asUser("admin", () -> host.bean(PLUGIN, MetadataMigrationProcessor.class).process(gateway,
                host.bean(PLUGIN, GeneratePageMetadataMigrationData.class).generatePageMetadata("DOC", true, true),
                new TransferInfo(UUID.randomUUID(), "Document Activity & Metadata"), new MigrationDetailsV1("m", "m", "https://127.0.0.1")));
        String json = new ObjectMapper().writeValueAsString(migration);
        assertTrue(json, json.contains("cloud-page"));
        assertTrue(json, json.contains("cloud-group"));
    }
}

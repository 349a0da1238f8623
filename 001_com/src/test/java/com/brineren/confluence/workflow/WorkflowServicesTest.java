/*
 * Runs the workflow plugin inside a live Confluence host and checks what users and other plugins
 * see. Most tests create a page in space DOC from MARKUP, then act as admin through host.asUser,
 * reach the plugin's beans with host.bean(PLUGIN, ...), publish platform events, or run scheduled
 * jobs by key. The static host is shared by every test, so tests that change shared settings (the
 * access mode, the licence manager, the enabled plugin) put them back. Tests that read recorded
 * events clear them first.
 */
package com.brineren.confluence.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.confluence.api.model.accessmode.AccessMode;
import com.atlassian.confluence.event.events.cluster.ClusterAccessModeEvent;
import com.atlassian.confluence.event.events.space.SpaceRemoveEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.plugins.createcontent.events.SpaceBlueprintCreateEvent;
import com.atlassian.confluence.plugins.createcontent.impl.SpaceBlueprint;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.schedule.managers.ScheduledJobManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.events.PluginModuleEnabledEvent;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.brineren.confluence.workflow.descriptors.WorkflowModuleDescriptor;
import com.brineren.confluence.workflow.parser.WorkflowWikiParser;
import com.brineren.confluence.workflow.stateRepository.WorkflowStateRepository;
import com.brineren.confluence.workflow.workflowNamesRepository.WorkflowNamesRepository;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;
import com.brineren.workflow.WorkflowHandler;
import com.brineren.workflow.event.StateChangeEvent;
import com.brineren.workflow.event.admin.SpaceWorkflowParameterAddedEvent;
import com.brineren.workflow.event.approval.ApprovalApprovedEvent;
import com.brineren.workflow.model.PageStatus;
import com.brineren.workflow.template.LinkedTemplateManager;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

import standin.HostPlugin;
import standin.Velocity;

/**
 * Workflow modules, parameter value macro, data for other macros, Velocity helper, expiry job,
 * state and workflow name lists, read-only cluster mode, listeners, the public API (changing states through it: ipc.WorkflowServicesTest), its events.
 */
public class WorkflowServicesTest extends HostBehindLicenceCheck {
    /**
     * The plugin key of the licence-check base class; it scopes the host.bean lookups to this
     * plugin and prefixes module keys.
     */
    static final String PLUGIN = BehindLicenceCheck.PLUGIN;
    /**
     * Workflow Service has a string parameter Team that defaults to Blue, a state Editing that
     * moves to Done once its approval Ok is given, and a final state Done. New pages start in
     * Editing, as the handler test checks.
     */
    static final String MARKUP = "{workflow:name=Service}\n{workflowparameter:Team|type=string}Blue{workflowparameter}\n"
            + "{state:Editing|approved=Done}{approval:Ok}{state}\n{state:Done|final=true}{state}\n{workflow}";

    /**
     * Each test passes its own title, so each gets its own page in DOC whose body is the title in
     * a paragraph.
     */
    static AbstractPage pageWithWorkflow(String title) throws Exception {
        return BehindLicenceCheck.pageWithWorkflow(host, "DOC", title, "<p>" + title + "</p>", MARKUP);
    }

    @Test
    public void workflowModuleOfAPluginIsParsedUnderItsKey() throws Exception {
        HostPlugin plugin = host.plugin(PLUGIN);
        // The descriptor takes its key, name and blueprint key from the attributes and the
        // workflow markup from the element body.
        Element element = DocumentHelper.parseText("<workflow key=\"shipped\" name=\"Shipped\" blueprintkey=\"bp\">" + MARKUP + "</workflow>").getRootElement();
        WorkflowModuleDescriptor descriptor = plugin.create(WorkflowModuleDescriptor.class);
        descriptor.init(plugin, element);
        // getModule runs as admin; the key it yields is the plugin key and the module key joined
        // by a colon, e.g. PLUGIN + ":shipped".
        Workflow workflow = host.asUser("admin", descriptor::getModule);
        assertEquals(PLUGIN + ":shipped", workflow.getKey());
        assertEquals("Shipped", workflow.getName());
        assertEquals("bp", workflow.getBlueprintKey());
        // State names keep the order in which they appear in the markup.
        assertEquals("[Editing, Done]", workflow.getStateNames().toString());
    }

    @Test
    public void parameterValueMacroShowsThePagesValue() throws Exception {
        AbstractPage page = pageWithWorkflow("Parameter value");
        // The macro renders the page's value of Team; with MARKUP that is the default Blue, inside
        // a span.
        String html = host.renderWiki("admin", page, "{workflow-metadata:Team}");
        assertTrue(html, html.contains(">Blue</span>"));
    }

    @Test
    public void readOnlyClusterModePausesTheWorkflowJobs() throws Exception {
        ScheduledJobManager jobs = host.bean(ScheduledJobManager.class);
        JobId queue = JobId.of("workflowsPersistentQueueJobConfig");
        // Publishing the access-mode event is enough; the plugin's listener disables the queue
        // job, which is found by its id.
        host.bean(EventPublisher.class).publish(new ClusterAccessModeEvent(this, AccessMode.READ_ONLY));
        assertTrue(jobs.isDisabled(queue));
        // Going back to READ_WRITE must enable the job again, which also leaves the shared host as
        // later tests expect it.
        host.bean(EventPublisher.class).publish(new ClusterAccessModeEvent(this, AccessMode.READ_WRITE));
        assertTrue(!jobs.isDisabled(queue));
    }

    @Test
    public void approvalsNamesMacroLeavesTheApprovalsOfTheSpaceForOtherMacros() throws Exception {
        // Loads a workflow into ADM whose only approval is Legal, so the macro below has exactly
        // one name to hand over.
        host.asUser("admin", () -> host.bean(PLUGIN, com.brineren.workflow.WorkflowService.class).loadWorkflow(host.site().space("ADM"),
                "{workflow:name=Legal review}{state:Draft|approved=Done}{approval:Legal}{state}{state:Done|final=true}{state}{workflow}"));
        PageContext context = host.page("ADM", "Admin home").toPageContext();
        // The macro is rendered with the context parameter ipc set, the same way the set-state
        // test runs its macro.
        context.addParam("ipc", "yes");
        // The macro writes nothing into the page: its output is the empty string, and its result
        // is left in the context parameter approvalsnames as a list.
        assertEquals("", host.asUser("admin", () -> host.bean(WikiStyleRenderer.class).convertWikiToXHtml(context, "{approvals-names:spacekey=ADM}")));
        assertEquals(List.of("Legal"), context.getParam("approvalsnames"));
    }

    @Test
    public void setStateWithACommentRunsFromAnotherMacro() throws Exception {
        AbstractPage page = pageWithWorkflow("Commented state");
        PageContext context = page.toPageContext();
        context.addParam("ipc", "yes");
        // The rendered output is ignored; only the stored latest state, moved from Editing to
        // Done, is checked.
        host.asUser("admin", () -> host.bean(WikiStyleRenderer.class).convertWikiToXHtml(context, "{set-state:Done|comment=Checked}"));
        assertEquals("Done", host.bean(PLUGIN, com.brineren.confluence.states.StateAccessor.class).getLatestState(page).getName());
    }

    @Test
    public void velocityHelperAnswersTheStateOnlyBehindTheLicenceCheck() throws Exception {
        AbstractPage page = pageWithWorkflow("Velocity state");
        // The helper is read from the global Velocity context under the name workflows, as
        // templates would see it.
        Object helper = Velocity.globalContext().get("workflows");
        Map<String, Object> context = Map.of("workflows", helper, "id", page.getId());
        // The quiet reference $! prints nothing for null, so a missing state leaves the left part
        // empty while pluginKey still prints.
        String template = "$!workflows.stateForPage($id).name|$workflows.pluginKey";
        // Without a paid licence stateForPage gives no state, so the result is only "|" followed
        // by the plugin key.
        assertEquals("|" + PLUGIN, host.asUser("admin", () -> Velocity.evaluate(template, context)));
        // The manager returned here is handed back to upm in the finally block, which restores the
        // earlier licence state for the shared host.
        PluginLicenseManager unpaid = BehindLicenceCheck.paidLicence(host);
        try {
            // With the licence check passing, the page's first state, Editing, is answered.
            assertEquals("Editing|" + PLUGIN, host.asUser("admin", () -> Velocity.evaluate(template, context)));
        } finally {
            BehindLicenceCheck.upm(host, unpaid);
        }
    }

    @Test
    public void pageHeaderTemplateOfTheSpaceIsShownOnThePage() throws Exception {
        AbstractPage page = BehindLicenceCheck.pageWithWorkflow(host, "DOC", "Templated header", "<p>x</p>",
                "{workflow:name=Headed|header=Review header}{state:Draft|final=true}{state}{workflow}");
        // Fetches the full view page over HTTP as admin, so the header must appear in the served
        // HTML and not only in a macro render.
        String view = host.get("/pages/viewpage.action?pageId=" + page.getId(), "admin").body;
        assertTrue(view, view.contains("<div id='workflow-page-header'><p>This document is reviewed by the documentation team.</p>"));
    }

    @Test
    public void expirationJobFiresTheStateExpiryOnce() throws Exception {
        // PT1S is an ISO-8601 due date of one second on Review; the trigger adds one comment when
        // that state expires.
        String markup = "{workflow:name=Expiring}{state:Review|approved=Done|duedate=PT1S}{approval:Ok}{state}{state:Done|final=true}{state}"
                + "{trigger:stateexpired|state=Review}{add-comment}Review is overdue{add-comment}{trigger}{workflow}";
        AbstractPage page = BehindLicenceCheck.pageWithWorkflow(host, "DOC", "Expiring", "<p>soon</p>", markup);
        // Sleeps 1.5 s, longer than the one-second due date, so the state is already overdue when
        // the job runs.
        Thread.sleep(1500);
        host.runJob("workflowExpirationJobConfig");
        // The second run must not fire the trigger again: the page keeps one comment, not two.
        host.runJob("workflowExpirationJobConfig");
        assertEquals(1, page.getComments().size());
    }

    @Test
    public void stateAndWorkflowNamesAreKeptWhenTheQueueJobRuns() throws Exception {
        pageWithWorkflow("Named states");
        // The queue job is run by its key before the repositories are read; the search test runs
        // the same job before it reads state names.
        host.runJob("stateRepositoryQueueJobConfig");
        assertTrue(host.bean(PLUGIN, WorkflowStateRepository.class).getStateNames("DOC").containsAll(List.of("Editing", "Done")));
        // Workflow names are kept lower-cased: Service in MARKUP is found as service.
        assertTrue(host.bean(PLUGIN, WorkflowNamesRepository.class).getWorkflowNames().contains("service"));
    }

    @Test
    public void spaceFromABlueprintGetsTheLinkedTemplatesAndLosesThemWhenRemoved() throws Exception {
        host.asUser("admin", () -> {
            // Saves a template parsed from markup, as admin; the lambda returns null only because
            // asUser expects a value.
            host.bean(PLUGIN, WorkflowContainerManager.class).saveWorkflowTemplate(null, host.bean(PLUGIN, WorkflowWikiParser.class).parseWorkflow(
                    "{workflow:name=Blueprint flow}{state:Draft|approved=Done}{approval:Ok}{state}{state:Done|final=true}{state}{workflow}"), true, null);
            return null;
        });
        LinkedTemplateManager links = host.bean(LinkedTemplateManager.class);
        // Links the template Blueprint flow to the space label handbook.
        links.addSpaceLabelLink("handbook", "Blueprint flow");
        Space space = host.site().space("DOC");
        EventPublisher events = host.bean(EventPublisher.class);
        // A blueprint that does not carry handbook must leave DOC without the linked template.
        events.publish(new SpaceBlueprintCreateEvent(this, space, new SpaceBlueprint("com.example:other", "reports")));
        assertFalse(links.getLinkedTemplateNames("DOC").contains("Blueprint flow"));
        // Only this blueprint carries handbook, so its creation event links the template to DOC.
        events.publish(new SpaceBlueprintCreateEvent(this, space, new SpaceBlueprint("com.example:handbook", "handbook")));
        assertTrue(links.getLinkedTemplateNames("DOC").contains("Blueprint flow"));
        // Removing the space drops all its links, leaving an empty list rather than null.
        events.publish(new SpaceRemoveEvent(this, space));
        assertEquals(List.of(), links.getLinkedTemplateNames("DOC"));
    }

    @Test
    public void secondAppOfTheFamilyMakesThisOneStandDown() throws Exception {
        HostPlugin plugin = host.plugin(PLUGIN);
        assertTrue(plugin.isEnabled());
        // A dynamic proxy plays the second app: getKey answers the family key, isEnabled answers
        // true, and every other method returns null.
        Plugin other = (Plugin) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Plugin.class},
                (proxy, method, args) -> method.getName().equals("getKey") ? "com.brineren.workflow.approvals" : method.getName().equals("isEnabled") ? Boolean.TRUE : null);
        host.bean(PluginAccessor.class).addPlugin(other);
        try {
            // Enabling one of this plugin's modules makes it look for the other app; finding it
            // enabled, this plugin disables itself.
            host.bean(EventPublisher.class).publish(new PluginModuleEnabledEvent(plugin.getModuleDescriptor("workflow")));
            assertFalse(plugin.isEnabled());
        } finally {
            // Enables the plugin again whatever the outcome, because later tests share the host.
            plugin.enable();
        }
    }

    @Test
    public void workflowServiceLoadsAndListsSpaceWorkflows() throws Exception {
        com.brineren.workflow.WorkflowService service = host.bean(PLUGIN, com.brineren.workflow.WorkflowService.class);
        Space space = host.site().space("ADM");
        host.asUser("admin", () -> service.loadWorkflow(space, "{workflow:name=Space flow}{state:Open}{state}{workflow}"));
        assertTrue(service.getWorkflows(space).stream().anyMatch(w -> w.getName().equals("Space flow")));
        // Removal is by space and workflow name; afterwards no workflow of that name is listed for
        // ADM.
        service.removeWorkflow(space, "Space flow");
        assertTrue(service.getWorkflows(space).stream().noneMatch(w -> w.getName().equals("Space flow")));
    }

    @Test
    public void workflowHandlerReportsTheStatusOfThePage() throws Exception {
        AbstractPage page = pageWithWorkflow("Handled");
        // Both flags are passed as false; a new page reports its first state, Editing.
        PageStatus status = host.asUser("admin", () -> host.bean(PLUGIN, WorkflowHandler.class).getPageStatus(page, false, false));
        assertEquals("Editing", status.getStateName());
    }

    @Test
    public void approvalPublishesTheWorkflowEventsOfThePublicApi() throws Exception {
        AbstractPage page = pageWithWorkflow("Evented");
        // Clears the recorded events so that get(0) below is the event of this approval.
        host.clearEvents();
        // Approving Ok gives Editing its only approval, so the page moves to Done and both an
        // approval event and a state-change event are published.
        host.asUser("admin", () -> host.bean(PLUGIN, ApprovalManager.class).approvePage(page, "Ok", true, "",
                host.bean(UserAccessor.class).getUserByName("admin"), false, false, false, false));
        ApprovalApprovedEvent approved = host.events(ApprovalApprovedEvent.class).get(0);
        assertEquals("Ok", approved.getApprovalName());
        assertEquals(page, approved.getAbstractPage());
        // The state-change event must carry the same page object and the state Done.
        assertTrue(host.events(StateChangeEvent.class).stream().anyMatch(e -> e.getContent() == page && e.getState().getName().equals("Done")));
    }

    @Test
    public void spaceParameterOfANewSpaceWorkflowIsAnnouncedToTheListenersOfThePublicApi() throws Exception {
        // Cleared so that the first recorded parameter event comes from this load.
        host.clearEvents();
        host.asUser("admin", () -> host.bean(PLUGIN, com.brineren.workflow.WorkflowService.class).loadWorkflow(host.site().space("ADM"),
                "{workflow:name=Parameterised}{workflowparameter:Owner|type=string}Team{workflowparameter}{state:Open}{state}{workflow}"));
        // Owner is the only parameter of the loaded workflow, so the first event names it.
        assertEquals("Owner", host.events(SpaceWorkflowParameterAddedEvent.class).get(0).getWorkflowParameter().getName());
    }
}

package com.brineren.confluence.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.confluence.api.model.accessmode.AccessMode;
import com.atlassian.confluence.event.events.cluster.ClusterAccessModeEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.schedule.managers.ScheduledJobManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.scheduler.config.JobId;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.workflow.descriptors.WorkflowModuleDescriptor;
import com.brineren.confluence.workflow.parser.WorkflowWikiParser;
import com.brineren.workflow.StateService;

import java.util.Properties;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.Host;
import standin.HostPlugin;

/** W3 workflow modules, W15 parameter value macro, W33 read-only cluster mode, W37 the exported state service. */
public class WorkflowServicesTest {
    static final String PLUGIN = BehindLicenceCheck.PLUGIN;
    static final String MARKUP = "{workflow:name=Service}\n{workflowparameter:Team|type=string}Blue{workflowparameter}\n"
            + "{state:Editing|approved=Done}{approval:Ok}{state}\n{state:Done|final=true}{state}\n{workflow}";
    static Host host;

    @BeforeClass
    public static void start() throws Exception {
        Properties p = new Properties();
        p.setProperty("standin.port", "0");
        p.setProperty("standin.plugins", PLUGIN);
        host = Host.start(p);
        BehindLicenceCheck.install(host);
    }

    @AfterClass
    public static void stop() throws Exception {
        host.close();
    }

    static AbstractPage pageWithWorkflow(String title) throws Exception {
        AbstractPage page = host.savePage("admin", "DOC", title, "<p>" + title + "</p>", "storage", null, null, false);
        host.asUser("admin", () -> host.bean(PLUGIN, AdhocWorkflowManager.class)
                .savePageWorkflow(page, host.bean(PLUGIN, WorkflowWikiParser.class).parseWorkflow(MARKUP), true));
        return page;
    }

    @Test
    public void w3WorkflowModuleOfAPluginIsParsedUnderItsKey() throws Exception {
        HostPlugin plugin = host.plugin(PLUGIN);
        Element element = DocumentHelper.parseText("<workflow key=\"shipped\" name=\"Shipped\" blueprintkey=\"bp\">" + MARKUP + "</workflow>").getRootElement();
        WorkflowModuleDescriptor descriptor = plugin.create(WorkflowModuleDescriptor.class);
        descriptor.init(plugin, element);
        Workflow workflow = host.asUser("admin", descriptor::getModule);
        assertEquals(PLUGIN + ":shipped", workflow.getKey());
        assertEquals("Shipped", workflow.getName());
        assertEquals("bp", workflow.getBlueprintKey());
        assertEquals("[Editing, Done]", workflow.getStateNames().toString());
    }

    @Test
    public void w15ParameterValueMacroShowsThePagesValue() throws Exception {
        AbstractPage page = pageWithWorkflow("Parameter value");
        String html = host.renderWiki("admin", page, "{workflow-metadata:Team}");
        assertTrue(html, html.contains("Blue</p></span>"));
    }

    @Test
    public void w33ReadOnlyClusterModePausesTheWorkflowJobs() throws Exception {
        ScheduledJobManager jobs = host.bean(ScheduledJobManager.class);
        JobId queue = JobId.of("workflowsPersistentQueueJobConfig");
        host.bean(EventPublisher.class).publish(new ClusterAccessModeEvent(this, AccessMode.READ_ONLY));
        assertTrue(jobs.isDisabled(queue));
        host.bean(EventPublisher.class).publish(new ClusterAccessModeEvent(this, AccessMode.READ_WRITE));
        assertTrue(!jobs.isDisabled(queue));
    }

    @Test
    public void w37StateServiceOfferedToOtherPluginsAnswersTheState() throws Exception {
        AbstractPage page = pageWithWorkflow("Service state");
        StateService stateService = host.bean(StateService.class);
        assertNotNull(stateService.getCurrentState(page));
        assertEquals("Editing", stateService.getCurrentState(page).getName());
        assertEquals("[Editing, Done]", stateService.getWorkflowStateNames(page).toString());
    }
}

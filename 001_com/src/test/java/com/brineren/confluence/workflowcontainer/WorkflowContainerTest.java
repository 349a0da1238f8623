package com.brineren.confluence.workflowcontainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brineren.confluence.workflow.BehindLicenceCheck;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.parser.WorkflowWikiParser;

import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.Host;

/** The sample workflows the plug-in ships, the remote repository (O12), Lite space settings (O13). */
public class WorkflowContainerTest {
    static final String PLUGIN = BehindLicenceCheck.PLUGIN;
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

    @Test
    public void sampleWorkflowsParse() throws Exception {
        WorkflowContainerManager container = host.bean(PLUGIN, WorkflowContainerManager.class);
        WorkflowWikiParser parser = host.bean(PLUGIN, WorkflowWikiParser.class);
        for (String name : new String[] {"workflows/sample.simple.workflow", "workflows/sample.advanced.workflow",
                "workflows/sample.review.workflow", "workflows/sample.documentation.workflow", "workflows/sample.read.ack.workflow",
                "workflows_lite/sample.simple.workflow", "workflows_lite/sample.qms.workflow", "workflows_lite/sample.expiry.workflow"}) {
            Workflow workflow = host.asUser("admin", () -> parser.parseWorkflow(container.loadSystemWorkflow(name)));
            assertTrue(name + ": " + workflow.getErrorMessage(), workflow.getErrorMessage() == null && workflow.getStateNames().size() >= 3);
        }
    }
}

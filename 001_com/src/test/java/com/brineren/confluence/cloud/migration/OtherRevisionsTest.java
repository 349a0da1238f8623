package com.brineren.confluence.cloud.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brineren.confluence.cloud.migration.events.MigrationAssessmentScreenEvent;

import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.Host;

/** The jobs of the workflows plug-in's other revisions (005, 007) that the built program runs. */
public class OtherRevisionsTest {
    static final String PLUGIN = "com.brineren.workflow";
    static Host host;

    @BeforeClass
    public static void start() throws Exception {
        Properties p = new Properties();
        p.setProperty("standin.port", "0");
        p.setProperty("standin.plugins", PLUGIN);
        host = Host.start(p);
    }

    @AfterClass
    public static void stop() throws Exception {
        host.close();
    }

    /** V1: the workflows data screen counts pages and spaces and publishes the screen event. */
    @Test
    public void v1WorkflowsDataScreen() throws Exception {
        host.clearEvents();
        Host.Response screen = host.get("/admin/workflows/migrationassessment.action", "admin");
        assertEquals(screen.body, 200, screen.status);
        assertTrue(screen.body, screen.body.contains("<td id=\"total-spaces\">2</td>"));
        assertEquals(1, host.events(MigrationAssessmentScreenEvent.class).size());
    }
}

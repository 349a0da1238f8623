package com.brineren.confluence.documentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.workflow.BehindLicenceCheck;
import com.brineren.confluence.workflow.parser.WorkflowWikiParser;

import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.Host;

/** A1, A3: the activity of a page's workflow is recorded from its events and read back through REST. */
public class DocumentActivityTest {
    static final String PLUGIN = BehindLicenceCheck.PLUGIN;
    static final String MARKUP = "{workflow:name=Review}\n"
            + "{state:Editing}{state}\n"
            + "{state:Review|approved=Published|rejected=Editing}\n{approval:Check}\n{state}\n"
            + "{state:Published|final=true}{state}\n"
            + "{trigger:labeladded|label=ready}\n{set-state:Review}\n{trigger}\n"
            + "{workflow}";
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

    static <T> T bean(Class<T> type) {
        return host.bean(PLUGIN, type);
    }

    static AbstractPage pageWithWorkflow(String title) throws Exception {
        AbstractPage page = host.savePage("admin", "DOC", title, "<p>" + title + "</p>", "storage", null, null, false);
        host.asUser("admin", () -> bean(AdhocWorkflowManager.class).savePageWorkflow(page, bean(WorkflowWikiParser.class).parseWorkflow(MARKUP), true));
        return page;
    }

    static Host.Response activities(String user, long pageId) throws Exception {
        return host.post("/rest/cw/2/report/documentactivities", user, "application/json",
                "{\"filters\":{\"scope\":{\"pageIds\":[" + pageId + "]}}}");
    }

    @Test
    public void a1a3StateChangeIsRecordedAndListed() throws Exception {
        AbstractPage page = pageWithWorkflow("Activity");
        host.label("admin", page.getId(), "ready", false);
        Host.Response response = activities("admin", page.getId());
        assertEquals(response.body, 200, response.status);
        assertTrue(response.body, response.body.contains("\"subtype\":\"transition\""));
        assertTrue(response.body, response.body.contains("Review"));
    }
}

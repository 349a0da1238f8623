package com.brineren.confluence.workflow.cql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.workflow.BehindLicenceCheck;
import com.brineren.confluence.workflow.HostBehindLicenceCheck;
import com.brineren.confluence.workflow.service.WorkflowSearchService;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.Host;

/** The workflow CQL fields and their autocomplete, the index fields they search. */
public class WorkflowSearchTest extends HostBehindLicenceCheck {
    static final String PLUGIN = BehindLicenceCheck.PLUGIN;
    static AbstractPage page;

    @BeforeClass
    public static void prepare() throws Exception {
        // saving the workflow sets the initial state, which indexes the page
        page = BehindLicenceCheck.pageWithWorkflow(host, "DOC", "Searched page", "<p>x</p>",
                "{workflow:name=Searched}{state:Draft|submit=Done|duedate=P1D}{state}{state:Done|final=true}{state}{workflow}");
    }

    /** The number of pages a CQL query finds (through the CQL search of the document report). */
    static int found(String cql) throws Exception {
        Host.Response r = host.get("/rest/cw/2/report/search?limit=50&cql=" + URLEncoder.encode(cql, StandardCharsets.UTF_8), "admin");
        assertEquals(r.toString(), 200, r.status);
        return new JSONObject(r.body).getInt("totalSize");
    }

    @Test
    public void workflowFieldsSelectThePagesInAStateOrWorkflow() throws Exception {
        assertEquals(1, found("pagestate = \"Draft\""));
        assertEquals(0, found("pagestate = \"Done\""));
        assertEquals(1, found("workflownamehash = \"Searched\" and space = DOC"));
        assertEquals(1, found("awphasworkflow = true"));
        // the pages without a workflow
        assertEquals(found("space = DOC") - 1, found("space = DOC and pagestate != \"Draft\""));
        assertEquals(1, found("pagestate in (\"Done\", \"Draft\")"));
    }

    @Test
    public void autocompleteOffersTheKnownStatesAndNothingToAnonymousUsers() throws Exception {
        // the index queues the state names for the state repository
        host.runJob("stateRepositoryQueueJobConfig");
        JSONObject states = new JSONObject(host.get("/rest/cw/1/cql/workflowstate?query=Dra", "admin").body);
        assertEquals("Draft", states.getJSONArray("searchResults").getJSONObject(0).getString("text"));
        JSONObject names = new JSONObject(host.get("/rest/cw/1/cql/workflowname?query=", "admin").body);
        assertEquals("searched", names.getJSONArray("suggestedResults").getJSONObject(0).getString("text"));
        // the names are kept lower-cased; the query as the user types it still finds them
        assertEquals("searched", new JSONObject(host.get("/rest/cw/1/cql/workflowname?query=Sea", "admin").body).getJSONArray("searchResults").getJSONObject(0).getString("text"));
        assertTrue(new JSONObject(host.get("/rest/cw/1/cql/workflowstate?query=", null).body).getJSONArray("suggestedResults").isEmpty());
    }

    @Test
    public void searchServiceCountsWorkflowPagesAndFindsExpiredOnes() throws Exception {
        WorkflowSearchService search = host.bean(PLUGIN, WorkflowSearchService.class);
        assertEquals(1, search.getNumberOfPagesWithWorkflow());
        assertEquals(1, search.getNumberOfSpacesWithWorkflow());
        // the state is due in a day
        assertTrue(search.getExpiredPages(new Date(), 10).isEmpty());
        assertEquals(page.getId(), search.getExpiredPages(new Date(System.currentTimeMillis() + 2 * 86400000L), 10).get(0).getId());
    }
}

/*
 * Tests workflow administration over REST, mostly the v1 paths under /rest/cw/1, against the
 * shared host inherited from HostBehindLicenceCheck. Each test makes HTTP calls through send or
 * host.get as "admin" or "user" and checks status codes and JSON answers. Background jobs started
 * by a call are awaited with waitForTask before their effect is read. The tests share the spaces
 * DOC and ADM, and each test uses its own workflow or page name.
 */
package com.brineren.confluence.workflow.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.workflow.BehindLicenceCheck;
import com.brineren.confluence.workflow.HostBehindLicenceCheck;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import standin.Host;

/** Workflow administration over REST: link templates to spaces, remote repository, space parameters, page workflows, a page's workflow. */
public class WorkflowAdminRestTest extends HostBehindLicenceCheck {
    /**
     * Plug-in key for looking up the plug-in's beans with host.bean.
     */
    static final String PLUGIN = BehindLicenceCheck.PLUGIN;
    static final String V1 = "/rest/cw/1";
    /**
     * Two-state workflow markup: %s takes the workflow name, Draft moves to Done on submit, and
     * Done is final.
     */
    static final String MARKUP = "{workflow:name=%s}{state:Draft|submit=Done}{state}{state:Done|final=true}{state}{workflow}";

    /**
     * Every call is sent with the application/json content type; json may be null for calls
     * without a body, such as hide and DELETE.
     */
    static Host.Response send(String method, String path, String user, String json) throws Exception {
        return host.call(method, path, user, "application/json", json);
    }

    /**
     * JSONObject.quote wraps the markup in double quotes and escapes what JSON needs, so it can be
     * spliced into the hand-built request bodies.
     */
    static String quote(String markup) {
        return JSONObject.quote(markup);
    }

    /** Waits for the long-running task whose link the answer carries. */
    static void waitForTask(Host.Response started) throws Exception {
        // The start call must succeed before its answer is parsed for the task link.
        assertEquals(started.toString(), 200, started.status);
        String link = new JSONObject(started.body).getString("longRunningTaskPath");
        // Only the part of the link from "/longrunningtask" on is requested, so any prefix before
        // it is dropped. Polls at most 100 times, 100 ms apart (about ten seconds), and stops once
        // the answer contains "100". A timeout does not fail here; the assertions after the wait
        // do.
        for (int i = 0; i < 100 && !host.get(link.substring(link.indexOf("/longrunningtask")), "admin").body.contains("100"); i++) Thread.sleep(100);
    }

    @Test
    public void globalTemplateIsLinkedToLabelsAndSpaces() throws Exception {
        // Adding a global template answers the list of all global workflows, so the new one's
        // handle is picked out by name below.
        Host.Response added = send("POST", V1 + "/admin/workflows", "admin", "{\"markup\":" + quote(String.format(MARKUP, "Linked")) + "}");
        assertEquals(added.toString(), 200, added.status);
        // If no entry is named "Linked", handle stays null, the later paths then contain "null",
        // and their assertions fail.
        String handle = null;
        for (Object w : new JSONArray(added.body)) {
            if (((JSONObject) w).getString("name").equals("Linked")) handle = ((JSONObject) w).getString("handle");
        }
        Host.Response labels = send("POST", V1 + "/admin/workflows/" + handle + "/spaceLabels", "admin", "{\"labels\":[\"team\",\"docs\"]}");
        assertEquals(labels.toString(), 200, labels.status);
        // The order of the labels in the answer is not relied on, so they are sorted before
        // comparing.
        assertEquals("[docs, team]", new JSONObject(labels.body).getJSONArray("labels").toList().stream().map(String::valueOf).sorted().toList().toString());
        // A PUT naming one label removes it: of "team" and "docs" only "team" is left.
        assertEquals("[\"team\"]", new JSONObject(send("PUT", V1 + "/admin/workflows/" + handle + "/spaceLabels", "admin", "{\"label\":\"docs\"}").body)
                .getJSONArray("labels").toString());

        // Before any linking, the linked-spaces call answers 204 with no body.
        assertEquals(204, host.get(V1 + "/admin/workflows/" + handle + "/spacesLinked", "admin").status);
        // Linking to spaces runs as a long task, so the test waits before reading the linked
        // spaces.
        waitForTask(send("POST", V1 + "/admin/workflows/" + handle + "/linkWorkflowTask", "admin", "{\"spaces\":[\"DOC\"]}"));
        Host.Response linked = host.get(V1 + "/admin/workflows/" + handle + "/spacesLinked", "admin");
        assertEquals(linked.toString(), "DOC", new JSONObject(linked.body).getJSONArray("spaces").getJSONObject(0).getString("key"));
        // An unknown handle answers 404, and a non-administrator gets 403 even for a real handle.
        assertEquals(404, host.get(V1 + "/admin/workflows/nothing/spacesLinked", "admin").status);
        assertEquals(403, host.get(V1 + "/admin/workflows/" + handle + "/spacesLinked", "user").status);
    }

    @Test
    public void hidingAGlobalTemplateInASpaceMakesNoSpaceCopyOfIt() throws Exception {
        assertEquals(200, send("POST", V1 + "/admin/workflows", "admin", "{\"markup\":" + quote(String.format(MARKUP, "Hidden here")) + "}").status);
        // The global template is addressed in the space by "globaltemplate-" followed by the Java
        // hashCode of its name. That number can be negative, giving a double hyphen in the path.
        Host.Response hidden = send("POST", V1 + "/workflows/DOC/globaltemplate-" + "Hidden here".hashCode() + "/hide", "admin", null);
        assertEquals(hidden.toString(), 200, hidden.status);
        // the space's page templates: the global one, hidden in this space, and no space template of its name
        for (Object w : new JSONArray(hidden.body)) {
            // Only the entry named "Hidden here" is checked: it must still be global and must no
            // longer be active.
            if (((JSONObject) w).getString("name").equals("Hidden here")) {
                assertTrue(w.toString(), ((JSONObject) w).getBoolean("global"));
                assertFalse(w.toString(), ((JSONObject) w).getBoolean("active"));
            }
        }
    }

    @Test
    public void remoteRepositoryIsAskedAtTheSetAddressAndFallsBackToTheShippedList() throws Exception {
        // refresh=true makes the v2 repository call ask the remote address again instead of
        // answering from earlier results.
        Host.Response repo = host.get("/rest/cw/2/admin/workflows/repo?refresh=true", "admin");
        assertEquals(repo.toString(), 200, repo.status);
        // host.outgoing() records requests sent by the host as arrays of method and path. One GET
        // must have gone to the repository servlet with a version query.
        assertTrue(host.outgoing().stream().anyMatch(r -> r[0].equals("GET") && r[1].startsWith("/plugins/servlet/workflowsrepository?version=")));
        JSONObject all = new JSONObject(repo.body);
        assertEquals("Content Review Workflow", all.getJSONArray("workflows").getJSONObject(0).getString("name"));
        // a category filter keeps the workflows of that category only
        assertEquals(1, new JSONObject(host.get("/rest/cw/2/admin/workflows/repo?categoryId=km", "admin").body).getJSONArray("workflows").length());
        // No shipped workflow has the category "legal", so the filtered list is empty.
        assertEquals(0, new JSONObject(host.get("/rest/cw/2/admin/workflows/repo?categoryId=legal", "admin").body).getJSONArray("workflows").length());
    }

    @Test
    public void spaceParametersAreAddedChangedAndRemoved() throws Exception {
        String base = V1 + "/workflows/DOC/workflowParameter";
        assertEquals(200, send("POST", base, "admin", "{\"name\":\"Reviewer\",\"value\":\"admin\",\"type\":\"user\"}").status);
        // A parameter is addressed by the Base64 of its UTF-8 name: "Reviewer" gives
        // "UmV2aWV3ZXI=".
        String id = Base64.getEncoder().encodeToString("Reviewer".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, send("PUT", base + "/" + id, "admin", "{\"name\":\"Reviewer\",\"value\":\"user\",\"type\":\"user\"}").status);
        // the name in the path and the body must agree: a parameter is not renamed
        assertEquals(304, send("PUT", base + "/" + id, "admin", "{\"name\":\"Other\",\"value\":\"x\"}").status);
        // The stored value is still "user" from the accepted PUT, so the refused rename changed
        // nothing.
        JSONObject stored = new JSONArray(host.get(base, "admin").body).getJSONObject(0);
        assertEquals("Reviewer", stored.getString("name"));
        assertEquals("user", stored.getString("value"));
        assertEquals(403, host.get(base, "user").status);
        // The space's parameter page shows each parameter as a table row of name and value.
        assertTrue(host.get("/spaces/spaceworkflowparameters.action?key=DOC", "admin").body.contains("<tr><th>Reviewer</th><td>user</td></tr>"));
        assertEquals(204, send("DELETE", base + "/" + id, "admin", null).status);
        // The second DELETE finds nothing left and answers 404.
        assertEquals(404, send("DELETE", base + "/" + id, "admin", null).status);
    }

    @Test
    public void pageWorkflowsAreListedAndRemoved() throws Exception {
        // in a space without active space workflows (which would override the page's own)
        AbstractPage page = BehindLicenceCheck.pageWithWorkflow(host, "ADM", "Own workflow page", "<p>x</p>", String.format(MARKUP, "PageLevel"));
        // The page-level workflow just saved is expected first in the list. Its "contents" names
        // the pages that carry it.
        JSONArray listed = new JSONArray(host.get(V1 + "/workflows/ADM/pageworkflows", "admin").body);
        JSONObject own = listed.getJSONObject(0);
        assertEquals("PageLevel", own.getString("name"));
        assertEquals(page.getId(), own.getJSONArray("contents").getJSONObject(0).getLong("id"));

        // Consolidating needs more than the name and pages, so this body is refused with 400.
        Host.Response noLabel = send("POST", V1 + "/workflows/ADM/consolidatePageWorkflows", "admin",
                "{\"workflowName\":\"PageLevel\",\"contentIds\":[" + page.getId() + "]}");
        assertEquals(400, noLabel.status);
        // Removal is sent the workflow's markup as listed and runs as a long task.
        waitForTask(send("POST", V1 + "/workflows/ADM/removePageWorkflows", "admin",
                "{\"workflowName\":\"PageLevel\",\"markup\":" + quote(own.getString("markup")) + ",\"contentIds\":[" + page.getId() + "]}"));
        // After removal the manager finds no workflow on the page; the lookup runs as admin.
        assertEquals(null, host.asUser("admin", () -> host.bean(PLUGIN, AdhocWorkflowManager.class).getPageWorkflow(page)));
    }

    @Test
    public void pageWorkflowWithAMacroLackingItsParametersAnswersTheMacrosMessage() throws Exception {
        AbstractPage page = host.savePage("admin", "DOC", "Bad page workflow", "<p>x</p>", "storage", null, null, false);
        // The state-selection macro is given no states, so saving the page workflow answers 400
        // with the macro's own message.
        Host.Response bad = send("PUT", V1 + "/page/" + page.getId(), "admin",
                "{\"markup\":" + quote("{workflow:name=Bad}{state:S1}{state}{state-selection}{workflow}") + "}");
        assertEquals(bad.toString(), 400, bad.status);
        assertTrue(bad.toString(), bad.body.contains("Need to provide list of states"));
        // The duration parameter holds "abc". Only the message is checked here, not the status.
        bad = send("PUT", V1 + "/page/" + page.getId(), "admin", "{\"markup\":" + quote("{workflow:name=Bad}{workflowparameter:Due|type=duration}abc{workflowparameter}{state:S1}{state}{workflow}") + "}");
        assertTrue(bad.toString(), bad.body.contains("The duration abc of the parameter Due is not valid."));
    }
}

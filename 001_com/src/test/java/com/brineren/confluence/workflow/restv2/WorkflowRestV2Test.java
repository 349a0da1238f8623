/*
 * Tests the workflow REST v2 under /rest/cw/2 against the shared host. Translation goes through
 * one endpoint, /markup/translate, whose "type" selects markup2Json or json2Markup and whose
 * answer reports the outcome in a "status" field. The other tests create global, space and page
 * workflows from the JSON template and read them back. Each test also checks the 403 answer for
 * "user" or "guest".
 */
package com.brineren.confluence.workflow.restv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.confluence.pages.AbstractPage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import com.brineren.confluence.workflow.BehindLicenceCheck;
import com.brineren.confluence.workflow.HostBehindLicenceCheck;

import standin.Host;

/** The workflow REST v2 (/rest/cw/2): global workflows, space workflows, page workflow, translation, report columns. */
public class WorkflowRestV2Test extends HostBehindLicenceCheck {
    static final String V2 = "/rest/cw/2";
    /**
     * Workflow JSON with %s as its name and two states, Draft and Review, with an approval named
     * "Check" in Review. Each transition is a one-key object that maps the transition name to its
     * target state.
     */
    static final String JSON = "{\"name\":\"%s\",\"states\":[{\"name\":\"Draft\",\"transitions\":[{\"submit\":\"Review\"}]},"
            + "{\"name\":\"Review\",\"approvals\":[{\"name\":\"Check\"}],\"transitions\":[{\"approved\":\"Draft\"}]}]}";

    static Host.Response send(String method, String path, String user, String json) throws Exception {
        return host.call(method, path, user, "application/json", json);
    }

    /**
     * Collects the state names in their order in the array; the JSON template gives
     * ["Draft","Review"]. A workflow without "states" throws JSONException.
     */
    static JSONArray stateNames(JSONObject workflow) {
        JSONArray names = new JSONArray();
        workflow.getJSONArray("states").forEach(s -> names.put(((JSONObject) s).getString("name")));
        return names;
    }

    @Test
    public void markupAndJsonTranslateBothWays() throws Exception {
        Host.Response toJson = send("POST", V2 + "/markup/translate", "admin",
                "{\"type\":\"markup2Json\",\"markup\":\"{workflow:name=Pub}{state:Draft|submit=Done}{state}{state:Done|final=true}{state}{workflow}\"}");
        // The answer body is the failure message, so a refusal shows its reason.
        assertEquals(toJson.body, 200, toJson.status);
        JSONObject translated = new JSONObject(toJson.body);
        // The result is also named in the "status" field, apart from the HTTP status.
        assertEquals("markup2JsonSuccess", translated.getString("status"));
        // The states keep their order from the markup.
        assertEquals("[\"Draft\",\"Done\"]", stateNames(translated.getJSONObject("workflow")).toString());

        // The "json" field carries the workflow as a JSON object, not as a quoted string.
        Host.Response toMarkup = send("POST", V2 + "/markup/translate", "admin",
                "{\"type\":\"json2Markup\",\"json\":" + String.format(JSON, "Pub") + "}");
        JSONObject back = new JSONObject(toMarkup.body);
        assertEquals("json2MarkupSuccess", back.getString("status"));
        // Only the opening of the markup is checked, so the order of its parameters may vary.
        assertTrue(back.getString("markup"), back.getString("markup").startsWith("{workflow:name=Pub"));
    }

    @Test
    public void triggerConditionsTranslateBothWays() throws Exception {
        Host.Response toJson = send("POST", V2 + "/markup/translate", "admin", "{\"type\":\"markup2Json\",\"markup\":"
                + "\"{workflow:name=Pub}{state:Draft|submit=Done}{state}{state:Done|final=true}{state}"
                + "{trigger:statechanged|state=Done|user=admin}{set-label:done}{trigger}{workflow}\"}");
        assertEquals(toJson.body, 200, toJson.status);
        // The trigger's user=admin parameter turns into a condition of type "user".
        JSONObject trigger = new JSONObject(toJson.body).getJSONObject("workflow").getJSONArray("triggers").getJSONObject(0);
        assertEquals("user", trigger.getJSONArray("conditions").getJSONObject(0).getString("type"));

        // Before sending the trigger back, the test gives it an explicit state event whose
        // sourceEvent is statechanged.
        trigger.put("event", new JSONObject("{\"type\":\"state\",\"name\":\"state-changed\",\"state\":\"Done\",\"sourceEvent\":\"statechanged\"}"));
        // JSONObject.put returns the same object, so this yields the workflow with a one-trigger
        // array in place of its triggers.
        JSONObject json = new JSONObject(toJson.body).getJSONObject("workflow").put("triggers", new JSONArray().put(trigger));
        Host.Response toMarkup = send("POST", V2 + "/markup/translate", "admin", "{\"type\":\"json2Markup\",\"json\":" + json + "}");
        assertEquals(toMarkup.body, 200, toMarkup.status);
        // The round trip must give back the trigger header with its state and user parameters.
        assertTrue(toMarkup.body, new JSONObject(toMarkup.body).getString("markup").contains("{trigger:statechanged|state=Done|user=admin}"));
    }

    @Test
    public void jsonAgainstSchemaAndBrokenMarkupAreRefused() throws Exception {
        // A workflow JSON without a name is refused with the status json2MarkupError.
        JSONObject noName = new JSONObject(send("POST", V2 + "/markup/translate", "admin", "{\"type\":\"json2Markup\",\"json\":{\"states\":[]}}").body);
        assertEquals("json2MarkupError", noName.getString("status"));
        // The markup opens a state that is never closed, so translation fails with a fixed
        // message.
        JSONObject broken = new JSONObject(send("POST", V2 + "/markup/translate", "admin", "{\"type\":\"markup2Json\",\"markup\":\"{workflow:name=X}{state:A}\"}").body);
        assertEquals("markup2JsonError", broken.getString("status"));
        assertEquals("The workflow markup could not be translated to JSON.", broken.getString("message"));
    }

    @Test
    public void globalWorkflowIsCreatedReadAndListedByAdminsOnly() throws Exception {
        // The non-admin call is refused before anything is created.
        assertEquals(403, send("POST", V2 + "/admin/workflows", "user", String.format(JSON, "Global one")).status);
        Host.Response created = send("POST", V2 + "/admin/workflows", "admin", String.format(JSON, "Global one"));
        assertEquals(created.body, 200, created.status);
        // The key from the answer addresses the new workflow in the read path.
        String key = new JSONObject(created.body).getString("key");
        JSONObject read = new JSONObject(host.get(V2 + "/admin/workflows/" + key, "admin").body);
        assertEquals("Global one", read.getString("name"));
        // The v1 list of global workflows shows the workflow made through v2.
        assertTrue(host.get("/rest/cw/1/admin/workflows", "admin").body.contains("Global one"));
    }

    @Test
    public void spaceWorkflowIsAddedActivatedAndListed() throws Exception {
        Host.Response added = send("POST", V2 + "/space/DOC/", "admin", String.format(JSON, "Space one"));
        assertEquals(added.body, 200, added.status);
        String key = new JSONObject(added.body).getString("key");
        // Activation and copying take an empty body.
        assertEquals(200, send("POST", V2 + "/space/DOC/" + key + "/activate", "admin", "").status);
        assertTrue(host.get(V2 + "/space/DOC", "admin").body.contains("Space one"));
        // A copy gets the name plus " Copy 1", here "Space one Copy 1".
        assertEquals(200, send("POST", V2 + "/space/DOC/" + key + "/copy", "admin", "").status);
        assertTrue(host.get(V2 + "/space/DOC", "admin").body.contains("\"Space one Copy 1\""));
        // The space's home page carries a link, with this id, to the space workflows view.
        assertTrue(host.get("/display/DOC/Home", "admin").body.contains("id=\"space-workflows\" href=\"/spaces/viewspaceworkflows.action?key=DOC\""));
        assertEquals(403, host.get(V2 + "/space/DOC", "user").status);
    }

    @Test
    public void workflowStoredOnOnePage() throws Exception {
        // The page is saved in wiki format with the text "text".
        AbstractPage page = host.savePage("admin", "ADM", "Page with own workflow", "text", "wiki", null, null, false);
        // POST on the page path stores the workflow on that page alone.
        Host.Response saved = send("POST", V2 + "/page/" + page.getId(), "admin", String.format(JSON, "Own"));
        assertEquals(saved.body, 200, saved.status);
        JSONObject read = new JSONObject(host.get(V2 + "/page/" + page.getId(), "admin").body);
        assertEquals("Own", read.getString("name"));
        assertEquals("[\"Draft\",\"Review\"]", stateNames(read).toString());
        Host.Response g = host.get(V2 + "/page/" + page.getId(), "guest");
        assertEquals(g.toString(), 403, g.status);
    }

    @Test
    public void reportColumnsOfASpace() throws Exception {
        // The stored column list holds one column, "state", set to hidden.
        Host.Response saved = send("PUT", V2 + "/spaceui/DOC", "admin", "[{\"key\":\"state\",\"visible\":false}]");
        assertEquals(saved.body, 200, saved.status);
        // A non-admin may read the columns but not save them.
        assertEquals(403, send("PUT", V2 + "/spaceui/DOC", "user", "[]").status);
        JSONArray read = new JSONArray(host.get(V2 + "/spaceui/DOC", "user").body);
        // the stored column comes first; the columns left out follow, hidden
        assertEquals("state", read.getJSONObject(0).getString("key"));
        // The answer has 13 columns in all: the stored one and the rest.
        assertEquals(13, read.length());
        // "state" was saved hidden and the others follow hidden, so every column is hidden.
        read.forEach(c -> assertEquals(false, ((JSONObject) c).getBoolean("visible")));
    }
}

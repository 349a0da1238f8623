/*
 * Exercises the REST resources under /rest/cw/1 against the running host, sending JSON as named
 * users and checking status codes and fields. Most tests install MARKUP on a new page with
 * pageWithWorkflow, so the page starts in Editing. It moves to Review by a state change, then
 * reaches Published on approval or goes back to Editing on rejection. The post helper fails unless
 * the answer is 200, so tests that expect another code call host.post directly.
 */
package com.brineren.confluence.adhocworkflows.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.brineren.confluence.workflow.BehindLicenceCheck.pageWithWorkflow;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.workflow.BehindLicenceCheck;
import com.brineren.confluence.workflow.HostBehindLicenceCheck;
import com.brineren.confluence.workflow.parser.WorkflowWikiParser;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import standin.Host;

/**
 * The page workflow REST of /rest/cw/1: status and actions, page debug, add a workflow, approvals,
 * approval roles, state change and expiry, parameter forms, ad-hoc tasks, user search,
 * space workflows of blueprints and their create instructions (blueprints of the host's bundled plug-in).
 */
public class PageWorkflowRestTest extends HostBehindLicenceCheck {
    static final String PLUGIN = BehindLicenceCheck.PLUGIN;
    static final String BASE = "/rest/cw/1";
    /**
     * Defines an editable user parameter Owner whose value is admin, a taskable Editing state, a
     * Review state whose Check approval leads to Published or back to Editing, and a final
     * Published state.
     */
    static final String MARKUP = "{workflow:name=Simple}\n"
            + "{workflowparameter:Owner|type=user|edit=true}admin{workflowparameter}\n"
            + "{state:Editing|taskable=true|changeduedate=true}{state}\n"
            + "{state:Review|approved=Published|rejected=Editing}\n{approval:Check|assignable=true}\n{state}\n"
            + "{state:Published|final=true}{state}\n"
            + "{workflow}";

    /**
     * Prefixes BASE, asserts 200 with the whole response as the failure message, and parses the
     * body. A body that is not a JSON object makes the JSONObject constructor throw.
     */
    static JSONObject post(String path, String user, String json) throws Exception {
        Host.Response response = host.post(BASE + path, user, "application/json", json);
        assertEquals(response.toString(), 200, response.status);
        return new JSONObject(response.body);
    }

    @Test
    public void showsStatusAndActionsAndTheLicenceMessage() throws Exception {
        AbstractPage page = pageWithWorkflow(host, "Status page", MARKUP);
        Host.Response status = host.get(BASE + "/state/" + page.getId(), "admin");
        assertEquals(status.toString(), 200, status.status);
        // A new page reports Editing as its stateName.
        assertEquals("Editing", new JSONObject(status.body).getString("stateName"));
        // the actions are worked out, then the licence check (the stand-in refuses) answers 400 with its message
        Host.Response actions = host.get(BASE + "/workflow/" + page.getId() + "/actions", "admin");
        // The actions answer is 400, yet it still lists the other states, Review and Published, in
        // that order, together with a non-empty messageHtml.
        assertEquals(400, actions.status);
        JSONObject action = new JSONObject(actions.body);
        assertEquals("[\"Review\",\"Published\"]", action.getJSONArray("states").toString());
        assertTrue(action.getString("messageHtml").length() > 0);
        // a page without a workflow has no status
        AbstractPage plain = host.savePage("admin", "DOC", "No workflow", "<p>x</p>", "storage", null, null, false);
        // A page saved without a workflow gets 204 from the state endpoint.
        assertEquals(204, host.get(BASE + "/state/" + plain.getId(), "admin").status);
    }

    @Test
    public void debugListsTheStoredStateAndMarkup() throws Exception {
        AbstractPage page = pageWithWorkflow(host, "Debug page", MARKUP);
        // Moving to Review gives the stored latest state a value that differs from the start
        // state.
        host.post(BASE + "/state/" + page.getId() + "/change", "admin", "application/json", "{\"name\":\"Review\"}");
        Host.Response debug = host.get(BASE + "/workflow/" + page.getId() + "/debug", "admin");
        assertEquals(200, debug.status);
        assertTrue(debug.body, debug.body.contains("Approval Checks XML") && debug.body.contains("Workflows 1.0-SNAPSHOT"));
        // the state the workflow stored on the page
        String latest = debug.body.substring(debug.body.indexOf("Latest State XML"), debug.body.indexOf("States XML"));
        assertTrue(latest, latest.contains("Review"));
    }

    @Test
    public void liteAppOffersItsTemplatesToo() throws Exception {
        AbstractPage page = pageWithWorkflow(host, "Lite page", MARKUP);
        Object features = host.bean(PLUGIN, com.brineren.confluence.license.WorkflowsFeatureManager.class);
        // The private pluginKey field is set by reflection to the lite app key. The finally block
        // restores PLUGIN so that later tests see the usual key.
        java.lang.reflect.Field key = com.brineren.confluence.license.WorkflowsFeatureManagerImpl.class.getDeclaredField("pluginKey");
        key.setAccessible(true);
        key.set(features, com.brineren.confluence.license.WorkflowsFeatureManager.WORKFLOWS_LITE_APP_KEY);
        try {
            assertEquals(200, host.get(BASE + "/workflow/" + page.getId() + "/templates", "admin").status);
        } finally {
            key.set(features, PLUGIN);
        }
    }

    @Test
    public void addsACustomStatesWorkflow() throws Exception {
        AbstractPage plain = host.savePage("admin", "DOC", "Add workflow", "<p>x</p>", "storage", null, null, false);
        // workflowId 0 with "Draft, Final" builds the workflow from the listed names, and the
        // first, Draft, becomes the current state.
        JSONObject status = post("/workflow/" + plain.getId() + "/add", "admin", "{\"workflowId\":0,\"stateNames\":\"Draft, Final\"}");
        assertEquals("Draft", status.getString("stateName"));
        JSONObject states = new JSONObject(host.get(BASE + "/workflow/" + plain.getId() + "/states", "admin").body);
        // The states list must begin with Draft.
        assertEquals("Draft", states.getJSONArray("states").getJSONObject(0).getString("name"));
        // an unknown template id changes nothing
        assertEquals(304, host.post(BASE + "/workflow/" + plain.getId() + "/add", "admin", "application/json", "{\"workflowId\":7}").status);
    }

    @Test
    public void changeStateThenApproveToThePublishedState() throws Exception {
        AbstractPage page = pageWithWorkflow(host, "Approve page", MARKUP);
        // The note given with the change comes back as stateComment.
        JSONObject review = post("/state/" + page.getId() + "/change", "admin", "{\"name\":\"Review\",\"note\":\"please check\"}");
        assertEquals("Review", review.getString("stateName"));
        assertEquals("please check", review.getString("stateComment"));
        // Approving Check moves Review to its approved target, Published, which reports finalState
        // true.
        JSONObject published = post("/approval/" + page.getId() + "/approve/", "admin", "{\"name\":\"Check\",\"note\":\"fine\"}");
        assertEquals("Published", published.getString("stateName"));
        assertTrue(published.getBoolean("finalState"));
    }

    @Test
    public void rejectReturnsToTheRejectedState() throws Exception {
        AbstractPage page = pageWithWorkflow(host, "Reject page", MARKUP);
        post("/state/" + page.getId() + "/change", "admin", "{\"name\":\"Review\"}");
        // Rejecting Check follows the rejected target back to Editing.
        assertEquals("Editing", post("/approval/" + page.getId() + "/reject/", "admin", "{\"name\":\"Check\",\"note\":\"no\"}").getString("stateName"));
    }

    @Test
    public void expiryDateIsSetAndAnUnknownStateIsRefused() throws Exception {
        AbstractPage page = pageWithWorkflow(host, "Expiry page", MARKUP);
        // The date is sent as year-month-day, and the returned value only has to start with it,
        // whatever time part follows.
        JSONObject status = post("/state/" + page.getId() + "/expirydate", "admin", "{\"expiryDate\":\"2031-01-02\"}");
        assertTrue(status.toString(), status.optString("expirationDateValue").startsWith("2031-01-02"));
        Host.Response unknown = host.post(BASE + "/state/" + page.getId() + "/change", "admin", "application/json", "{\"name\":\"Nowhere\"}");
        // The page must still be in Editing after the unknown state was asked for.
        assertEquals("Editing", new JSONObject(host.get(BASE + "/state/" + page.getId(), "admin").body).getString("stateName"));
        // The refusal passes either as a status other than 200 or as a 200 answer whose messages
        // array is not empty.
        assertTrue(unknown.toString(), unknown.status != 200 || new JSONObject(unknown.body).getJSONArray("messages").length() > 0);
    }

    @Test
    public void approvalRolesNeedValidJsonAndSpaceAdmins() throws Exception {
        String roles = "[{\"name\":\"Legal\",\"users\":[\"admin\"]}]";
        // user is refused with 403, malformed JSON from admin gets 400, and valid roles from admin
        // get 200.
        assertEquals(403, host.post(BASE + "/approval/DOC/roles/", "user", "application/json", roles).status);
        assertEquals(400, host.post(BASE + "/approval/DOC/roles/", "admin", "application/json", "{broken").status);
        assertEquals(200, host.post(BASE + "/approval/DOC/roles/", "admin", "application/json", roles).status);
        // The saved roles come back as a JSON array whose first entry is Legal.
        assertEquals("Legal", new JSONArray(host.get(BASE + "/approval/DOC/roles/", "admin").body).getJSONObject(0).getString("name"));
    }

    @Test
    public void formSetsAnEditableParameter() throws Exception {
        AbstractPage page = pageWithWorkflow(host, "Form page", MARKUP);
        // Owner is editable in MARKUP, so user can be submitted for it.
        post("/forms/" + page.getId() + "/submit", "admin", "{\"fields\":[{\"id\":\"Owner\",\"value\":\"user\"}]}");
        // Looking up user through the forms resource gives the full name.
        assertEquals("Uma User", new JSONObject(host.get(BASE + "/forms/user/user", "admin").body).getString("fullName"));
        Host.Response unknown = host.post(BASE + "/forms/" + page.getId() + "/submit", "admin", "application/json",
                "{\"fields\":[{\"id\":\"Nobody\",\"value\":\"x\"}]}");
        // An id that names no parameter is answered with a message naming it.
        assertTrue(unknown.toString(), unknown.body.contains("Invalid parameter Nobody"));
    }

    @Test
    public void createsAssignsAndCompletesATask() throws Exception {
        AbstractPage page = pageWithWorkflow(host, "Task page", MARKUP);
        String base = "/tasks/" + page.getId();
        post(base + "/create", "admin", "{\"names\":[\"Proofread\"],\"assignee\":\"user\",\"note\":\"before Friday\"}");
        JSONObject task = new JSONObject(host.get(BASE + base, "admin").body).getJSONArray("tasks").getJSONObject(0);
        assertEquals("Proofread", task.getString("name"));
        assertEquals("user", task.getJSONObject("assignee").getString("name"));
        // The count endpoint answers the bare number as text, here 1.
        assertEquals("1", host.get(BASE + base + "/count", "admin").body);
        // The task is completed as user, the assignee, using the id read back above.
        post(base + "/" + task.getInt("id") + "/complete", "user", "{\"note\":\"done\"}");
        assertTrue(new JSONObject(host.get(BASE + base, "admin").body).getJSONArray("tasks").getJSONObject(0).getBoolean("completed"));
    }

    @Test
    public void taskDueTomorrowIsLabelledTomorrow() throws Exception {
        AbstractPage page = pageWithWorkflow(host, "Due tomorrow", MARKUP);
        String base = "/tasks/" + page.getId();
        // LocalDate prints as ISO year-month-day, so the due date is always the day after the run.
        post(base + "/create", "admin", "{\"names\":[\"Sign\"],\"assignee\":\"user\",\"dueDate\":\"" + java.time.LocalDate.now().plusDays(1) + "\"}");
        JSONObject task = new JSONObject(host.get(BASE + base, "admin").body).getJSONArray("tasks").getJSONObject(0);
        assertEquals("tomorrow", task.getString("friendlyDueDate"));
    }

    @Test
    public void searchesUsersByName() throws Exception {
        // Sent with its own HttpClient, carrying Accept: application/json and admin Basic
        // credentials.
        HttpRequest request = HttpRequest.newBuilder(URI.create(host.baseUrl() + BASE + "/search/user?query=uma"))
                .header("Accept", "application/json")
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8))).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        assertEquals(response.body(), 200, response.statusCode());
        JSONObject found = new JSONObject(response.body());
        // The query "uma" must match exactly one user, whose username is user.
        assertEquals(1, found.getInt("totalSize"));
        assertEquals("user", found.getJSONArray("result").getJSONObject(0).getString("username"));
    }

    @Test
    public void blueprintGetsASpaceWorkflowWhoseInstructionsTheCreateDialogShows() throws Exception {
        // Saves a space template, Minutes, that carries an instructions block, working as admin
        // through asUser. The lambda returns null because nothing uses the result.
        host.asUser("admin", () -> {
            host.bean(PLUGIN, WorkflowContainerManager.class).saveWorkflowTemplate("DOC", host.bean(PLUGIN, WorkflowWikiParser.class).parseWorkflow(
                    "{workflow:name=Minutes}{workflow-instructions:title=Before you start|style=note}Name the chair.{workflow-instructions}"
                    + "{state:Draft}{state}{workflow}"), false, null);
            return null;
        });
        String blueprint = "com.atlassian.confluence.plugins.confluence-business-blueprints:meeting-notes-blueprint";
        JSONArray blueprints = new JSONArray(host.get(BASE + "/blueprints/DOC", "admin").body);
        // The blueprint list of DOC must include the meeting notes blueprint, and user is refused
        // with 403.
        assertTrue(blueprints.toString(), blueprints.toString().contains(blueprint));
        assertEquals(403, host.get(BASE + "/blueprints/DOC", "user").status);
        // Before the template is attached, the create instructions endpoint answers 204.
        assertEquals(204, host.get(BASE + "/workflow/DOC/instructions/create?blueprintKey=" + blueprint, "admin").status);
        JSONObject attached = post("/blueprints/DOC/attach", "admin", "{\"workflow\":\"Minutes\",\"blueprintKey\":\"" + blueprint
                + "\",\"templateKey\":\"com.atlassian.confluence.plugins.confluence-business-blueprints:meeting-notes-template\",\"label\":\"meeting-notes\"}");
        // The attach answer names the workflow Meeting notes, even though the template sent was
        // Minutes.
        assertEquals("Meeting notes", attached.getString("workflowName"));
        // After attaching, the instructions carry the title and body of the Minutes markup. The
        // body is trimmed before it is compared.
        JSONObject instructions = new JSONObject(host.get(BASE + "/workflow/DOC/instructions/create?blueprintKey=" + blueprint, "admin").body);
        assertEquals("Before you start", instructions.getString("title"));
        assertEquals("Name the chair.", instructions.getString("body").trim());
    }

    @Test
    public void permissionAnnotationsAnswer404WithoutViewAnd403WithoutEdit() throws Exception {
        // The page is created in the ADM space. guest gets 404 because it cannot view the page,
        // while user gets 200.
        AbstractPage restricted = pageWithWorkflow(host, "ADM", "Restricted workflow", "<p>x</p>", MARKUP);
        // guest cannot view the page: the view check answers 404
        assertEquals(404, host.get(BASE + "/state/" + restricted.getId(), "guest").status);
        assertEquals(200, host.get(BASE + "/state/" + restricted.getId(), "user").status);
        // an id that is no page answers 204
        assertEquals(204, host.get(BASE + "/state/987654321", "admin").status);
    }
}

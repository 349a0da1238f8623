/*
 * Drives the page workflow REST resource over HTTP and checks the effect through the plugin's
 * StateService, because every response that carries the status is replaced by the licence refusal.
 * Each test creates its own page from MARKUP, often moves it to Review with a PUT to /state, then
 * sends one request and checks both the refusal and the changed state, assignees, expiry or
 * parameters. The status itself is built in-process: the resource's private makeWorkflowAction is
 * called through reflection and its result goes to ContentWorkflowAccessor. The one test that
 * needs a 200 answer swaps in a paid licence and restores it afterwards.
 */
package com.brineren.confluence.workflow.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.brineren.confluence.workflow.BehindLicenceCheck.pageWithWorkflow;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.adhocworkflows.rest.model.WorkflowAction;
import com.brineren.confluence.workflow.BehindLicenceCheck;
import com.brineren.confluence.workflow.HostBehindLicenceCheck;
import com.brineren.confluence.workflow.rest.accessor.ContentWorkflowAccessor;
import com.brineren.confluence.workflow.rest.model.ContentWorkflowResponse;
import com.brineren.confluence.workflow.rest.resources.ContentWorkflowResources;
import com.brineren.workflow.StateService;

import java.lang.reflect.Method;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;

import standin.Host;

/**
 * The page workflow REST of /rest/cw/1/content: status, approve and reject, assign approvers, state and
 * expiry, parameters. Every answer that carries the status stops at the licence check (the stand-in refuses);
 * the status itself is made behind it, as the resource does after a passing check.
 */
public class ContentWorkflowRestTest extends HostBehindLicenceCheck {
    static final String PLUGIN = BehindLicenceCheck.PLUGIN;
    static final String CONTENT = "/rest/cw/1/content/";
    /**
     * Owner is an editable user parameter that defaults to admin. Editing can submit to Review and
     * allows changing the due date. Review has one assignable approval, Check, and leads to
     * Published on approval or back to Editing on rejection.
     */
    static final String MARKUP = "{workflow:name=Simple}\n"
            + "{workflowparameter:Owner|type=user|edit=true}admin{workflowparameter}\n"
            + "{state:Editing|changeduedate=true|submit=Review}{state}\n"
            + "{state:Review|approved=Published|rejected=Editing}\n{approval:Check|assignable=true}\n{state}\n"
            + "{state:Published|final=true}{state}\n"
            + "{workflow}";

    /**
     * Sends a JSON body to a path under CONTENT with the given HTTP method and user.
     */
    static Host.Response send(String method, String path, String user, String json) throws Exception {
        return host.call(method, CONTENT + path, user, "application/json", json);
    }

    static String state(AbstractPage page) {
        // Reads the current state straight from StateService, without going through REST.
        return host.bean(PLUGIN, StateService.class).getCurrentState(page).getName();
    }

    /** The assignees of the current state's first approval, read as a page view would (with an action context). */
    static String assignees(AbstractPage page) {
        // Binds a fresh, empty ActionContext to the current thread before the approvals are read.
        com.opensymphony.xwork2.ActionContext.of(new java.util.HashMap<>()).bind();
        // get(0) is Check, the only approval of Review; the assignee list prints as e.g. [user].
        return host.bean(PLUGIN, StateService.class).getCurrentApprovals(page).get(0).getAssignees().toString();
    }

    /** Asserts the answer that the licence check gives in place of the status. */
    static void refusedByLicence(Host.Response response) {
        // The refusal is a 400 whose messages array starts with an entry carrying the localised
        // invalid-licence title.
        assertEquals(response.toString(), 400, response.status);
        assertEquals(host.i18n("approvalsworkflow.license.invalid"),
                new JSONObject(response.body).getJSONArray("messages").getJSONObject(0).getString("title"));
        // The message HTML links to the plugin manager's page for this plugin, with the href
        // ending in the plugin key.
        assertTrue(response.body, new JSONObject(response.body).getJSONArray("messages").getJSONObject(0).getString("html").contains("/plugins/servlet/upm?fragment=manage/" + PLUGIN + "\">"));
    }

    /** The page's workflow status as the resource makes it for the user, behind the licence check. */
    private static ContentWorkflowResponse status(String user, AbstractPage page, String expand) throws Exception {
        return host.asUser(user, () -> {
            ContentWorkflowResources resource = host.plugin(PLUGIN).create(ContentWorkflowResources.class);
            // getDeclaredMethod sees only methods declared by that exact class, so the lookup goes
            // to the superclass, where makeWorkflowAction is declared; setAccessible then allows
            // calling it.
            Method make = resource.getClass().getSuperclass().getDeclaredMethod("makeWorkflowAction", AbstractPage.class, boolean.class, boolean.class, boolean.class);
            make.setAccessible(true);
            WorkflowAction action = (WorkflowAction) make.invoke(resource, page, false, true, false);
            // The accessor turns the action into the response and expands only the listed parts,
            // e.g. states and actions.
            return host.bean(PLUGIN, ContentWorkflowAccessor.class).makeContentWorkflowResponse(page, action, false, expand);
        });
    }

    @Test
    public void statusStopsAtTheLicenceCheckAndIsMadeBehindIt() throws Exception {
        AbstractPage page = pageWithWorkflow(host, "Status page", MARKUP);
        // Even a plain status read is refused.
        refusedByLicence(host.get(CONTENT + page.getId() + "/status?expand=states,actions", "admin"));

        ContentWorkflowResponse status = status("admin", page, "states,actions");
        assertEquals("Simple", status.workflowName);
        assertEquals("Editing", status.state.name);
        // States are listed in markup order.
        assertEquals("[Editing, Review, Published]", status.states.stream().map(s -> s.name).collect(Collectors.toList()).toString());
        // The editable Owner parameter makes a parameters action available.
        assertTrue(status.actions.stream().anyMatch(a -> a.type.equals("parameters")));
    }

    @Test
    public void theAssigneeOfATaskIsOfferedItsDelete() throws Exception {
        AbstractPage page = pageWithWorkflow(host, "Task status page", "{workflow:name=Tasks}{state:Open|taskable=true}{state}{state:Done|final=true}{state}{workflow}");
        // Creates the task Proofread for user in Open, the state marked taskable.
        host.asUser("admin", () -> host.bean(PLUGIN, com.brineren.workflow.TaskService.class).createTask(page, "Proofread", "user", ""));
        ContentWorkflowResponse status = status("user", page, "tasks");
        // Built for user, the task's assignee, the task's actions include delete.
        assertTrue(status.tasks.get(0).actions.toString(), status.tasks.get(0).actions.contains("delete"));
    }

    @Test
    public void stateChangeThenApprovalPublishes() throws Exception {
        AbstractPage page = pageWithWorkflow(host, "Approve page", MARKUP);
        // The request is refused, yet the state has already changed: the change runs before the
        // answer is built.
        refusedByLicence(send("PUT", page.getId() + "/state", "admin", "{\"name\":\"Review\",\"comment\":\"please\"}"));
        assertEquals("Review", state(page));
        refusedByLicence(send("PATCH", page.getId() + "/approvals/approve", "admin", "{\"name\":\"Check\",\"comment\":\"fine\"}"));
        // Approving Check completes Review's approval and follows approved=Published.
        assertEquals("Published", state(page));
    }

    @Test
    public void rejectReturnsToTheRejectedStateAndAnUnknownApprovalIsRefused() throws Exception {
        AbstractPage page = pageWithWorkflow(host, "Reject page", MARKUP);
        send("PUT", page.getId() + "/state", "admin", "{\"name\":\"Review\"}");
        Host.Response unknown = send("PATCH", page.getId() + "/approvals/approve", "admin", "{\"name\":\"Nobody\"}");
        // An approval name the state does not have gives 400 and leaves the state as it was.
        assertEquals(unknown.toString(), 400, unknown.status);
        assertEquals("Review", state(page));
        refusedByLicence(send("PATCH", page.getId() + "/approvals/reject", "admin", "{\"name\":\"Check\",\"comment\":\"no\"}"));
        // Rejecting follows rejected=Editing back to the first state.
        assertEquals("Editing", state(page));
    }

    @Test
    public void assignAndUnassignAnApproverWithARoleName() throws Exception {
        AbstractPage page = pageWithWorkflow(host, "Assign page", MARKUP);
        send("PUT", page.getId() + "/state", "admin", "{\"name\":\"Review\"}");
        refusedByLicence(send("PATCH", page.getId() + "/approvals/assign", "admin",
                "{\"name\":\"Check\",\"assignees\":[{\"username\":\"user\",\"rolename\":\"Legal\"}]}"));
        assertEquals("[user]", assignees(page));
        // Unassigning needs only the username.
        refusedByLicence(send("PATCH", page.getId() + "/approvals/unassign", "admin", "{\"name\":\"Check\",\"assignees\":[{\"username\":\"user\"}]}"));
        assertEquals("[]", assignees(page));
    }

    @Test
    public void assignAnswersTheStatusBehindTheLicenceCheck() throws Exception {
        AbstractPage page = pageWithWorkflow(host, "Assign paid page", MARKUP);
        send("PUT", page.getId() + "/state", "admin", "{\"name\":\"Review\"}");
        // With a paid licence the assign request answers 200; the finally block puts the previous
        // licence back for the later tests.
        com.atlassian.upm.api.license.PluginLicenseManager unpaid = BehindLicenceCheck.paidLicence(host);
        try {
            Host.Response assigned = send("PATCH", page.getId() + "/approvals/assign", "admin", "{\"name\":\"Check\",\"assignees\":[{\"username\":\"user\"}]}");
            assertEquals(assigned.toString(), 200, assigned.status);
        } finally {
            BehindLicenceCheck.upm(host, unpaid);
        }
    }

    @Test
    public void roleNamesThatAreTooLongOrHoldMarkupAreRefused() throws Exception {
        AbstractPage page = pageWithWorkflow(host, "Role page", MARKUP);
        send("PUT", page.getId() + "/state", "admin", "{\"name\":\"Review\"}");
        Host.Response tooLong = send("PATCH", page.getId() + "/approvals/assign", "admin",
                "{\"name\":\"Check\",\"assignees\":[{\"username\":\"user\",\"rolename\":\"" + "r".repeat(31) + "\"}]}");
        assertEquals(400, tooLong.status);
        Host.Response markup = send("PATCH", page.getId() + "/approvals/assign", "admin",
                "{\"name\":\"Check\",\"assignees\":[{\"username\":\"user\",\"rolename\":\"<b>\"}]}");
        assertEquals(400, markup.status);
        // Neither refused request added an assignee.
        assertEquals("[]", assignees(page));
    }

    @Test
    public void expiryIsSetAndRemoved() throws Exception {
        AbstractPage page = pageWithWorkflow(host, "Expiry page", MARKUP);
        long expiry = 1924992000000L;
        // The expiry is sent in milliseconds and read back unchanged.
        refusedByLicence(send("PATCH", page.getId() + "/expirydate", "admin", "{\"expiry\":" + expiry + "}"));
        assertEquals(expiry, host.bean(PLUGIN, StateService.class).getCurrentState(page).getExpirationDate().getTime());
        // A PUT with a null expiry clears it, leaving no expiration date.
        send("PUT", page.getId() + "/expirydate", "admin", "{\"expiry\":null}");
        assertNull(host.bean(PLUGIN, StateService.class).getCurrentState(page).getExpirationDate());
    }

    @Test
    public void parametersAreListedAndEdited() throws Exception {
        AbstractPage page = pageWithWorkflow(host, "Parameter page", MARKUP);
        // The parameter listing answers 200 even without the paid licence.
        Host.Response fields = host.get(CONTENT + page.getId() + "/parameters", "admin");
        assertEquals(fields.toString(), 200, fields.status);
        JSONObject owner = new JSONObject(fields.body).getJSONArray("workflowParameters").getJSONObject(0);
        assertEquals("admin", owner.getString("value"));
        // The body maps the parameter's id to the new value; the answer is refused, but the new
        // value is stored.
        refusedByLicence(send("PUT", page.getId() + "/parameters", "admin", "{\"" + owner.getString("id") + "\":\"user\"}"));
        JSONObject edited = new JSONObject(host.get(CONTENT + page.getId() + "/parameters", "admin").body).getJSONArray("workflowParameters").getJSONObject(0);
        assertEquals("user", edited.getString("value"));
    }
}

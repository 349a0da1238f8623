/*
 * Checks the workflow engine end to end: parsing workflow markup, firing triggers from page
 * events, recording approvals that move a page between states, and showing state and parameters
 * when macros are rendered. Pages are built with pageWithWorkflow and driven through host calls
 * such as label and post, after which the state helper reads the current state back. Plugin calls
 * that need a current user are wrapped in host.asUser. Refused operations are expected to throw
 * WorkflowException and leave the page in its previous state.
 */
package com.brineren.confluence.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.brineren.confluence.workflow.BehindLicenceCheck.pageWithWorkflow;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.parser.WorkflowWikiParser;

import org.junit.Test;


/** A workflow defined in markup, triggers on host events, actions, state handling, page status. */
public class WorkflowEngineTest extends HostBehindLicenceCheck {
    static final String PLUGIN = BehindLicenceCheck.PLUGIN;
    /**
     * Adding the label ready moves a page from Editing to Review. Approving Check there moves it
     * to Published and fires the pageapproved trigger, which adds the checked label. Reviewer is a
     * user-typed parameter whose value is admin.
     */
    static final String MARKUP = "{workflow:name=Simple}\n"
            + "{workflowparameter:Reviewer|type=user}admin{workflowparameter}\n"
            + "{state:Editing}{state}\n"
            + "{state:Review|approved=Published|rejected=Editing}\n{approval:Check}\n{state}\n"
            + "{state:Published|final=true}{state}\n"
            + "{trigger:labeladded|label=ready}\n{set-state:Review}\n{trigger}\n"
            + "{trigger:pageapproved|approval=Check}\n{set-label:checked}\n{trigger}\n"
            + "{workflow}";
    /**
     * Both the approval and the trigger are limited to user, so admin can fire neither; Review is
     * the first state, so a page starts there.
     */
    static final String RESTRICTED = "{workflow:name=Restricted}\n"
            + "{state:Review|approved=Published}\n{approval:Check|user=user}\n{state}\n{state:Published|final=true}{state}\n"
            + "{trigger:labeladded|label=ready|user=user}\n{set-state:Published}\n{trigger}\n"
            + "{workflow}";

    static <T> T bean(Class<T> type) {
        return host.bean(PLUGIN, type);
    }

    /**
     * Reads the latest state through the plugin's StateAccessor, so the result reflects every
     * state change made so far.
     */
    static String state(AbstractPage page) {
        return bean(StateAccessor.class).getLatestState(page).getName();
    }

    @Test
    public void parsesMarkupIntoStatesApprovalsTriggersAndParameters() throws Exception {
        Workflow workflow = host.asUser("admin", () -> bean(WorkflowWikiParser.class).parseWorkflow(MARKUP));
        assertEquals("Simple", workflow.getName());
        // States are listed in the order they appear in the markup.
        assertEquals("[Editing, Review, Published]", workflow.getStateNames().toString());
        assertEquals("Reviewer", workflow.getWorkflowParameters().get(0).getName());
        assertEquals("admin", workflow.getWorkflowParameters().get(0).getValue());
        // written back as markup, it reads the same
        Workflow again = host.asUser("admin", () -> bean(WorkflowWikiParser.class).parseWorkflow(workflow.toMacro().toString()));
        assertEquals(workflow.getStateNames(), again.getStateNames());
    }

    @Test
    public void refusesMarkupWithoutWorkflowElements() throws Exception {
        // An empty string, and a workflow holding only text, with no states or triggers.
        for (String markup : new String[] {"", "{workflow:name=Empty}just text{workflow}"}) {
            try {
                host.asUser("admin", () -> bean(WorkflowWikiParser.class).parseWorkflow(markup));
                // fail throws an AssertionError, which the WorkflowException catch below does not
                // swallow.
                fail("accepted: " + markup);
            } catch (WorkflowException expected) {
                // the designer shows this error
            }
        }
    }

    @Test
    public void marksATriggerWhoseActionLacksItsRecipients() throws Exception {
        // The send-email action names no user or address, yet parsing does not throw; the problem
        // is kept as the workflow's error message.
        Workflow workflow = host.asUser("admin", () -> bean(WorkflowWikiParser.class)
                .parseWorkflow("{workflow:name=Bad}{state:Editing}{state}{trigger:labeladded|label=x}{send-email}Hi{send-email}{trigger}{workflow}"));
        // the designer refuses to save it with this error
        assertTrue(String.valueOf(workflow.getErrorMessage()), String.valueOf(workflow.getErrorMessage()).contains("need to define at least one user or email address"));
    }

    @Test
    public void labelAddedOnThePageFiresTheTriggerThatChangesTheState() throws Exception {
        AbstractPage page = pageWithWorkflow(host, "Labelled", MARKUP);
        // A new page starts in the first state of the markup.
        assertEquals("Editing", state(page));
        // A label that no trigger listens for leaves the state unchanged.
        host.label("admin", page.getId(), "other", false);
        assertEquals("Editing", state(page));
        host.label("admin", page.getId(), "ready", false);
        assertEquals("Review", state(page));
    }

    @Test
    public void stateReferenceBeforeTheFirstStateChangeIsTheStateName() throws Exception {
        // The page is saved without a workflow, so it has no state until the workflow is attached
        // below.
        AbstractPage page = host.savePage("admin", "DOC", "Fresh workflow", "<p>x</p>", "storage", null, null, false);
        // saved as the page designer and the page REST save it: no state is stored yet
        host.asUser("admin", () -> bean(AdhocWorkflowManager.class).savePageWorkflow(page, bean(WorkflowWikiParser.class).parseWorkflow(MARKUP), false));
        // With no state stored, @state@ resolves to the name of the first state, Editing.
        assertEquals("Editing", host.asUser("admin", () -> bean(ValueStoreManager.class).createValueStore(page).getValue("@state@")));
    }

    @Test
    public void movedPageFiresThePagemovedTrigger() throws Exception {
        // Page under which the moved page is appended.
        AbstractPage target = host.savePage("admin", "DOC", "Move target", "<p>t</p>", "storage", null, null, false);
        AbstractPage page = pageWithWorkflow(host, "Moving", "{workflow:name=Moving}{state:Here}{state}{state:Moved}{state}"
                + "{trigger:pagemoved}{set-state:Moved}{trigger}{workflow}");
        // Posts the move action as admin with position=append; a 200 means the move went through
        // before the state is checked.
        assertEquals(200, host.post("/pages/movepage.action?pageId=" + page.getId() + "&targetId=" + target.getId() + "&position=append", "admin", null, null).status);
        assertEquals("Moved", state(page));
    }

    @Test
    public void approvalIsRecordedMovesTheStateAndFiresItsTrigger() throws Exception {
        AbstractPage page = pageWithWorkflow(host, "Approved", MARKUP);
        host.label("admin", page.getId(), "ready", false);
        ConfluenceUser admin = host.bean(UserAccessor.class).getUserByName("admin");
        ApprovalCheck check = host.asUser("admin",
                () -> bean(ApprovalManager.class).approvePage(page, "Check", true, "fine", admin, false, false, false, false));
        // The approval is recorded with admin as its last approver.
        assertTrue(check.isApproved());
        assertEquals("admin", check.getLastApprover().getUser());
        // The approved check takes the Review state's approved= target, Published, and the
        // pageapproved trigger for Check adds the checked label.
        assertEquals("Published", state(page));
        assertTrue(page.getLabels().stream().map(Label::getName).anyMatch("checked"::equals));
    }

    @Test
    public void assignedApproverMayMarkTheCheckWhenAnotherUserLookedFirst() {
        // Built on its own, without a page, with user as the only required approver.
        ApprovalCheck check = new ApprovalCheck("Check");
        check.setRequiredApprovers(new String[]{"user"});
        // The first entry is the required approver user: admin may not mark it, while user may.
        assertFalse(check.getActualApproversAndRequiredApprovers("admin", null, true).get(0).canApprove());
        assertTrue(check.getActualApproversAndRequiredApprovers("user", null, true).get(0).canApprove());
    }

    @Test
    public void unknownApprovalIsRefused() throws Exception {
        AbstractPage page = pageWithWorkflow(host, "Unknown approval", MARKUP);
        ConfluenceUser admin = host.bean(UserAccessor.class).getUserByName("admin");
        try {
            // Nope is not an approval of this workflow, so approvePage throws.
            host.asUser("admin", () -> bean(ApprovalManager.class).approvePage(page, "Nope", true, "", admin, false, false, false, false));
            fail("approved an approval the workflow does not have");
        } catch (WorkflowException expected) {
            assertFalse(expected.getMessage().isEmpty());
        }
        // The refused call changed nothing; the page is still in Editing, since ready was never
        // added.
        assertEquals("Editing", state(page));
    }

    @Test
    public void pageStatusMacroShowsTheState() throws Exception {
        AbstractPage page = pageWithWorkflow(host, "Status", MARKUP);
        // Renders the pagestatus macro from storage format in the page's context.
        String html = host.renderStorage("admin", page, "<ac:structured-macro ac:name=\"pagestatus\"/>");
        assertTrue(html, html.contains("Editing"));
    }

    @Test
    public void userParameterShowsAsALinkToTheUser() throws Exception {
        AbstractPage page = pageWithWorkflow(host, "User parameter", MARKUP);
        String html = host.renderWiki("admin", page, "{workflow-metadata:Reviewer}");
        // A user-typed parameter renders as a link to /display/~admin, with the user's full name
        // as the link text.
        assertTrue(html, html.contains("href=\"/display/~admin\"") && html.contains(">Ada Admin</a>"));
    }

    @Test
    public void fullnameModifierAppliesToAParameterOfANamedPage() throws Exception {
        AbstractPage page = pageWithWorkflow(host, "Named parameter", MARKUP);
        // The reference names a page by its title, here the page itself, then its parameter
        // Reviewer; the fullname modifier after > turns the stored user name into the full name.
        assertEquals("Ada Admin", host.asUser("admin", () -> bean(ValueStoreManager.class).createValueStore(page)
                .getValue("@Named parameter:Reviewer > fullname@")));
    }

    @Test
    public void triggerAndApprovalConditionsHoldBackOtherUsers() throws Exception {
        AbstractPage page = pageWithWorkflow(host, "Conditions", RESTRICTED);
        // The trigger fires only for user, so admin's label leaves the page in its first state,
        // Review.
        host.label("admin", page.getId(), "ready", false);
        assertEquals("Review", state(page));
        ConfluenceUser admin = host.bean(UserAccessor.class).getUserByName("admin");
        try {
            // The approval names only user, so admin's attempt throws.
            host.asUser("admin", () -> bean(ApprovalManager.class).approvePage(page, "Check", true, "", admin, false, false, false, false));
            fail("approved by a user the approval does not name");
        } catch (WorkflowException expected) {
            assertEquals("Review", state(page));
        }
        ConfluenceUser user = host.bean(UserAccessor.class).getUserByName("user");
        // The named user's approval goes through, and the approved= target, Published, is taken.
        host.asUser("user", () -> bean(ApprovalManager.class).approvePage(page, "Check", true, "", user, false, false, false, false));
        assertEquals("Published", state(page));
    }

    @Test
    public void triggerWhoseUsersIncludeAnonymousFiresForANamedUser() throws Exception {
        AbstractPage page = pageWithWorkflow(host, "Anonymous condition", "{workflow:name=Anonymous condition}\n{state:Editing}{state}\n{state:Review}{state}\n"
                + "{trigger:labeladded|label=ready|user=admin,anonymous}\n{set-state:Review}\n{trigger}\n{workflow}");
        // admin is named in the trigger's user list next to anonymous, and the trigger fires for
        // admin.
        host.label("admin", page.getId(), "ready", false);
        assertEquals("Review", state(page));
    }

    @Test
    public void approvalOfAGroupNamedInOtherCaseIsMadeByItsMember() throws Exception {
        // The approval names the group Reviewers; per the test name, user belongs to that group
        // under a name in another case, and that approval must count.
        AbstractPage page = pageWithWorkflow(host, "Group case", "{workflow:name=Group case}\n"
                + "{state:Review|approved=Published}\n{approval:Check|group=Reviewers}\n{state}\n{state:Published|final=true}{state}\n{workflow}");
        ConfluenceUser user = host.bean(UserAccessor.class).getUserByName("user");
        host.asUser("user", () -> bean(ApprovalManager.class).approvePage(page, "Check", true, "", user, false, false, false, false));
        assertEquals("Published", state(page));
    }
}

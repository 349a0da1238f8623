/*
 * Tests of the workflow markup parser and the page state engine. MARKUP defines a Timed workflow:
 * Draft has a colour, a due date and a reminder timer; the final state Done asks a read
 * confirmation; and a trigger sets Done when the label done is added. The tests check that parsing
 * and writing back keep this markup, that read-ack outside a final state is rejected on save, that
 * state changes are recorded as history and announced, and that PageState records differ by their
 * entry time.
 */
package com.brineren.confluence.states;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.workflow.BehindLicenceCheck;
import com.brineren.confluence.workflow.HostBehindLicenceCheck;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowUserException;
import com.brineren.confluence.workflow.parser.WorkflowWikiParser;
import com.brineren.workflow.event.StateChangeEvent;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;


/** The state, timer and read-ack markup, the page state engine. */
public class StatesTest extends HostBehindLicenceCheck {
    /**
     * Key that scopes host.bean lookups to the plug-in's beans.
     */
    static final String PLUGIN = BehindLicenceCheck.PLUGIN;
    static final String MARKUP = "{workflow:name=Timed}"
            + "{state:Draft|colour=#FF0000|duedate=P2D}{timer:remind|period=P1D}{state}"
            + "{state:Done|final=true}{read-ack:user=user}{state}"
            + "{trigger:labeladded|label=done}{set-state:Done}{trigger}{workflow}";

    /**
     * Parses with the plug-in's wiki parser bean and saves nothing.
     */
    static Workflow parse(String markup) throws Exception {
        return host.bean(PLUGIN, WorkflowWikiParser.class).parseWorkflow(markup);
    }

    @Test
    public void stateTimerAndReadAckMarkupIsReadAndWrittenBack() throws Exception {
        Workflow workflow = parse(MARKUP);
        State draft = workflow.getStatesContainer().getState("Draft");
        assertEquals("#FF0000", draft.getColour());
        assertTrue(draft.getTimers().stream().anyMatch(t -> "remind".equals(t.getName())));
        // Draft has no read confirmation; only Done has one.
        assertNull(draft.getReadAck());
        assertNotNull(workflow.getStatesContainer().getState("Done").getReadAck());
        // toMacro writes the workflow back as markup, and both the timer and the read-ack must
        // survive the round trip.
        String written = workflow.toMacro().toString();
        assertTrue(written, written.contains("{timer:remind") && written.contains("{read-ack:user=user"));
        // a read confirmation belongs to a final state only
        AbstractPage page = host.savePage("admin", "DOC", "Wrong", "<p>x</p>", "storage", null, null, false);
        try {
            // Saving is expected to throw WorkflowUserException; reaching fail means the workflow
            // was accepted.
            host.asUser("admin", () -> host.bean(PLUGIN, AdhocWorkflowManager.class).savePageWorkflow(page,
                    parse("{workflow:name=Wrong}{state:Draft}{read-ack:user=user}{state}{state:Done|final=true}{state}{workflow}"), true));
            fail("read-ack outside a final state");
        } catch (WorkflowUserException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("final state"));
        }
    }

    @Test
    public void stateChangesAreKeptAsHistoryAndAnnounced() throws Exception {
        AbstractPage page = BehindLicenceCheck.pageWithWorkflow(host, "DOC", "Stateful", "<p>x</p>", MARKUP);
        // Events are cleared so that only events caused by the labelling are inspected.
        host.clearEvents();
        // Adding the label done fires the trigger that sets the state to Done.
        host.label("admin", page.getId(), "done", false);
        List<String> history = host.bean(PLUGIN, StateAccessor.class).getPageStates(page).stream()
                .map(PageState::getState).collect(Collectors.toList());
        // The history lists Draft and then Done, in that order.
        assertEquals(List.of("Draft", "Done"), history);
        assertEquals("Done", host.bean(PLUGIN, StateAccessor.class).getLatestFinalState(page).getState());
        // A StateChangeEvent for Done must have been raised.
        assertTrue(host.events().toString(), host.events(StateChangeEvent.class).stream().anyMatch(e -> "Done".equals(e.getState().getName())));
    }

    @Test
    public void statesEnteredAtOtherTimesAreOtherRecords() {
        // Both records share the state, version, user and flag; only the date differs, 1000
        // against 2000 ms.
        PageState first = new PageState("Draft", new Date(1000), 1, "admin", false);
        PageState later = new PageState("Draft", new Date(2000), 1, "admin", false);
        // The records must differ in both equals and hashCode, so the date takes part in each.
        assertNotEquals(first, later);
        assertNotEquals(first.hashCode(), later.hashCode());
    }
}

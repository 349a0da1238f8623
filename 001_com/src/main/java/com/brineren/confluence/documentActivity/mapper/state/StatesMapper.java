/*
 * Rebuilds the activities for one stored workflow state, given the state and its predecessor. It
 * loads the document version the state belongs to, picks which state activities apply from the
 * change reason and the predecessor, and then adds one due-date activity per history record. It
 * owns one instance of each state mapper, all built from the given ActorUtils, and calls their
 * builders directly instead of going through events.
 */
package com.brineren.confluence.documentActivity.mapper.state;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.mapper.ContentMapper;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.states.model.DueDateRecord;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.StateChangeReason;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatesMapper extends ContentMapper {
    private static final Logger log = LoggerFactory.getLogger(StatesMapper.class);

    private final StateTransitionMapper stateTransitionMapper;
    private final StateOverrideMapper stateOverrideMapper;
    private final StateInitMapper stateInitMapper;
    private final StateDueDateMapper stateDueDateMapper;
    private final StateClosedMapper stateClosedMapper;

    public StatesMapper(PageManager pageManager, ActorUtils actorUtils) {
        super(pageManager);

        // The sub-mappers are created here rather than injected; each one needs only ActorUtils.
        stateTransitionMapper = new StateTransitionMapper(actorUtils);
        stateOverrideMapper = new StateOverrideMapper(actorUtils);
        stateInitMapper = new StateInitMapper(actorUtils);
        stateDueDateMapper = new StateDueDateMapper(actorUtils);
        stateClosedMapper = new StateClosedMapper(actorUtils);
    }

    public List<Activity> buildStateTransitionActivities(PageState state, PageState previousState) throws Exception {

        List<Activity> activities = new ArrayList<>();

        // Every activity from this call targets the content at the state's version, obtained
        // through ContentMapper.buildContent.
        AbstractPage content = buildContent(state.getPage(), state.getVersion());

        // A change reason takes priority over the previous state. ADMIN_OVERRIDE gives an override
        // activity and SPACE_INITIALISE gives an init activity. Any other reason adds no state
        // activity at all, though the due-date activities below are still added.
        if (state.getStateChangeReason() != null) {
            if (state.getStateChangeReason().equals(StateChangeReason.ADMIN_OVERRIDE)) {
                activities.add(stateOverrideMapper.buildActivity(content, state, previousState));
            }
            if (state.getStateChangeReason().equals(StateChangeReason.SPACE_INITIALISE)) {
                activities.add(stateInitMapper.buildActivity(content, state, previousState));
            }
        } else if (previousState != null) {
            activities.add(stateTransitionMapper.buildStateTransitionActivity(content, state, previousState));
            activities.add(stateClosedMapper.buildStateCloseActivity(content, state, previousState));
        } else {
            // With no reason and no previous state, a transition without a source is recorded as
            // the initial state set.
            activities.add(stateTransitionMapper.buildInitialStateSetActivity(content, state));
        }

        List<DueDateRecord> dueDateHistory = state.getDueDateHistory();

        // Each due-date record becomes its own activity, so three records give three expiry update
        // or removal activities on top of the state activities. A null or empty history adds none.
        if (dueDateHistory != null && !dueDateHistory.isEmpty()) {
            for (DueDateRecord dueDateRecord : dueDateHistory) {
                activities.add(stateDueDateMapper.buildActivity(content, state, dueDateRecord));
            }
        }

        return activities;
    }

}

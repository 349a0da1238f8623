/*
 * Works out which workflow states can be offered for a page's next state change. It starts from
 * the page's current state, or the initial state when the page has none. An admin override offers
 * every state. Otherwise the states come from the current state's selections whose conditions
 * hold, with duplicates removed. A selection that fails to evaluate is logged and posted to the
 * page as a warning, and the scan continues with the next one.
 */
package com.brineren.confluence.workflow;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.brineren.confluence.messaging.Message;
import com.brineren.confluence.messaging.PageMessageManager;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.states.model.StateSelection;
import com.brineren.confluence.states.model.StateSubmission;
import com.brineren.confluence.states.model.StatesContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DefaultStateSelectionManager implements StateSelectionManager {

    private static final Logger log = LoggerFactory.getLogger(DefaultStateSelectionManager.class);
    private final PageMessageManager pageMessageManager;

    public DefaultStateSelectionManager(PageMessageManager pageMessageManager) {
        this.pageMessageManager = pageMessageManager;
    }

    @Override
    public StateSelection getStatesSelection(PageWorkflows pageWorkflows, boolean adminOverride) {

        List<State> selectableStates = new ArrayList<>();
        boolean dueDate = false;
        boolean adhoc = false;

        ValueStore valueStore = pageWorkflows.getValueStore();
        AbstractPage page = valueStore.getPage();

        StatesContainer statesContainer = pageWorkflows.getStatesContainer();
        PageState currentPageState = valueStore.getPageState();
        // A workflow without states offers no selection.
        if (statesContainer == null) return null;

        State currentState;
        if (currentPageState == null) {
            // No page state yet: start from the workflow's initial state
            currentState = statesContainer.getInitialState();
        } else {
            currentState = statesContainer.getState(currentPageState.getState());
        }
        // When the stored state name matches no state, the only choice offered is the initial
        // state, as a non-adhoc selection.
        if (currentState == null) {
            log.info(page + " is on an unknown state. Created selection to workflow's initial state");
            return new StateSelection(Collections.singletonList(statesContainer.getInitialState()), false);
        }

        // If admin, return full selection
        if (adminOverride) {
            List<State> states = statesContainer.getStates();
            if (states.size() > 0) {
                // The admin list includes the current state. An empty state list leaves the
                // selection empty, and the method then returns null.
                selectableStates = states;
            }
        } else { // If not admin, return the current state and all the other states
            // that the user has permission to select
            selectableStates = new ArrayList<>();
            Set<String> stateNames = new HashSet<>();
            // Seeding the current state's name keeps it out of the transition targets, so it is
            // added only by the assignable check below.
            stateNames.add(currentState.getName());
            for (StateSelection stateSelection : currentState.getStateSelections()) {
                try {
                    // Selections whose conditions do not hold are skipped entirely, so they set
                    // neither the adhoc nor the due-date flag.
                    if (!stateSelection.evaluate(valueStore))
                        continue;
                    if (stateSelection.isAdhoc()) adhoc = true;

                    if (stateSelection instanceof StateSubmission) {
                        // A submission selection is returned as soon as it is reached. The states
                        // and flags gathered before it are discarded.
                        return stateSelection;
                    } else {
                        for (State allowedState : stateSelection.getAllowedStates()) {
                            // The due-date option turns on if any offered state has a selectable
                            // due-date timer.
                            dueDate = dueDate || allowedState.getDueDateTimer() != null && allowedState.getDueDateTimer().isSelectable();
                            // States reachable through several selections are listed once, in the
                            // order first seen.
                            if (!stateNames.contains(allowedState.getName())) {
                                stateNames.add(allowedState.getName());
                                selectableStates.add(allowedState);
                            }
                        }
                    }
                } catch (WorkflowUserException e) {
                    log.error(e.getMessage());
                    logMessage(page, e.getMessage());
                } catch (WorkflowException e) {
                    log.error("", e);
                    logMessage(page, e.getMessage());
                }
            }
            // The current state goes first only when it is assignable and not hidden. It also
            // needs no page state, no last assignment, or a last assignment made by the current
            // user.
            if (currentState.isAssignable() && !currentState.isHideSelection() &&
                (currentPageState == null || currentPageState.getLastAssignment() == null || currentPageState.getLastAssignment().getPerformer().equals(AuthenticatedUserThreadLocal.getUsername()))) {
                // Only allow the current state for the user who made the last page assignment
                selectableStates.add(0, currentState);
            }
        }
        // Null means nothing can be selected, whether for admins or for other users.
        if (selectableStates.size() == 0) return null;

        StateSelection selection = new StateSelection(selectableStates, adhoc);
        selection.setSelectDueDate(dueDate);
        // The assignable flag comes from the current state even under admin override.
        selection.setPageAssignable(currentState.isAssignable());

        return selection;
    }


    private void logMessage(AbstractPage page, String message) {
        // The error is posted on the page as a warning from the current user, prefixed so it reads
        // as a state selection error.
        pageMessageManager.setMessage(page, "Workflow Error", AuthenticatedUserThreadLocal.get(), "Error in states selection: " + message, Message.MacroParamStyle.WARNING.param, 20L);
    }
}

/*
 * Condition that holds when a page has just entered its current state for the first time, meaning
 * exactly one recorded entry carries the latest state's name. Once the page has been upgraded, the
 * history comes from the state activity service, queried by page id and state name. Otherwise it
 * comes from the StateAccessor page states, filtered by name.
 */
package com.brineren.confluence.workflow.model;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.documentActivity.service.StateActivityService;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;

import java.util.List;

public class StateInitializedCondition extends BooleanCondition {
    public StateInitializedCondition(boolean not, String value) {
        super(not, value);
    }

    @Override
    public void addMacroParameters(SerializableMacro macro) {
        // The initial parameter is written as true for the plain form and false for the negated
        // one.
        macro.addParameter("initial", !not);
    }

    @Override
    protected boolean evaluateBinary(ValueStore valueStore) throws WorkflowException {
        // The negated form is always false here, before any state is read.
        if (not) {
            return false;
        }
        AbstractPage page = valueStore.getPage();
        PageState latestState = getStateAccessor().getLatestState(page);
        if (latestState == null) {
            return false;
        } else {
            // Example: a history of Draft, Review, Draft ends in Draft and has two matching
            // entries, so either branch returns false.
            if (getDocumentActivityUpgradeService().hasAlreadyBeenUpgraded(page)) {
                return getStateActivityService().getStatesByName(page.getId(), latestState.getName()).size() == 1;
            } else {
                List<PageState> pageStates = getStateAccessor().getPageStates(page);
                return pageStates.stream().filter(pState -> pState.getState().equals(latestState.getName())).count() == 1;
            }
        }
    }

    @Override
    public String toString(ValueStore valueStore) {
        return not ? "Has a current state" : "Page's state is set the first time";
    }

    private StateAccessor getStateAccessor() {
        return PluginContainerManager.getComponent(StateAccessor.class);
    }

    private StateActivityService getStateActivityService() {
        return PluginContainerManager.getComponent(StateActivityService.class);
    }
}

package com.brineren.workflow.statistics;

import com.brineren.workflow.WorkflowException;
import com.brineren.workflow.model.statistics.StateStatsFilter;

/**
 * Takes a StateStatsFilter, which carries only the shared space, state and date criteria and no
 * approval fields. Averages are Double so fractions are kept.
 */
public interface StateStatsService {
    /**
     * Gets the 'maximum amount of time' a workflow has spent in a state by identifying the workflow and state that has taken the longest to change from one state to another
     */
    Long getMaximumTimeElapsedInState(StateStatsFilter filter) throws WorkflowException;

    /**
     * Gets the 'minimum amount of time' a workflow has spent in a state by identifying the workflow and state that has taken the quickest to change from one state to another
     */
    Long getMinimumTimeElapsedInState(StateStatsFilter filter) throws WorkflowException;

    /**
     * Gets the 'average amount of time' a workflow has spent in a state by calculating the average time taken to change from one state to another
     */
    Double getAverageTimeElapsedInState(StateStatsFilter filter) throws WorkflowException;
}

/*
 * Declares two ways to start a background task over listed content in a space: removing page
 * workflows, or consolidating them under a label, each returning the task id.
 */
package com.brineren.confluence.adhoc;

import com.atlassian.confluence.util.longrunning.LongRunningTaskId;

import java.util.List;

public interface PageWorkflowsConsolidationManager {
    LongRunningTaskId launchRemovePageWorkflows( String spaceKey, List<Long> contentIds, String workflowName, String markup ) throws Exception;
    LongRunningTaskId launchConsolidatePageWorkflows( String spaceKey, List<Long> contentIds, String workflowName, String markup, String label ) throws Exception;
}

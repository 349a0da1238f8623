package com.brineren.confluence.workflowcontainer.services;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;

import java.util.List;

/**
 * Links a global workflow to the spaces of a space category, in a long-running task.
 */
public interface LinkWorkflowToSpaceCategoryService
{
    LongRunningTaskId startSpacesLinkedToWorkflowTask(String workflowHandle, List<String> spaceKeys);

    Label getSpaceCategoryLabel(String spaceCategoryLabelName);

    List<Space> getSpacesToBeLinkedToAGlobalWorkflow(String workflowHandle, Label spaceCategoryLabel);
}

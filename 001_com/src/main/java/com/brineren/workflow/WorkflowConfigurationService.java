/*
 * Declares per-space settings: workflow visibility, approval reset on page update, tasks mode,
 * draft-by-default viewing, macro transform status and snapshot creation. Four of these settings
 * come as a plain getter, a getter prefixed Effective and a setter, all keyed by Space. The two
 * boolean settings have only an is-getter and a setter, with no Effective variant.
 */
package com.brineren.workflow;

import com.atlassian.confluence.spaces.Space;
import com.brineren.workflow.model.MacroTransformStatus;
import com.brineren.workflow.model.PageUpdateResetApprovalStatus;
import com.brineren.workflow.model.TasksMode;
import com.brineren.workflow.model.WorkflowVisibility;

public interface WorkflowConfigurationService {

    WorkflowVisibility getWorkflowVisibility (Space space);

    WorkflowVisibility getEffectiveWorkflowVisibility (Space space);

    void setWorkflowVisibility (Space space, WorkflowVisibility visibility);

    PageUpdateResetApprovalStatus getResetApprovalStatus (Space space);

    PageUpdateResetApprovalStatus getEffectiveResetApprovalStatus(Space space);

    void setResetApprovalStatus (Space space, PageUpdateResetApprovalStatus resetApprovalStatus);

    TasksMode getTasksMode (Space space);

    TasksMode getEffectiveTasksMode(Space space);

    void setTasksMode (Space space, TasksMode tasksMode);

    boolean isViewDraftByDefault(Space space);

    void setViewDraftByDefault(Space space, boolean viewDraftByDefault);

    MacroTransformStatus getMacroTransformStatus(Space space);

    MacroTransformStatus getEffectiveMacroTransformStatus(Space space);

    void setMacroTransformStatus(Space space, MacroTransformStatus status);

    boolean isSnapshotsCreationEnabled(Space space);

    void setSnapshotsCreationEnabled(Space space, boolean enabled);
}

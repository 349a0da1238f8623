package com.brineren.workflow.model;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The workflow state of one version of a content.
 */
public interface State extends Activity, Assignable
{
    String getName();

    String getDescription();

    String getColour();

    int getContentVersion();

    Date getExpirationDate();

    boolean isPublished();

    boolean isTaskable();

    boolean isAssignable();

    boolean isVersionsCompleted();

    List<Approval> getApprovals();

    List<Rejection> getRejections();

    /**
     * Active tasks only; getAllTasks also lists the completed ones.
     */
    List<? extends Task> getTasks();

    List<? extends Task> getAllTasks();

    List<? extends AttachmentVersion> getAttachmentVersions();

    String getActivityKey();

    Map<String, String> getAttributes();
}

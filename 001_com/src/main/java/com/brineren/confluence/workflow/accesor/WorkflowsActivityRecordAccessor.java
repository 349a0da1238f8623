package com.brineren.confluence.workflow.accesor;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.workflow.accesor.entity.PageActivityRecord;
import com.brineren.confluence.workflow.accesor.entity.WorkflowActivityRecord;

import java.util.List;

/**
 * An accessor that retrieves workflow activity by sinking the DB activity through JPA
 */
public interface WorkflowsActivityRecordAccessor {

    /**
     * Finds all the workflow activity stored
     *
     * @return the workflow activity stored in a space
     */
    List<WorkflowActivityRecord> findAllWorkflowActivity();

    /**
     * Finds the workflow activity stored
     *
     * @param start the start batch to filter the data
     * @param limit the maximum size related to the execution batch
     * @return the workflow activity stored in a space
     */
    List<WorkflowActivityRecord> findWorkflowActivity(Integer start, Integer limit);

    /**
     * Finds the workflow activity stored by space Id
     *
     * @return the workflow activity stored in a space
     */
    List<PageActivityRecord> findAllWorkflowActivityBySpace(Long spaceId);

    /**
     * Checks if a workflow activity or Read & Ack exists for specific space.
     *
     * @param spaceId the id of the space
     * @return true if exists
     */
    boolean hasWorkflowActivity(Long spaceId);

    /**
     * Checks if a workflow activity or Read & Ack exists for specific content.
     *
     * @param content the page to check
     * @return true if exists
     */
    boolean hasWorkflowActivity(AbstractPage content);
}

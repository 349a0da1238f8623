package com.brineren.confluence.workflow.accesor;

import com.brineren.confluence.workflow.accesor.entity.PageWorkflowsRecord;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * An accessor to retrieve existing page workflows in a space
 */
public interface PageWorkflowsAccessor {

    /**
     * Gets the page workflows in a space
     *
     * @param spaceId the space id
     * @param pageWorkflowKeys list of workflow db keys
     * @return the associated page records.
     */
    @NotNull List<PageWorkflowsRecord> getPageWorkflowsInSpace(Long spaceId, List<String> pageWorkflowKeys);

    /**
     * Checks if a space has at least one page workflow
     *
     * @param spaceId the space id
     * @param pageWorkflowKeys list of workflow db keys
     * @return true if the space has page workflow
     */
    boolean hasPageWorkflows(Long spaceId, List<String> pageWorkflowKeys);
}

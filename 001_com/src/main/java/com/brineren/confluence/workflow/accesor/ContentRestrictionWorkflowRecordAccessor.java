package com.brineren.confluence.workflow.accesor;

import com.brineren.confluence.workflow.accesor.entity.ContentRestrictionWorkflowRecord;

import java.util.List;

/**
 * An accessor that retrieves page workflows by sinking the DB activity through JPA
 */
public interface ContentRestrictionWorkflowRecordAccessor {

    /**
     * Finds all the page workflows that have restrictions at page level
     *
     * @param spaceKeyList the space keys to limit the search
     * @return the page workflows found for the space
     */
    List<ContentRestrictionWorkflowRecord> findAllContentRestrictionSpaceWorkflows(List<String> spaceKeyList);

    /**
     * Checks if a page workflow with a page restriction exist in a space.
     *
     * @param spaceKeyList the space keys to limit the search
     * @return true if exists
     */
    boolean existsContentRestrictionSpaceWorkflows(List<String> spaceKeyList);

    /**
     * Finds all the page workflows that have restrictions indirectly for view right
     *
     * @param spaceKeyList the space keys to limit the search
     * @return the page workflows found for the space
     */
    List<ContentRestrictionWorkflowRecord> findAllContentInheritedRestrictionSpaceWorkflows(List<String> spaceKeyList);

    /**
     * Checks if a page workflow with an indirect page restriction exist in a space.
     *
     * @param spaceKeyList the space keys to limit the search
     * @return true if exists
     */
    boolean existsContentInheritedRestrictionSpaceWorkflows(List<String> spaceKeyList);
}

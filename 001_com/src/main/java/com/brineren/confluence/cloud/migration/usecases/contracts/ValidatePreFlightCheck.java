package com.brineren.confluence.cloud.migration.usecases.contracts;

import com.brineren.confluence.workflow.accesor.entity.ContentActivityCSVWorkflowRecord;

import java.util.List;

/**
 * Interface to do pre-flight checks. This interface is to execute a collection of commands to check if the data has
 * special cases and or preconditions that must be checked before migrations
 */
public interface ValidatePreFlightCheck {
    /**
     * Check if exists any page or blog that contains permission/restrictions
     */
    boolean existsContentWithRestrictions(List<String> spaceKeys);

    /**
     * Retrieve the content (pages or blogs) with no CSV attachment in the list of spaces passed in parameters
     */
    List<ContentActivityCSVWorkflowRecord> getContentWithNoCSVAttachment(List<String> spaceKeys);

    /**
     * Check if exists any content that contains page workflows and should/ready to be migrated
     */
    boolean hasContentWithPageWorkflows(String spaceKey);
}

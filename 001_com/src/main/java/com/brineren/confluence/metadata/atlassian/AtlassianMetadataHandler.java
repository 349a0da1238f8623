package com.brineren.confluence.metadata.atlassian;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.workflow.PageWorkflows;

/**
 * Keeps the page properties (status macro) of a page in line with its workflow state.
 */
public interface AtlassianMetadataHandler {

    /**
     * Returns true when the page body was changed and saved.
     */
    boolean updateProperties(AbstractPage page, PageWorkflows pageWorkflows);
}

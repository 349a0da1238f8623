package com.brineren.confluence.cloud.migration.usecases.contracts;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.cloud.migration.entity.domain.metadata.Metadata;

import java.util.List;
import java.util.Map;

/**
 * Builds metadata per page or blog of a space; the two flags add children and attachments.
 */
public interface GeneratePageMetadataMigrationData {

    /* Generates the metada for a given space, optional flags(workflow parameters are set only when both setWorkflowParameters and hasWorkflows are true)**/
    Map<AbstractPage, List<Metadata>> generatePageMetadata(String spaceKey, boolean setWorkflowParameters, boolean hasWorkflows);
}

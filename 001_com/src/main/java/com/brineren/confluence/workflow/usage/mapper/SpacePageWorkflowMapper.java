/*
 * Combines a space's name and key with one stored page record's id, title and workflow markup into
 * a single workflow instance.
 */
package com.brineren.confluence.workflow.usage.mapper;

import com.atlassian.confluence.api.model.content.Space;
import com.brineren.confluence.workflow.accesor.entity.PageWorkflowsRecord;
import com.brineren.confluence.workflow.model.PageWorkflowInstance;

public class SpacePageWorkflowMapper {

    public PageWorkflowInstance map(Space space, PageWorkflowsRecord pageWorkflowsRecord) {
        // A null record returns null before the space is read, so callers get null for pages
        // lacking a record.
        return (pageWorkflowsRecord == null) ? null : PageWorkflowInstance.builder()
                .spaceName(space.getName())
                .spaceKey(space.getKey())
                .pageId(pageWorkflowsRecord.getContentId())
                .pageTitle(pageWorkflowsRecord.getTitle())
                .markup(pageWorkflowsRecord.getWorkflow())
                .build();

    }

}

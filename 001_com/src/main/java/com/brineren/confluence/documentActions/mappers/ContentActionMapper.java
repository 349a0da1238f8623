/*
 * Fills an ActionsSearchResult with the assigned user and the Confluence abstract page loaded
 * through the content's numeric id. The content property entry it receives is not read.
 */
package com.brineren.confluence.documentActions.mappers;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.confluence.documentActions.services.model.ActionsSearchResult;

import java.util.Map;

/**
 * Content mappings not related with Approvals
 */
public class ContentActionMapper implements DocumentActionsMapper {

    private final PageManager pageManager;

    public ContentActionMapper(PageManager pageManager){
        this.pageManager = pageManager;
    }

    @Override
    public ActionsSearchResult map(final ActionsSearchResult actionsSearchResult,
                                   final ConfluenceUser assignedUser,
                                   final Content contentEntity,
                                   final Map.Entry<String, JsonContentProperty> contentMetadata) {
        // A null input gives a fresh result, while a non-null one is changed in place and that
        // same instance is returned.
        ActionsSearchResult result = actionsSearchResult;
        if (result == null){
            result = new ActionsSearchResult();
        }
        // These two setters overwrite any user or content the caller had already set.
        result.setAssignedUser(assignedUser);
        result.setContent(pageManager.getAbstractPage(contentEntity.getId().asLong()));
        return result;
    }
}

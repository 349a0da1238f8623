/*
 * Declares a single operation: fold data from one JSON content property of a content item, for a
 * given user, into an actions search result, and return that result.
 */
package com.brineren.confluence.documentActions.mappers;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.confluence.documentActions.services.model.ActionsSearchResult;

import java.util.Map;

public interface DocumentActionsMapper {

    ActionsSearchResult map(ActionsSearchResult actionsSearchResult, ConfluenceUser assignedUser, Content contentEntity, Map.Entry<String, JsonContentProperty> jsonContentEntry);
}

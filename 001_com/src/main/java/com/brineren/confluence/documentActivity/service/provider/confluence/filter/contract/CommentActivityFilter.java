package com.brineren.confluence.documentActivity.service.provider.confluence.filter.contract;

import com.atlassian.confluence.pages.Comment;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQuery;

/**
 * Interface used to recognize every filter class related to the comment actions.
 *
 */
public interface CommentActivityFilter {

    /**
     * Method used to parse and filter data queried with Confluence API and filter criteria.
     *
     * @param comment the {@link com.atlassian.confluence.pages.Comment} to filter.
     * @param query a {@link InternalDocumentActivityQuery}, containing the filtering options.
     * @return true if it must pass through filter.
     */
    boolean filter(Comment comment, InternalDocumentActivityQuery query);
}

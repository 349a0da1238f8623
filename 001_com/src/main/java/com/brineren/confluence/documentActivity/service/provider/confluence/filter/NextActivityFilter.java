/*
 * Keeps page edits and comments that lie on or beyond a paging cursor in the query's sort
 * direction. Both filter methods turn the activity into epoch milliseconds (the last modification
 * date for an edit, the creation date for a comment) and pass it to match together with the query.
 */
package com.brineren.confluence.documentActivity.service.provider.confluence.filter;

import com.atlassian.confluence.core.VersionHistorySummary;
import com.atlassian.confluence.pages.Comment;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQuery;
import com.brineren.confluence.documentActivity.service.provider.confluence.filter.contract.CommentActivityFilter;
import com.brineren.confluence.documentActivity.service.provider.confluence.filter.contract.PageEditActivityFilter;
import com.brineren.workflow.model.document.activity.SortingOrder;

import java.util.Date;
import java.util.Optional;

public class NextActivityFilter implements PageEditActivityFilter, CommentActivityFilter {

    @Override
    public boolean filter(VersionHistorySummary version, InternalDocumentActivityQuery query) {

        return match(version.getLastModificationDate().getTime(), query);
    }

    @Override
    public boolean filter(Comment comment, InternalDocumentActivityQuery query) {

        return match(comment.getCreationDate().getTime(), query);
    }

    private boolean match(Long moment, InternalDocumentActivityQuery query) {

        // Any order other than asc, null included, is treated as descending, and a missing cursor
        // defaults to the current time; with cursor 1000, moments 1000 and 900 pass but 1001 does
        // not.
        if(SortingOrder.asc != query.getOrder()) {
            long fromMoment = Optional.ofNullable(query.getNextActivityTimestamp())
                    .orElse(new Date().getTime());

            return fromMoment >= moment;
        } else {
            // Ascending: a missing cursor defaults to 0, so every non-negative moment passes;
            // otherwise only moments at or after the cursor pass, both bounds inclusive.
            long fromMoment = Optional.ofNullable(query.getNextActivityTimestamp())
                    .orElse(0L);

            return fromMoment <= moment;
        }
    }
}

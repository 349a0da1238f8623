package com.brineren.confluence.documentActivity.service.provider.confluence.filter;

import com.atlassian.confluence.core.VersionHistorySummary;
import com.atlassian.confluence.pages.Comment;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQuery;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQueryFilter;
import com.brineren.confluence.documentActivity.service.provider.confluence.filter.contract.CommentActivityFilter;
import com.brineren.confluence.documentActivity.service.provider.confluence.filter.contract.PageEditActivityFilter;

/**
 * This class filters the inserted data by following a Date range.<br/>
 * This range is defined from/to the query parameter "filters" field.<br/>
 *
 * <ul>
 * <li>1. If the fromDate is defined, the activity must not be earlier than it.</li>
 * <li>2. If the toDate is defined, the activity must not be later than it.</li>
 * <li>3. A bound that is not defined is not checked.</li>
 * </ul>
 *
 */
public class DateRangeFilter implements PageEditActivityFilter, CommentActivityFilter {

    /**
     * Direction of a bound check: GREATER_EQUAL is used for fromDate and LESSER_EQUAL for toDate.
     */
    public enum Comparators {
        LESSER_EQUAL,
        GREATER_EQUAL
    }

    /**
     * @param version the {@link com.atlassian.confluence.core.VersionHistorySummary} to filter.
     * @param query a {@link InternalDocumentActivityQuery}, containing the filtering options.
     * @return true if it must pass through filters.
     * @see com.brineren.confluence.documentActivity.service.provider.confluence.filter.DateRangeFilter.Comparators
     */
    @Override
    public boolean filter(VersionHistorySummary version, InternalDocumentActivityQuery query) {

        // A page version is placed in time by its last modification date, so it counts by when it
        // was saved.
        return filterFromAndTo(version.getLastModificationDate().getTime(), query.getFilters());
    }

    /**
     * @param comment the {@link com.atlassian.confluence.pages.Comment} to filter.
     * @param query a {@link InternalDocumentActivityQuery}, containing the filtering options.
     * @return true if it must pass through filters.
     * @see com.brineren.confluence.documentActivity.service.provider.confluence.filter.DateRangeFilter.Comparators
     */
    @Override
    public boolean filter(Comment comment, InternalDocumentActivityQuery query) {

        // A comment is placed by its creation date, so later edits to the comment do not move it
        // into or out of the range.
        return filterFromAndTo(comment.getCreationDate().getTime(), query.getFilters());
    }


    /**
     * Both bounds are inclusive. With fromDate 1000 and toDate 2000, moments 1000 and 2000 pass,
     * while 999 and 2001 do not. A null filters object lets every activity through.
     */
    private boolean filterFromAndTo(Long activityMoment, InternalDocumentActivityQueryFilter filters) {

        if(filters != null) {

            return match(activityMoment, Comparators.GREATER_EQUAL, filters.getFromDate())
                    && match(activityMoment, Comparators.LESSER_EQUAL, filters.getToDate());
        } else {

            return true;
        }
    }

    private boolean match(Long activityMoment, Comparators comparator, Long momentToCompare) {

        switch (comparator) {
            case LESSER_EQUAL:
                // A null bound is replaced by the moment itself, so the comparison is always true
                // and that bound is skipped.
                return activityMoment <= (momentToCompare == null ? activityMoment : momentToCompare);
            case GREATER_EQUAL:
                return activityMoment >= (momentToCompare == null ? activityMoment : momentToCompare);
        }

        return true;
    }
}

/*
 * Sorts and then pages a DocumentActionsReport in place, using the options of one SearchQuery, and
 * returns the same object. Sorting chains one comparator per sorting field, and all of them share
 * the query's single order direction. The applied order and fields are recorded on the report, or
 * cleared when there are no fields. Pagination drops the items before the requested page and those
 * past the page limit. It then records start, limit, page size and the total count before paging.
 */
package com.brineren.confluence.documentActions.presenter;

import com.brineren.confluence.documentActions.rest.model.DocumentActionsReport;
import com.brineren.confluence.documentActions.services.model.search.SearchQuery;
import com.brineren.confluence.documentActions.services.model.search.SortingFields;
import com.brineren.confluence.documentActions.services.model.search.SortingOrder;

import java.util.Comparator;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.comparators.ComparatorChain;

public class PaginatingAndSortingActionsPresenter implements DocumentActionsPresenter<DocumentActionsReport, DocumentActionsReport> {

    private final SearchQuery searchQueryOptions;

    public PaginatingAndSortingActionsPresenter(SearchQuery searchQuery) {
        this.searchQueryOptions = searchQuery;
    }

    @Override
    public DocumentActionsReport present(DocumentActionsReport documentActions) {
        // Sorting must come first so that the page is cut from the sorted list, not from the
        // unsorted input.
        applySorting(documentActions);
        applyPagination(documentActions);
        return documentActions;
    }

    private Optional<ComparatorChain> buildSortingComparator(SearchQuery queryOptions) {
        // The chain exists only when fields are given; with none, the Optional is empty and the
        // list keeps its order.
        ComparatorChain comparatorChain = queryOptions.getSortingFields().isEmpty() ? null : new ComparatorChain();

        for (SortingFields sortingField : queryOptions.getSortingFields()) {
            // The direction is query-wide; nullsLast wraps it, so null keys sort last whether the
            // order is ascending or descending.
            Comparator orderingComparator = SortingOrder.ASCENDING == queryOptions.getOrdering() ? Comparator.naturalOrder() : Comparator.reverseOrder();
            comparatorChain.addComparator(Comparator.comparing(sortingField.getKeyExtractor(), Comparator.nullsLast(orderingComparator)));
        }
        return Optional.ofNullable(comparatorChain);
    }

    private void applySorting(DocumentActionsReport documentActions) {
        Optional<ComparatorChain> actionsComparator = this.buildSortingComparator(searchQueryOptions);
        if (actionsComparator.isPresent()) {
            documentActions.getDocumentActions().sort(actionsComparator.get());
            documentActions.setSortingOrder(searchQueryOptions.getOrdering().getValue());
            // Field values are joined with commas, for example two fields valued a and b give
            // "a,b".
            documentActions.setSortingFields(searchQueryOptions.getSortingFields().stream().map(SortingFields::getValue).collect(Collectors.joining(",")));
        } else {
            documentActions.setSortingOrder(null);
            documentActions.setSortingFields(null);
        }
    }

    private void applyPagination(final DocumentActionsReport documentActions) {
        final int originalSize = documentActions.getDocumentActions().size();

        // Page numbers are zero-based: with 25 items, page 2 and limit 10 give start min(25, 20) =
        // 20, and a page past the end caps start at 25.
        int start = Math.min(originalSize, searchQueryOptions.getPageNumber() * searchQueryOptions.getPageLimit());

        // Removing the leading items in place leaves the requested page at index 0.
        documentActions.getDocumentActions().subList(0, start).clear();

        int sizeAfterShrinkStart = documentActions.getDocumentActions().size();

        // Continuing the example, 5 items remain, so end = min(10, 5) = 5 and the next clear
        // removes nothing.
        int end = Math.min(searchQueryOptions.getPageLimit(), sizeAfterShrinkStart);

        documentActions.getDocumentActions().subList(end, sizeAfterShrinkStart).clear();

        documentActions.setStart(searchQueryOptions.getPageNumber());
        documentActions.setLimit(searchQueryOptions.getPageLimit());
        documentActions.setSize(documentActions.getDocumentActions().size());
        // The total size is the count before paging (25 in the example), while the size is the
        // page count (5).
        documentActions.setTotalSize(originalSize);
    }

}

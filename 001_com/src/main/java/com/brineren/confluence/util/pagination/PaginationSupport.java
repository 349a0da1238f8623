package com.brineren.confluence.util.pagination;

import java.util.Collections;
import java.util.List;

/**
 * Splits a list of items into pages of a fixed size: which page is shown starts at startIndex. The total
 * is the number of items unless a total is set (when the items are only the current page, fetched elsewhere).
 */
public class PaginationSupport<T> {

    private final int pageSize;
    private int startIndex;
    private List<T> items = Collections.emptyList();
    private Integer total;

    public PaginationSupport(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = Math.max(0, startIndex);
    }

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items == null ? Collections.<T>emptyList() : items;
    }

    public int getTotal() {
        return total != null ? total : items.size();
    }

    public void setTotal(int total) {
        this.total = total;
    }

    /**
     * The items of the current page.
     */
    public List<T> getPage() {
        if (total != null) {
            return items;
        }
        if (startIndex >= items.size()) {
            return Collections.emptyList();
        }
        return items.subList(startIndex, Math.min(items.size(), startIndex + pageSize));
    }

    /**
     * Where the next page starts, or -1 when this is the last one.
     */
    public int getNextStartIndex() {
        int next = startIndex + pageSize;
        return next < getTotal() ? next : -1;
    }

    /**
     * Where the previous page starts, or -1 when this is the first one.
     */
    public int getPreviousStartIndex() {
        return startIndex > 0 ? Math.max(0, startIndex - pageSize) : -1;
    }
}

/*
 * Maps a sort parameter, a field name plus "ascending" or "descending", to a search sort built
 * once when the enum loads. makeSortNoDefault finds the constant whose field and order strings
 * both match without regard to case, and makeSort adds a fallback to newest-modified first. Every
 * field string appears exactly twice, once per order, so a pair matches at most one constant.
 */
package com.brineren.confluence.workflowreports.model;

import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.sort.CreatedSort;
import com.atlassian.confluence.search.v2.sort.FieldSort;
import com.atlassian.confluence.search.v2.sort.ModifiedSort;
import com.atlassian.confluence.search.v2.sort.TitleSort;

import org.apache.commons.lang3.StringUtils;

public enum WorkflowReportSortEnum {
    CREATED_ASCENDING("created", "ascending", new CreatedSort(SearchSort.Order.ASCENDING)),
    CREATED_DESCENDING("created", "descending", new CreatedSort(SearchSort.Order.DESCENDING)),
    MODIFIED_ASCENDING("modified", "ascending", new ModifiedSort(SearchSort.Order.ASCENDING)),
    MODIFIED_DESCENDING("modified", "descending", new ModifiedSort(SearchSort.Order.DESCENDING)),
    /**
     * Fields without a dedicated sort class use FieldSort on the named index field; STRING fields
     * compare as text.
     */
    MODIFIEDBY_ASCENDING("lastModifierDisplayName", "ascending", new FieldSort("lastModifierDisplayName", SearchSort.Type.STRING, SearchSort.Order.ASCENDING)),
    MODIFIEDBY_DESCENDING("lastModifierDisplayName", "descending", new FieldSort("lastModifierDisplayName", SearchSort.Type.STRING, SearchSort.Order.DESCENDING)),
    STATE_ASCENDING("pagestateName", "ascending", new FieldSort("pagestateName", SearchSort.Type.STRING, SearchSort.Order.ASCENDING)),
    STATE_DESCENDING("pagestateName", "descending", new FieldSort("pagestateName", SearchSort.Type.STRING, SearchSort.Order.DESCENDING)),
    /**
     * LONG fields compare numerically, so 9 sorts before 10, which text comparison would reverse.
     */
    STATECHANGED_ASCENDING("statechanged", "ascending", new FieldSort("statechanged", SearchSort.Type.LONG, SearchSort.Order.ASCENDING)),
    STATECHANGED_DESCENDING("statechanged", "descending", new FieldSort("statechanged", SearchSort.Type.LONG, SearchSort.Order.DESCENDING)),
    STATECHANGEDBY_ASCENDING("statechangedby", "ascending", new FieldSort("statechangedby", SearchSort.Type.STRING, SearchSort.Order.ASCENDING)),
    STATECHANGEDBY_DESCENDING("statechangedby", "descending", new FieldSort("statechangedby", SearchSort.Type.STRING, SearchSort.Order.DESCENDING)),
    ASSIGNEE_ASCENDING("assignee", "ascending", new FieldSort("assignee", SearchSort.Type.STRING, SearchSort.Order.ASCENDING)),
    ASSIGNEE_DESCENDING("assignee", "descending", new FieldSort("assignee", SearchSort.Type.STRING, SearchSort.Order.DESCENDING)),
    TITLE_ASCENDING("title", "ascending", new TitleSort(SearchSort.Order.ASCENDING)),
    TITLE_DESCENDING("title", "descending", new TitleSort(SearchSort.Order.DESCENDING)),
    DUEDATE_ASCENDING("earliestTaskDueDate", "ascending", new FieldSort("earliestTaskDueDate", SearchSort.Type.LONG, SearchSort.Order.ASCENDING)),
    DUEDATE_DESCENDING("earliestTaskDueDate", "descending", new FieldSort("earliestTaskDueDate", SearchSort.Type.LONG, SearchSort.Order.DESCENDING)),
    STATEEXPIRATION_ASCENDING("nextexpiration", "ascending", new FieldSort("nextexpiration", SearchSort.Type.LONG, SearchSort.Order.ASCENDING)),
    STATEEXPIRATION_DESCENDING("nextexpiration", "descending", new FieldSort("nextexpiration", SearchSort.Type.LONG, SearchSort.Order.DESCENDING)),
    READACKSTATUS_ASCENDING("readAckStatus", "ascending", new FieldSort("readAckStatus", SearchSort.Type.STRING, SearchSort.Order.ASCENDING)),
    READACKSTATUS_DESCENDING("readAckStatus", "descending", new FieldSort("readAckStatus", SearchSort.Type.STRING, SearchSort.Order.DESCENDING));

    public final static String DESCENDING = "descending";
    public final static String ASCENDING = "ascending";
    /**
     * Used when no order is given; it matches the descending order of getDefault.
     */
    private static final String DEFAULT_ORDER = DESCENDING;

    private String field;
    private String order;
    private SearchSort sort;

    WorkflowReportSortEnum(String field, String order, SearchSort sort) {
        this.field = field;
        this.order = order;
        this.sort = sort;
    }

    public static WorkflowReportSortEnum getDefault() {
        return WorkflowReportSortEnum.MODIFIED_DESCENDING;
    }

    public SearchSort getSort() {
        return sort;
    }

    public String getField() {
        return field;
    }

    public String getOrder() {
        return order;
    }

    /**
     * Any value other than exactly "ascending" yields "ascending"; since the constants hold only
     * the two order strings, this flips the order.
     */
    public String getReverseOrder() {
        if (order.equals(ASCENDING)) {
            return DESCENDING;
        }
        return ASCENDING;
    }

    /**
     * Unlike makeSortNoDefault, this match is case-sensitive: "ascending" gives ASCENDING, while
     * "ASCENDING", null or anything else gives DESCENDING.
     */
    public static SearchSort.Order getOrder(String order) {
        if (ASCENDING.equals(order)) {
            return SearchSort.Order.ASCENDING;
        }
        return SearchSort.Order.DESCENDING;
    }

    /**
     * For example, ("title", "ascending") gives TITLE_ASCENDING, while ("title", "asc") finds no
     * constant and falls back to MODIFIED_DESCENDING, the same as getDefault.
     */
    public static WorkflowReportSortEnum makeSort(String sortName, String order) {
        WorkflowReportSortEnum e = makeSortNoDefault(sortName, order);
        if (e != null) {
            return e;
        }

        return MODIFIED_DESCENDING;
    }

    public static WorkflowReportSortEnum makeSortNoDefault(String sort, String order) {
        // A null or blank order becomes "descending", so ("Title", null) gives TITLE_DESCENDING.
        if (!StringUtils.isNotBlank(order)) {
            order = DEFAULT_ORDER;
        }

        for (WorkflowReportSortEnum sortEnum : WorkflowReportSortEnum.values()) {
            // A null sort name matches nothing because equalsIgnoreCase(null) returns false, so
            // the method then returns null.
            if (sortEnum.field.equalsIgnoreCase(sort) && sortEnum.order.equalsIgnoreCase(order)) {
                return sortEnum;
            }
        }
        return null;
    }

}

// Stand-in for the host type com.atlassian.confluence.search.v2.query.DateRangeQuery: documents whose date
// field (an index date string) lies in a range; a null bound is open.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.Date;

public class DateRangeQuery implements SearchQuery {

    private final String fieldName;
    private final Date fromDate;
    private final Date toDate;
    private final boolean includeFrom;
    private final boolean includeTo;

    public DateRangeQuery(String fieldName, Date fromDate, Date toDate, boolean includeFrom, boolean includeTo) {
        this.fieldName = fieldName;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.includeFrom = includeFrom;
        this.includeTo = includeTo;
    }

    public static Builder newDateRangeQuery(String fieldName) {
        return new Builder(fieldName);
    }

    public String getFieldName() {
        return fieldName;
    }

    public Date getFromDate() {
        return fromDate;
    }

    public Date getToDate() {
        return toDate;
    }

    public boolean isIncludeFrom() {
        return includeFrom;
    }

    public boolean isIncludeTo() {
        return includeTo;
    }

    @Override
    public String getKey() {
        return "dateRange";
    }

    public static class Builder {
        private final String fieldName;
        private Date fromDate;
        private Date toDate;
        private boolean includeFrom = true;
        private boolean includeTo = true;

        public Builder(String fieldName) {
            this.fieldName = fieldName;
        }

        public Builder fromDate(Date fromDate) {
            this.fromDate = fromDate;
            return this;
        }

        public Builder toDate(Date toDate) {
            this.toDate = toDate;
            return this;
        }

        public Builder includeFrom(boolean includeFrom) {
            this.includeFrom = includeFrom;
            return this;
        }

        public Builder includeTo(boolean includeTo) {
            this.includeTo = includeTo;
            return this;
        }

        public DateRangeQuery build() {
            return new DateRangeQuery(fieldName, fromDate, toDate, includeFrom, includeTo);
        }
    }
}

// Stand-in for the host type com.atlassian.confluence.search.v2.query.TermRangeQuery: documents whose field
// value lies between two terms (compared as strings; a null bound is open).
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.SearchQuery;

public class TermRangeQuery implements SearchQuery {

    private final String fieldName;
    private final String lowerTerm;
    private final String upperTerm;
    private final boolean includeLower;
    private final boolean includeUpper;

    public TermRangeQuery(String fieldName, String lowerTerm, String upperTerm, boolean includeLower, boolean includeUpper) {
        this.fieldName = fieldName;
        this.lowerTerm = lowerTerm;
        this.upperTerm = upperTerm;
        this.includeLower = includeLower;
        this.includeUpper = includeUpper;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getLowerTerm() {
        return lowerTerm;
    }

    public String getUpperTerm() {
        return upperTerm;
    }

    public boolean isIncludeLower() {
        return includeLower;
    }

    public boolean isIncludeUpper() {
        return includeUpper;
    }

    @Override
    public String getKey() {
        return "termRange";
    }
}

// Stand-in for the host type com.atlassian.confluence.search.v2.query.FieldExistsQuery: documents that have
// the field at all.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.SearchQuery;

public class FieldExistsQuery implements SearchQuery {

    private final String fieldName;

    public FieldExistsQuery(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    @Override
    public String getKey() {
        return "fieldExists";
    }
}

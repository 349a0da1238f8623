// Stand-in for the host type com.atlassian.confluence.search.v2.query.TextFieldQuery: content whose text field holds
// the words of the query (all of them with AND, one with OR; a word ending in * as a prefix; [* TO *] any value).
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.BooleanOperator;
import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.ArrayList;
import java.util.List;

public class TextFieldQuery implements SearchQuery {
    private final String fieldName;
    private final String rawQuery;
    private final BooleanOperator operator;

    public TextFieldQuery(String fieldName, String rawQuery, BooleanOperator operator) {
        this.fieldName = fieldName;
        this.rawQuery = rawQuery;
        this.operator = operator;
    }

    public String getKey() { return "textField"; }

    public List getParameters() { return List.of(fieldName, rawQuery, operator); }

    public SearchQuery expand() {
        // Lucene's query syntax: "[* TO *]" is any value of the field, "t*" a prefix
        if (rawQuery.trim().matches("\\[\\*\\s+TO\\s+\\*\\]")) return new FieldExistsQuery(fieldName);
        List<SearchQuery> terms = new ArrayList<>();
        for (String word : rawQuery.trim().split("\\s+")) {
            String prefix = word.endsWith("*") ? word.substring(0, word.length() - 1) : null;
            terms.add(prefix != null ? new TermRangeQuery(fieldName, prefix, prefix + Character.MAX_VALUE, true, false)
                    : new TermQuery(fieldName, word));
        }
        return operator == BooleanOperator.OR ? new BooleanQuery(null, terms, null) : new BooleanQuery(terms, null, null);
    }
}

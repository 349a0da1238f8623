// Stand-in for the host type com.atlassian.confluence.search.v2.query.LabelQuery: content with the label.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.List;

public class LabelQuery implements SearchQuery {
    private final String labelName;

    public LabelQuery(String labelName) {
        this.labelName = labelName;
    }

    public LabelQuery(com.atlassian.confluence.labels.Label label) {
        this.labelName = label.getName();
    }

    public String getKey() { return "label"; }

    public List getParameters() { return List.of(labelName); }

    public SearchQuery expand() { return new TermQuery("labelText", labelName); }

    @Override
    public boolean equals(Object o) { return o instanceof LabelQuery && labelName.equals(((LabelQuery) o).labelName); }

    @Override
    public int hashCode() { return labelName.hashCode(); }
}

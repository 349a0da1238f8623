// Stand-in for the host type com.atlassian.confluence.labels.persistence.dao.LabelSearchResult: a label and how often
// it is used.
package com.atlassian.confluence.labels.persistence.dao;

import com.atlassian.confluence.labels.Label;

public class LabelSearchResult {
    private final Label label;
    private final long count;

    public LabelSearchResult(Label label, long count) {
        this.label = label;
        this.count = count;
    }

    public Label getLabel() {
        return label;
    }

    public long getCount() {
        return count;
    }
}

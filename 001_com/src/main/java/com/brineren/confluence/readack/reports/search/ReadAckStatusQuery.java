/*
 * Acts as a Confluence v2 search query that matches content whose readAckStatus index field equals
 * a given status string. The key, the field name and the expanded term query all use the same
 * field name, and equality and hashing depend only on the status.
 */
package com.brineren.confluence.readack.reports.search;

import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.query.TermQuery;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class ReadAckStatusQuery implements SearchQuery {
    /**
     * Kept as free text; no check ties it to a known status value.
     */
    private final String status;

    public ReadAckStatusQuery(String status) {
        this.status = status;
    }

    public String getKey() {
        return "readAckStatus";
    }

    public List getParameters() {
        return Collections.singletonList(status);
    }

    public String getStatus() {
        return status;
    }

    /**
     * Returns the same name as getKey and as the field used in expand, so all three must change
     * together.
     */
    public String getFieldName() {
        return "readAckStatus";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ReadAckStatusQuery that = (ReadAckStatusQuery) o;
        return Objects.equals(status, that.status);
    }

    @Override
    public int hashCode() {
        // A null status hashes to 0, which matches equals treating two null statuses as equal.
        return status != null ? status.hashCode() : 0;
    }

    @Override
    public SearchQuery expand() {
        // Expands to an exact term match on the readAckStatus field using the stored status.
        return new TermQuery("readAckStatus", this.getStatus());
    }
}

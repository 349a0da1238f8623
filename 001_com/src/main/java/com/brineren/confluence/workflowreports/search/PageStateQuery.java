/*
 * Search query on the pagestate field for a named state. Expand does not match the name itself but
 * the lowercase hex form of its String hash code, so the index has to hold states in that same
 * hashed form. Equality, hash code and parameters use the raw name.
 */
package com.brineren.confluence.workflowreports.search;

import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.query.TermQuery;

import java.util.Collections;
import java.util.List;

public class PageStateQuery implements SearchQuery {
    private static final String KEY  = "pagestate";
    private String stateName;

    public PageStateQuery(String stateName){
        this.stateName = stateName;
    }

    public String getStateName() {
        return stateName;
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public List getParameters() {
        return Collections.singletonList(stateName);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PageStateQuery that = (PageStateQuery) o;

        if (stateName != null ? !stateName.equals(that.stateName) : that.stateName != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return stateName != null ? stateName.hashCode() : 0;
    }

    @Override
    public SearchQuery expand() {
        // For example, a name whose hashCode is 255 is searched as "ff", and a hash of -1 as
        // "ffffffff". A null name throws NullPointerException here, even though equals and
        // hashCode accept null.
        return new TermQuery(KEY, Integer.toHexString(stateName.hashCode()));
    }
}

// Stand-in for the host type com.atlassian.confluence.search.v2.query.MacroUsageQuery: content whose body uses the
// macro of that name (the index field macroName).
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.List;

public class MacroUsageQuery implements SearchQuery {
    private final String macroName;

    public MacroUsageQuery(String macroName) { this.macroName = macroName; }

    @Override
    public String getKey() { return "macroUsage"; }

    @Override
    public List getParameters() { return List.of(macroName); }

    @Override
    public SearchQuery expand() { return new TermQuery("macroName", macroName); }
}

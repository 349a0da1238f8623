/*
 * Supplies a Bandana storage context that callers share through the static instance; Bandana
 * combines its key with its parent chain to scope the values stored under it.
 */
package com.brineren.confluence.checklists;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.setup.bandana.KeyedBandanaContext;

/**
 * Bandana context keyed by "_BRINEREN" and always nested directly under Confluence's global
 * context.
 */
public class BrinerenBandanaContext implements KeyedBandanaContext {

    /**
     * Shared instance for callers; the class keeps no per-instance state, so separately
     * constructed instances return the same key and parent.
     */
    public static BrinerenBandanaContext BRINEREN_CONTEXT = new BrinerenBandanaContext();

    private static final String BRINEREN_CONTEXT_KEY = "_BRINEREN";

    public BrinerenBandanaContext() {

    }

    @Override
    public BandanaContext getParentContext() {
        return ConfluenceBandanaContext.GLOBAL_CONTEXT;
    }

    @Override
    public boolean hasParentContext() {
        return true;
    }

    @Override
    public String getContextKey() {
        return BRINEREN_CONTEXT_KEY;
    }
}

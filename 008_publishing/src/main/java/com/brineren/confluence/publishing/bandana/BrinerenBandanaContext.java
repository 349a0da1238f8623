/*
 * A stateless keyed context: every instance reports the same constant key and the same global
 * parent, so instances are interchangeable as far as these methods go.
 */
package com.brineren.confluence.publishing.bandana;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.setup.bandana.KeyedBandanaContext;

/**
 * Comala specific bandana context, placed directly below the global / server
 * level
 */
public class BrinerenBandanaContext implements KeyedBandanaContext {

    private static final String BRINEREN_CONTEXT_KEY = "_BRINEREN";

    @Override
    public BandanaContext getParentContext() {
        return ConfluenceBandanaContext.GLOBAL_CONTEXT;
    }

    @Override
    public boolean hasParentContext() {
        // Always true, which matches the non-null parent returned above.
        return true;
    }

    @Override
    public String getContextKey() {
        return BRINEREN_CONTEXT_KEY;
    }
}

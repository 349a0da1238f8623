// Stand-in for the host type com.atlassian.bandana.BandanaContext: a scope of Bandana values; a child context falls back to its parent.
package com.atlassian.bandana;

public interface BandanaContext {
    BandanaContext getParentContext();

    boolean hasParentContext();
}

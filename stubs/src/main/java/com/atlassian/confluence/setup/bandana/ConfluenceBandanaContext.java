// Stand-in for the host type com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext: the global Bandana
// context or one space's (whose parent is the global one).
package com.atlassian.confluence.setup.bandana;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.confluence.spaces.Space;

import java.util.Objects;

public class ConfluenceBandanaContext implements KeyedBandanaContext {
    public static final ConfluenceBandanaContext GLOBAL_CONTEXT = new ConfluenceBandanaContext();

    private final String spaceKey;

    public ConfluenceBandanaContext() { this((String) null); }

    public ConfluenceBandanaContext(String spaceKey) { this.spaceKey = spaceKey; }

    public ConfluenceBandanaContext(Space space) { this(space == null ? null : space.getKey()); }

    public String getSpaceKey() { return spaceKey; }

    public boolean isGlobal() { return spaceKey == null; }

    /** The space key, or "_GLOBAL" for the global context. */
    @Override
    public String getContextKey() { return toString(); }

    @Override
    public BandanaContext getParentContext() { return spaceKey == null ? null : GLOBAL_CONTEXT; }

    @Override
    public boolean hasParentContext() { return spaceKey != null; }

    @Override
    public boolean equals(Object o) { return o instanceof ConfluenceBandanaContext && Objects.equals(spaceKey, ((ConfluenceBandanaContext) o).spaceKey); }

    @Override
    public int hashCode() { return Objects.hashCode(spaceKey); }

    @Override
    public String toString() { return spaceKey == null ? "_GLOBAL" : spaceKey; }
}

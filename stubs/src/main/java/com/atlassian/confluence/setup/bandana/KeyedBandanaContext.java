// Stand-in for the host type com.atlassian.confluence.setup.bandana.KeyedBandanaContext: a Bandana context named by
// its key; contexts with the same key hold the same values.
package com.atlassian.confluence.setup.bandana;

import com.atlassian.bandana.BandanaContext;

public interface KeyedBandanaContext extends BandanaContext {
    String getContextKey();
}

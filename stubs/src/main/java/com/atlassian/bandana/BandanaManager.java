// Stand-in for the host type com.atlassian.bandana.BandanaManager: key-value settings per context (implemented by DefaultBandanaManager).
package com.atlassian.bandana;

public interface BandanaManager {
    void setValue(BandanaContext context, String key, Object value);

    Object getValue(BandanaContext context, String key);

    Object getValue(BandanaContext context, String key, boolean lookUp);

    Iterable<String> getKeys(BandanaContext context);

    void removeValue(BandanaContext context, String key);
}

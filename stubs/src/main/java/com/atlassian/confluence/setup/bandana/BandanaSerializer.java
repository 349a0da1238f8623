// Stand-in for the host type com.atlassian.confluence.setup.bandana.BandanaSerializer: turns stored values into
// text and back.
package com.atlassian.confluence.setup.bandana;

public interface BandanaSerializer {
    String serialize(Object value);

    Object deserialize(String text);
}

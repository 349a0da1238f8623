// Stand-in for the host type com.atlassian.confluence.setup.bandana.BandanaSerializerFactory: a context that brings
// its own serializer for the values stored in it.
package com.atlassian.confluence.setup.bandana;

public interface BandanaSerializerFactory {
    BandanaSerializer getSerializer();
}

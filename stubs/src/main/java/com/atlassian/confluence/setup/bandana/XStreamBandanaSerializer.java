// Stand-in for the host type com.atlassian.confluence.setup.bandana.XStreamBandanaSerializer: XML through the given
// XStream.
package com.atlassian.confluence.setup.bandana;

import com.thoughtworks.xstream.XStream;

public class XStreamBandanaSerializer implements BandanaSerializer {
    private final XStream xStream;

    public XStreamBandanaSerializer(XStream xStream) { this.xStream = xStream; }

    @Override
    public String serialize(Object value) { return xStream.toXML(value); }

    @Override
    public Object deserialize(String text) { return xStream.fromXML(text); }
}

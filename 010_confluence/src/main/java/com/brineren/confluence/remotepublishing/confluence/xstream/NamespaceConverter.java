/*
 * Maps a Confluence label Namespace to and from XStream XML as a single child element holding the
 * namespace prefix. Marshal writes that element, and unmarshal reads the first child back and
 * turns its text into one of four Namespace constants. A prefix other than the three known ones
 * comes back as SYSTEM.
 */
package com.brineren.confluence.remotepublishing.confluence.xstream;

import com.atlassian.confluence.labels.Namespace;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class NamespaceConverter implements Converter
{

    @Override
    public boolean canConvert(final Class aClass)
    {
        // Exact class match, so this converter does not claim subclasses of Namespace.
        return aClass.equals(Namespace.class);
    }

    @Override
    public void marshal(final Object o, final HierarchicalStreamWriter hierarchicalStreamWriter, final MarshallingContext marshallingContext)
    {
        Namespace space = (Namespace) o;
        hierarchicalStreamWriter.startNode("namespacePrefix");
        hierarchicalStreamWriter.setValue(space.getPrefix());
        hierarchicalStreamWriter.endNode();
    }

    @Override
    public Object unmarshal(final HierarchicalStreamReader hierarchicalStreamReader, final UnmarshallingContext unmarshallingContext)
    {
        // Steps into the first child whatever its element name, matching the single node that
        // marshal writes.
        hierarchicalStreamReader.moveDown();
        final String namespacePrefix = hierarchicalStreamReader.getValue();
        hierarchicalStreamReader.moveUp();
        switch (namespacePrefix)
        {
            case "my":
                return Namespace.PERSONAL;
            case "team":
                return Namespace.TEAM;
            case "global":
                return Namespace.GLOBAL;
            // Any other prefix, including empty text, falls back to SYSTEM.
            default:
                return Namespace.SYSTEM;
        }
    }
}

// Stand-in for the host type com.atlassian.confluence.compat.setup.xstream.XStreamManagerCompat: XML of objects
// through one XStream (every type allowed: all plug-in classes are on the host's class path).
package com.atlassian.confluence.compat.setup.xstream;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.AnyTypePermission;
import standin.HostService;

@HostService({"xStreamManagerCompat"})
public class XStreamManagerCompat {
    private final XStream xStream = new XStream();

    public XStreamManagerCompat() { xStream.addPermission(AnyTypePermission.ANY); }

    public String toXML(Object object) { return xStream.toXML(object); }

    public Object fromXML(String xml) { return xStream.fromXML(xml); }

    public void alias(String name, Class<?> type) { xStream.alias(name, type); }

    public void registerConverter(com.thoughtworks.xstream.converters.Converter converter, int priority) { xStream.registerConverter(converter, priority); }
}

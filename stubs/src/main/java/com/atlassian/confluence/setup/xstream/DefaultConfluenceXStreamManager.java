// Stand-in for the host service ConfluenceXStreamManager (bean "xStreamManager"): an XStream per class loader that
// allows every type, as the host's own trusted storage does.
package com.atlassian.confluence.setup.xstream;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.AnyTypePermission;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@standin.HostService({"xStreamManager", "confluenceXStreamManager"})
public class DefaultConfluenceXStreamManager implements ConfluenceXStreamManager {
    private final Map<ClassLoader, XStream> xStreams = new ConcurrentHashMap<>();

    @Override
    public XStream getPluginXStream(ClassLoader classLoader) {
        return xStreams.computeIfAbsent(classLoader, cl -> {
            XStream xStream = new XStream();
            xStream.addPermission(AnyTypePermission.ANY);
            xStream.setClassLoader(cl);
            return xStream;
        });
    }
}

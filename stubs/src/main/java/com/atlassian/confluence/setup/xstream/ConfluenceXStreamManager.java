// Stand-in for the host type com.atlassian.confluence.setup.xstream.ConfluenceXStreamManager: XStream instances that
// read and write objects with a plug-in's classes.
package com.atlassian.confluence.setup.xstream;

import com.thoughtworks.xstream.XStream;

public interface ConfluenceXStreamManager {
    XStream getPluginXStream(ClassLoader classLoader);
}

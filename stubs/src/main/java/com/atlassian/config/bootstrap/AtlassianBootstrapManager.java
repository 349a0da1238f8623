// Stand-in for the host type com.atlassian.config.bootstrap.AtlassianBootstrapManager: the bootstrap settings of the
// application (as BootstrapUtils hands them out).
package com.atlassian.config.bootstrap;

public interface AtlassianBootstrapManager {
    /** A folder of the home directory named by a bootstrap property (e.g. webwork.multipart.saveDir). */
    String getFilePathProperty(String key);
}

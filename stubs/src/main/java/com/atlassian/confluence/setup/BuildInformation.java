// Stand-in for the host type com.atlassian.confluence.setup.BuildInformation: the version and build of Confluence.
package com.atlassian.confluence.setup;

public class BuildInformation {
    public static final BuildInformation INSTANCE = new BuildInformation();

    public String getVersionNumber() {
        return System.getProperty("standin.confluence.version", "7.19.0");
    }

    public String getBuildNumber() {
        return System.getProperty("standin.confluence.build", "8804");
    }
}

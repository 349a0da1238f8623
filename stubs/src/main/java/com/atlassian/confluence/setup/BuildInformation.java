// Stand-in for the host type com.atlassian.confluence.setup.BuildInformation: the version and build of Confluence.
package com.atlassian.confluence.setup;

import com.atlassian.confluence.util.GeneralUtil;

public class BuildInformation {
    public static final BuildInformation INSTANCE = new BuildInformation();

    // the version the host reports (settings standin.version and standin.buildNumber)
    public String getVersionNumber() { return GeneralUtil.getVersionNumber(); }

    public String getBuildNumber() { return GeneralUtil.getBuildNumber(); }
}

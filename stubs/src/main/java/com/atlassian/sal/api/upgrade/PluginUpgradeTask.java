// Stand-in for the host type com.atlassian.sal.api.upgrade.PluginUpgradeTask: a step run once when a plug-in is
// upgraded past its build number.
package com.atlassian.sal.api.upgrade;

import com.atlassian.sal.api.message.Message;

import java.util.Collection;

public interface PluginUpgradeTask {
    int getBuildNumber();

    String getShortDescription();

    Collection<Message> doUpgrade() throws Exception;

    String getPluginKey();
}

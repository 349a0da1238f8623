// Stand-in for the host type com.atlassian.confluence.core.ConfluenceSidManager: the server id of this Confluence,
// made once per host.
package com.atlassian.confluence.core;

import com.atlassian.config.ConfigurationException;
import standin.HostService;

import java.util.UUID;

@HostService({"confluenceSidManager"})
public class ConfluenceSidManager {
    private final String sid = UUID.randomUUID().toString().substring(0, 19).toUpperCase();

    public String getSid() throws ConfigurationException {
        return sid;
    }
}

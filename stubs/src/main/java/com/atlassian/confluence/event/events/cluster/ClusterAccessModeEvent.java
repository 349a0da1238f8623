// Stand-in for the host type com.atlassian.confluence.event.events.cluster.ClusterAccessModeEvent: published when
// the site's access mode changes.
package com.atlassian.confluence.event.events.cluster;

import com.atlassian.confluence.api.model.accessmode.AccessMode;

public class ClusterAccessModeEvent {
    private final Object source;
    private final AccessMode accessMode;

    public ClusterAccessModeEvent(Object source, AccessMode accessMode) {
        this.source = source;
        this.accessMode = accessMode;
    }

    public Object getSource() { return source; }

    public AccessMode getAccessMode() { return accessMode; }
}

/*
 * Receives cluster access mode events through the event listener and maps each event's mode to
 * READ_ONLY when it equals READ_ONLY, otherwise READ_WRITE. It then passes that result to the
 * subclass hook.
 */
package com.brineren.confluence.compatibility.readonlymode;

import com.atlassian.confluence.api.model.accessmode.AccessMode;
import com.atlassian.confluence.event.events.cluster.ClusterAccessModeEvent;
import com.atlassian.event.api.EventListener;

/**
 * Translates cluster access mode events into an {@link AccessModeWrapper} and hands them to subclasses.
 */
public abstract class AbstractClusterAccessModeEventListener {

    @EventListener
    public void listenEvent(ClusterAccessModeEvent event) {
        // Any access mode other than READ_ONLY becomes READ_WRITE.
        final AccessModeWrapper accessModeWrapper =
                event.getAccessMode().equals(AccessMode.READ_ONLY) ? AccessModeWrapper.READ_ONLY : AccessModeWrapper.READ_WRITE;
        handleClusterAccessModeEvent(accessModeWrapper);
    }

    public abstract void handleClusterAccessModeEvent(AccessModeWrapper accessMode);
}

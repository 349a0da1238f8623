// Stand-in for the host type com.atlassian.sal.api.lifecycle.LifecycleAware: told when the host has started all plug-ins.
package com.atlassian.sal.api.lifecycle;

public interface LifecycleAware {
    void onStart();

}

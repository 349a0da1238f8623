// Stand-in for the host type com.atlassian.confluence.setup.settings.DarkFeatures: the dark features that are on.
package com.atlassian.confluence.setup.settings;

import java.util.Set;

public class DarkFeatures {
    private final Set<String> enabled;

    public DarkFeatures(Set<String> enabled) { this.enabled = Set.copyOf(enabled); }

    public boolean isFeatureEnabled(String featureKey) { return enabled.contains(featureKey); }
}

// Stand-in for the host type com.atlassian.sal.api.features.EnabledDarkFeatures: the dark features switched on.
package com.atlassian.sal.api.features;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class EnabledDarkFeatures {
    private final ImmutableSet<String> featureKeys;

    public EnabledDarkFeatures(Set<String> featureKeys) { this.featureKeys = ImmutableSet.copyOf(featureKeys); }

    public ImmutableSet<String> getFeatureKeys() { return featureKeys; }

    public boolean isFeatureEnabled(String featureKey) { return featureKeys.contains(featureKey); }
}

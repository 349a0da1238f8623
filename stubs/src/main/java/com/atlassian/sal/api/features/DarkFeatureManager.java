// Stand-in for the host type com.atlassian.sal.api.features.DarkFeatureManager: features switched on for the
// whole site (DefaultDarkFeatureManager keeps them in memory).
package com.atlassian.sal.api.features;

import java.util.Optional;

public interface DarkFeatureManager {
    Optional<Boolean> isEnabledForAllUsers(String featureKey);

    default boolean isFeatureEnabledForAllUsers(String featureKey) { return isEnabledForAllUsers(featureKey).orElse(false); }

    EnabledDarkFeatures getFeaturesEnabledForAllUsers();

    void enableFeatureForAllUsers(String featureKey);

    void disableFeatureForAllUsers(String featureKey);
}

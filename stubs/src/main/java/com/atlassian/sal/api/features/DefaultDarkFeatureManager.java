// Stand-in for the host's SAL dark feature service (behind com.atlassian.sal.api.features.DarkFeatureManager):
// the site-wide features, in memory; none is on at start.
package com.atlassian.sal.api.features;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@standin.HostService({"darkFeatureManager", "salDarkFeatureManager"})
public class DefaultDarkFeatureManager implements DarkFeatureManager {

    private final Set<String> enabledForAllUsers = ConcurrentHashMap.newKeySet();

    @Override
    public Optional<Boolean> isEnabledForAllUsers(String featureKey) {
        return Optional.of(enabledForAllUsers.contains(featureKey));
    }

    @Override
    public EnabledDarkFeatures getFeaturesEnabledForAllUsers() {
        return new EnabledDarkFeatures(enabledForAllUsers);
    }

    @Override
    public void enableFeatureForAllUsers(String featureKey) {
        enabledForAllUsers.add(featureKey);
    }

    @Override
    public void disableFeatureForAllUsers(String featureKey) {
        enabledForAllUsers.remove(featureKey);
    }
}

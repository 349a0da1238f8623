// Stand-in for the host type com.atlassian.confluence.setup.settings.DarkFeaturesManager: Confluence's view of the
// dark features; the site-wide ones are those of the SAL dark feature service.
package com.atlassian.confluence.setup.settings;

import com.atlassian.sal.api.features.DarkFeatureManager;
import standin.HostService;

@HostService({"darkFeaturesManager"})
public class DarkFeaturesManager {
    private final DarkFeatureManager darkFeatureManager;

    public DarkFeaturesManager(DarkFeatureManager darkFeatureManager) { this.darkFeatureManager = darkFeatureManager; }

    public DarkFeatures getDarkFeatures() { return new DarkFeatures(darkFeatureManager.getFeaturesEnabledForAllUsers().getFeatureKeys()); }
}

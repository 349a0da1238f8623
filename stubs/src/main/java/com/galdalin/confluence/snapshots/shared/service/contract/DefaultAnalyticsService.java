// Stand-in for the snapshots app's AnalyticsService (the app itself is not here): it has recorded no figures.
package com.galdalin.confluence.snapshots.shared.service.contract;

import java.util.Map;

@standin.HostService({"snapshotsAnalyticsService"})
public class DefaultAnalyticsService implements AnalyticsService {
    @Override
    public Map<String, ?> getAll() { return Map.of(); }
}

// Stand-in for the vendor app type com.galdalin.confluence.snapshots.shared.service.contract.AnalyticsService: the
// usage figures that the snapshots app shares with its companion apps.
package com.galdalin.confluence.snapshots.shared.service.contract;

import java.util.Map;

public interface AnalyticsService {
    Map<String, ?> getAll();
}

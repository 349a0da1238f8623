// Stand-in for the vendor app type com.galdalin.confluence.snapshots.shared.service.contract.CompanionAppService:
// whether the snapshots app is there for its companion apps.
package com.galdalin.confluence.snapshots.shared.service.contract;

public interface CompanionAppService {
    boolean isAppAvailable();
}

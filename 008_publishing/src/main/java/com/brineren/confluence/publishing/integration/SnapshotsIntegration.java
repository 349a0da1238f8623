/*
 * Wraps the companion app service and reports whether the Snapshots app is available, delegating
 * directly on each call without caching.
 */
package com.brineren.confluence.publishing.integration;

import com.galdalin.confluence.snapshots.shared.service.contract.CompanionAppService;

public class SnapshotsIntegration {

  private final CompanionAppService companionAppService;

  public SnapshotsIntegration(final CompanionAppService companionAppService) {
    this.companionAppService = companionAppService;
  }

  public boolean isSnapshotsAppReady() {
    return companionAppService.isAppAvailable();
  }

}

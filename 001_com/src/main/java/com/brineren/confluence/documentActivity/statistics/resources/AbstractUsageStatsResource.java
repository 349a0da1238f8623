/*
 * Base class for usage-statistics resources. It exposes the permission, space, page and
 * workflows-feature services to subclasses as protected final fields. It can either look them up
 * itself or take them from its caller.
 */
package com.brineren.confluence.documentActivity.statistics.resources;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.util.PluginContainerManager;

public class AbstractUsageStatsResource {
  protected final PermissionManager permissionManager;
  protected final SpaceManager spaceManager;
  protected final PageManager pageManager;
  protected final WorkflowsFeatureManager workflowsFeatureManager;

  /**
   * Each service is fetched from PluginContainerManager during construction. So the container must
   * already supply all four components when a subclass is instantiated this way.
   */
  public AbstractUsageStatsResource() {
    this.permissionManager = PluginContainerManager.getComponent(PermissionManager.class);
    this.spaceManager = PluginContainerManager.getComponent(SpaceManager.class);
    this.pageManager = PluginContainerManager.getComponent(PageManager.class);
    this.workflowsFeatureManager = PluginContainerManager.getComponent(WorkflowsFeatureManager.class);
  }

  /**
   * The given services are stored exactly as passed, with no null checks.
   */
  public AbstractUsageStatsResource(PermissionManager permissionManager, SpaceManager spaceManager, PageManager pageManager,
                                    WorkflowsFeatureManager workflowsFeatureManager) {
    this.permissionManager = permissionManager;
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    this.workflowsFeatureManager = workflowsFeatureManager;
  }
}

/*
 * Builds a SpaceUpgrade model from a workflow activity record. It looks the space up by the
 * record's space id and, depending on a dark feature, fills in page totals. A null record or an
 * unknown space id still returns a SpaceUpgrade, just an empty one.
 */
package com.brineren.confluence.documentActivity.upgrade.service.mapper;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.SpaceUpgrade;
import com.brineren.confluence.workflow.accesor.entity.WorkflowActivityRecord;

public class SpaceUpgradeMapper {

    private final SpaceManager spaceManager;

    private final PageManager pageManager;

    private final DarkFeatureManager darkFeatureManager;

    public SpaceUpgradeMapper(SpaceManager spaceManager,
                              PageManager pageManager,
                              DarkFeatureManager darkFeatureManager) {
        this.spaceManager = spaceManager;
        this.pageManager = pageManager;
        this.darkFeatureManager = darkFeatureManager;
    }

    public SpaceUpgrade fromRecordToModel(WorkflowActivityRecord spaceWorkflowActivity) {
        SpaceUpgrade spaceUpgrade = new SpaceUpgrade();

        // A null record skips the lookup, so later reads of the record only happen once a space
        // was found, which means the record was non-null.
        Space space = spaceWorkflowActivity != null
            ? spaceManager.getSpace(spaceWorkflowActivity.getSpaceId())
            : null;

        if (space != null) {
            spaceUpgrade.setSpace(space);

            // Page totals are only computed when the v2 upgrade report is explicitly disabled
            if (!darkFeatureManager.isEnabledForAllUsers("galdalin.workflows.docactivity.upgrade.report.v2")
                .orElse(true)) {
                // An empty Optional from the flag check becomes true, so totals are skipped unless
                // the flag resolves to false. The total adds pages and blog posts, so 120 pages
                // plus 30 posts gives 150.
                long totalPages = pageManager.getPageCount(space.getKey());
                long totalBlogs = pageManager.getBlogPosts(space, true).size();
                spaceUpgrade.setTotalPages(totalPages + totalBlogs);
                // The activity count is taken as stored, so it is compared against the combined
                // page and blog total.
                spaceUpgrade.setTotalPagesWithActivity(spaceWorkflowActivity.getNumPages());
            }
        }
        return spaceUpgrade;
    }
}

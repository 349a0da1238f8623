/*
 * Builds upgrade statistics from a list of per-space workflow activity records: sums, counts, the
 * maximum and the median of pages per space. It also adds up per-space counters kept in Bandana
 * and counts finished space upgrade tasks. Records become SpaceUpgrade models through a mapper
 * built in the constructor, and upgrade tasks are attached from the space upgrade accessor. Global
 * counters are read from Bandana's space-less context and default to 0 when absent. Each method
 * stands alone and takes the record list it needs.
 */
package com.brineren.confluence.workflow.analytics;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.documentActivity.upgrade.accessor.SpaceUpgradeAccessor;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.SpaceUpgrade;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.Status;
import com.brineren.confluence.documentActivity.upgrade.service.mapper.SpaceUpgradeMapper;
import com.brineren.confluence.documentActivity.upgrade.service.mapper.UpgradeTaskMapper;
import com.brineren.confluence.workflow.accesor.entity.WorkflowActivityRecord;
import com.brineren.confluence.workflow.analytics.catalog.BandanaKeysCatalog;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class UpgradeStatsGatherer {
    private final SpaceUpgradeAccessor spaceUpgradeAccessor;
    private final SpaceUpgradeMapper spaceUpgradeMapper;
    private final UpgradeTaskMapper upgradeTaskMapper;
    private final SpaceManager spaceManager;
    private final BandanaManager bandanaManager;

    /**
     * PageManager, LongRunningTaskManager and DarkFeatureManager are not kept as fields; they are
     * only handed to the two mappers created here.
     */
    public UpgradeStatsGatherer(@ComponentImport SpaceManager spaceManager,
                                @ComponentImport PageManager pageManager,
                                @ComponentImport LongRunningTaskManager longRunningTaskManager,
                                SpaceUpgradeAccessor spaceUpgradeAccessor,
                                @ComponentImport BandanaManager bandanaManager,
                                @ComponentImport DarkFeatureManager darkFeatureManager
    ){
        this.spaceManager = spaceManager;
        this.spaceUpgradeAccessor = spaceUpgradeAccessor;
        this.bandanaManager = bandanaManager;

        spaceUpgradeMapper = new SpaceUpgradeMapper(spaceManager, pageManager, darkFeatureManager);
        upgradeTaskMapper = new UpgradeTaskMapper(longRunningTaskManager);
    }

    public long getTotalDocActivityEntriesAsStatField(List<WorkflowActivityRecord> spaceWorkflowActivities) {
        List<SpaceUpgrade> spaceUpgrades = spaceWorkflowActivities.stream()
                .map(spaceUpgradeMapper::fromRecordToModel)
                .collect(Collectors.toList());

        // A one-element array lets the forEach lambda add to the total, since a captured local
        // must be effectively final.
        long[] totalDocActivityEntries = {0L};

        spaceUpgrades.forEach(elem -> {
            // Each space's counter is read from that space's own Bandana context, not the global
            // one. The stored value must be a Long for the cast to work.
            Long spaceTotalDocActivityEntries = (Long) bandanaManager
                    .getValue(new ConfluenceBandanaContext(elem.getSpace()),
                            BandanaKeysCatalog.DOC_ACTIVITY_ENTRIES_COUNTER_KEY);

            // Spaces with no stored counter add nothing. For example, counters 10, none and 5 give
            // 15.
            if (spaceTotalDocActivityEntries != null) {
                totalDocActivityEntries[0] += spaceTotalDocActivityEntries;
            }
        });

        return totalDocActivityEntries[0];
    }

    public long getLatestSpaceUpgraded() {
        Long latestSpaceUpgraded = (Long) bandanaManager
                .getValue(new ConfluenceBandanaContext(), BandanaKeysCatalog.LATEST_SPACE_UPGRADED_KEY);

        // An absent key reads as 0.
        return latestSpaceUpgraded == null ? 0L : latestSpaceUpgraded;
    }

    public long getTotalSpacesUpgraded() {
        Long totalSpacesUpgraded = (Long) bandanaManager
                .getValue(new ConfluenceBandanaContext(), BandanaKeysCatalog.SPACES_UPGRADED_COUNTER_KEY);

        return totalSpacesUpgraded == null ? 0L : totalSpacesUpgraded;
    }

    public long getTotalSpacesAsStatField() {
        // Counts every space known to Confluence, whether or not it appears in any activity
        // record.
        return spaceManager.getAllSpaces().size();
    }

    public long getTotalPagesWithHistoryAsStatField(List<WorkflowActivityRecord> spaceWorkflowActivities) {
        // An empty list sums to 0. Pages 3, 0 and 8 give 11.
        return spaceWorkflowActivities.stream().mapToLong(WorkflowActivityRecord::getNumPages).sum();
    }

    public long getTotalSpacesWithHistoryAsStatField(List<WorkflowActivityRecord> spaceWorkflowActivities) {
        // Returns the number of records. The mapping to space ids does not change the count, so a
        // space listed twice counts twice.
        return spaceWorkflowActivities.stream().mapToLong(WorkflowActivityRecord::getSpaceId).count();
    }

    public long getHighestNumberPagesWithHistoryPerSpaceAsStatField(List<WorkflowActivityRecord> spaceWorkflowActivities) {
        // An empty list yields 0.
        return spaceWorkflowActivities.stream()
                .mapToLong(WorkflowActivityRecord::getNumPages)
                .max()
                .orElse(0L);
    }

    public double getMedianPagesWithHistoryPerSpaceAsStatField(List<WorkflowActivityRecord> spaceWorkflowActivities) {
        List<Long> pagesWithWorkflowPerSpace = spaceWorkflowActivities.stream()
                .map(WorkflowActivityRecord::getNumPages)
                .collect(Collectors.toList());

        // For size 5 it skips (6/2)-1 = 2 and takes 1 + 6%2 = 1, the third value. For [7,1,4,2],
        // sorted to [1,2,4,7], it skips 5/2-1 = 1 and takes 1 + 5%2 = 2 values, averaging 2 and 4
        // to 3.0. An empty list skips 0, finds nothing and returns 0.
        return pagesWithWorkflowPerSpace
                .stream()
                .sorted()
                .skip(Math.max(0, (pagesWithWorkflowPerSpace.size() +1) / 2 - 1)) // skip to middle(s)
                .limit(1 + ((1 + pagesWithWorkflowPerSpace.size()) % 2)) // if odd take 1, if even take 2
                .mapToLong(Long::intValue)
                .average()
                .orElse(0);
    }

    public long getSpaceUpgradesCheckedAsStatField(List<WorkflowActivityRecord> spaceWorkflowActivities) {
        List<SpaceUpgrade> spaceUpgrades = spaceWorkflowActivities.stream()
                .map(spaceUpgradeMapper::fromRecordToModel)
                .collect(Collectors.toList());

        // Each model's task is mapped from the accessor's upgrade record for its space.
        spaceUpgrades.forEach(elem -> elem.setUpgradeTask(upgradeTaskMapper
                .fromRecordToModel(spaceUpgradeAccessor.getSpaceUpgradeRecord(elem.getSpace()), elem.getSpace())));

        // Counts only tasks that ended, either with SUCCESS or with FAIL; tasks in any other
        // status are left out.
        return spaceUpgrades.stream()
                .map(SpaceUpgrade::getUpgradeTask)
                .filter(elem -> elem.getStatus().equals(Status.SUCCESS) || elem.getStatus().equals(Status.FAIL))
                .count();
    }
}

/*
 * Builds upgrade reports from workflow activity records, and reads or writes each space's upgrade
 * task through an accessor and a mapper. getUpgradeData maps every activity record to a space
 * model, attaches that space's stored task and flags whether it still needs upgrading. It then
 * adds either full statistics or paging metadata, depending on a dark feature. Page-level checks
 * combine the space's upgrade status, which may be created and saved on first lookup, with a text
 * property on the page that marks it as pending.
 */
package com.brineren.confluence.documentActivity.upgrade.service;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.dataextractor.ComalaPropertiesSetManager;
import com.brineren.confluence.documentActivity.upgrade.accessor.SpaceUpgradeAccessor;
import com.brineren.confluence.documentActivity.upgrade.accessor.entity.UpgradeTaskRecord;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.SpaceUpgrade;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.Status;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.Upgrade;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.UpgradeMetadata;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.UpgradeTask;
import com.brineren.confluence.documentActivity.upgrade.service.mapper.SpaceUpgradeMapper;
import com.brineren.confluence.documentActivity.upgrade.service.mapper.UpgradeTaskMapper;
import com.brineren.confluence.documentActivity.upgrade.utils.SupportPackageFile;
import com.brineren.confluence.workflow.accesor.WorkflowsActivityRecordAccessor;
import com.brineren.confluence.workflow.accesor.entity.WorkflowActivityRecord;
import com.brineren.confluence.workflow.analytics.UpgradeStatsGatherer;
import com.brineren.confluence.workflow.supportconsole.infrastructure.CompressionUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DocumentActivityUpgradeServiceImpl implements DocumentActivityUpgradeService {
    private static final Logger log = LoggerFactory.getLogger(DocumentActivityUpgradeServiceImpl.class);

    /**
     * Page property key. Its value is stored as the text "true" and parsed back with
     * Boolean.parseBoolean.
     */
    private static final String PAGE_UPGRADE_PENDING = "com.brineren.workflows.page.upgrade.pending";

    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss");

    private final WorkflowsActivityRecordAccessor workflowsActivityAccessor;
    private final SpaceUpgradeAccessor spaceUpgradeAccessor;
    private final SpaceUpgradeMapper spaceUpgradeMapper;
    private final UpgradeTaskMapper upgradeTaskMapper;
    private final SpaceManager spaceManager;
    private final UpgradeStatsGatherer upgradeStatsGatherer;
    private final AccessModeService accessModeService;
    private final DarkFeatureManager darkFeatureManager;
    private final ComalaPropertiesSetManager comalaPropertiesSetManager;

    public DocumentActivityUpgradeServiceImpl(WorkflowsActivityRecordAccessor workflowsActivityAccessor,
            SpaceUpgradeAccessor spaceUpgradeAccessor,
            @ComponentImport SpaceManager spaceManager,
            @ComponentImport PageManager pageManager,
            @ComponentImport LongRunningTaskManager longRunningTaskManager,
            UpgradeStatsGatherer upgradeStatsGatherer,
            @ComponentImport AccessModeService accessModeService,
            @ComponentImport DarkFeatureManager darkFeatureManager,
            ComalaPropertiesSetManager comalaPropertiesSetManager
    ) {
        this.workflowsActivityAccessor = workflowsActivityAccessor;
        this.spaceUpgradeAccessor = spaceUpgradeAccessor;
        this.spaceManager = spaceManager;
        this.upgradeStatsGatherer = upgradeStatsGatherer;
        this.accessModeService = accessModeService;
        this.darkFeatureManager = darkFeatureManager;
        this.comalaPropertiesSetManager = comalaPropertiesSetManager;
        // The mappers are built here rather than injected. The page manager and the long-running
        // task manager are used only by them.
        this.spaceUpgradeMapper = new SpaceUpgradeMapper(spaceManager, pageManager, darkFeatureManager);
        this.upgradeTaskMapper = new UpgradeTaskMapper(longRunningTaskManager);
    }

    @Override
    public Upgrade getUpgradeData(int start, int limit) {
        List<SpaceUpgrade> spaceUpgrades = null;
        UpgradeMetadata upgradeMetadata = new UpgradeMetadata();
        // With the batches feature on, only one page of activity records is loaded and only paging
        // metadata is returned. Otherwise all records are loaded and full statistics are computed.
        final boolean showUpgradeReportBatches = darkFeatureManager.isEnabledForAllUsers("galdalin.workflows.docactivity.upgrade.batches").orElse(false);
        List<WorkflowActivityRecord> spaceWorkflowActivities;
        if (showUpgradeReportBatches) {
            spaceWorkflowActivities = workflowsActivityAccessor.findWorkflowActivity(start, limit);
        } else {
            spaceWorkflowActivities = workflowsActivityAccessor.findAllWorkflowActivity();
        }
        // If the accessor returns null, spaceUpgrades stays null and the metadata keeps its
        // defaults, apart from the fields set after this block.
        if (spaceWorkflowActivities != null) {
            spaceUpgrades = spaceWorkflowActivities
                    .stream().parallel()
                    .map(spaceUpgradeMapper::fromRecordToModel)
                    .collect(Collectors.toList());
            // Each parallel task mutates only its own element. getSpaceUpgrade reads the stored
            // task for each space, and needsUpgrade must run after the task is set. Both must
            // finish before loadUpgradeMetadata counts spaces that need upgrading.
            spaceUpgrades
                    .stream().parallel().forEach(elem -> {
                        elem.setUpgradeTask(getSpaceUpgrade(elem.getSpace()));
                        elem.setNeedsUpgrade(needsUpgrade(elem.getUpgradeTask()));
                    });
            long totalPagesWithHistory = 0;
            long totalSpacesWithHistory = 0;
            long highestNumberPagesWithHistoryPerSpace = 0;
            for (WorkflowActivityRecord workflowActivityRecord : spaceWorkflowActivities) {
                // Records with a null page count are excluded from both the total and the maximum.
                // A space counts as having history whenever its space id is present, even when its
                // page count is null.
                if (workflowActivityRecord.getNumPages() != null) {
                    totalPagesWithHistory += workflowActivityRecord.getNumPages();
                    if (workflowActivityRecord.getNumPages() > highestNumberPagesWithHistoryPerSpace) {
                        highestNumberPagesWithHistoryPerSpace = workflowActivityRecord.getNumPages();
                    }
                }
                if (workflowActivityRecord.getSpaceId() != null) {
                    totalSpacesWithHistory++;
                }
            }
            if (!showUpgradeReportBatches) {
                upgradeMetadata = loadUpgradeMetadata(totalPagesWithHistory, totalSpacesWithHistory, highestNumberPagesWithHistoryPerSpace, spaceWorkflowActivities, spaceUpgrades);
            }
        }
        if (!showUpgradeReportBatches) {
            upgradeMetadata.setTotalSpaces((long) spaceManager.getAllSpaces().size());
        } else {
            // Window arithmetic example: start 0 and limit 50 give a next start of 51 and a next
            // limit of 101. hasMore is true only when more than 50 records came back.
            final int newStart = limit + 1;
            upgradeMetadata.setStart(newStart);
            upgradeMetadata.setLimit(newStart + (limit - start));
            upgradeMetadata.setHasMore(Objects.nonNull(spaceWorkflowActivities) && spaceWorkflowActivities.size() > (limit - start));
        }

        // Read-only mode is checked once per call and returned alongside the report.
        final boolean readOnlyMode = accessModeService.isReadOnlyAccessModeEnabled();
        return new Upgrade(spaceUpgrades, upgradeMetadata, readOnlyMode);
    }

    private UpgradeMetadata loadUpgradeMetadata(long totalPagesWithHistory, long totalSpacesWithHistory, long highestNumberPagesWithHistoryPerSpace, List<WorkflowActivityRecord> spaceWorkflowActivities, List<SpaceUpgrade> spaceUpgrades) {
        UpgradeMetadata upgradeMetadata = new UpgradeMetadata();
        // The v2 flag defaults to true when unknown. In that case the page total, the highest
        // per-space count and the median are left unset.
        final boolean showUpgradeReportV2 = darkFeatureManager.isEnabledForAllUsers("galdalin.workflows.docactivity.upgrade.report.v2").orElse(true);
        if (!showUpgradeReportV2) {
            upgradeMetadata.setTotalPagesWithHistory(totalPagesWithHistory);
        }
        upgradeMetadata.setTotalSpacesWithHistory(totalSpacesWithHistory);
        if (!showUpgradeReportV2) {
            upgradeMetadata.setHighestNumPagesWithWorkflowPerSpace(highestNumberPagesWithHistoryPerSpace);
        }
        if (!showUpgradeReportV2) {
            List<Long> pagesWithWorkflowPerSpace = spaceWorkflowActivities.stream()
                    .map(WorkflowActivityRecord::getNumPages)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            // Median of the non-null page counts. For 5 values it skips 2 and takes 1, which is
            // the third. For 4 values it skips 1 and averages the next 2. For none, the skip is
            // clamped to 0, the stream is empty, and the result is 0.0.
            double medianPagesWithWorkflowPerSpace = pagesWithWorkflowPerSpace.stream().sorted()
                    .skip(Math.max(0, (pagesWithWorkflowPerSpace.size() + 1) / 2 - 1)) // skip elements before the median
                    .limit(1 + (1 + pagesWithWorkflowPerSpace.size()) % 2) // only one element for odd sized streams, two otherwise
                    .mapToLong(Long::intValue)
                    .average().orElse(0.0D);
            upgradeMetadata.setMedianPagesWithWorkflowPerSpace(medianPagesWithWorkflowPerSpace);
        }

        upgradeMetadata.setTotalSpacesChecked(upgradeStatsGatherer.getSpaceUpgradesCheckedAsStatField(spaceWorkflowActivities));
        upgradeMetadata.setTotalDocActivityEntries(upgradeStatsGatherer.getTotalDocActivityEntriesAsStatField(spaceWorkflowActivities));
        upgradeMetadata.setTotalSpacesUpgraded(upgradeStatsGatherer.getTotalSpacesUpgraded());
        upgradeMetadata.setLatestSpaceUpgraded(upgradeStatsGatherer.getLatestSpaceUpgraded());
        // This relies on needsUpgrade having been set on every element by the caller before this
        // method runs.
        upgradeMetadata.setTotalSpacesNeedUpgrade(spaceUpgrades.stream().filter(SpaceUpgrade::isNeedsUpgrade).count());
        return upgradeMetadata;
    }


    @Override
    public UpgradeTask getSpaceUpgrade(Space space) {
        UpgradeTaskRecord upgradeTaskRecord = spaceUpgradeAccessor.getSpaceUpgradeRecord(space);
        // The stored record is passed through the mapper as-is. Unlike getSpaceUpgradeStatus,
        // nothing is saved here when no record exists.
        return upgradeTaskMapper.fromRecordToModel(upgradeTaskRecord, space);
    }

    @Override
    public void saveSpaceUpgrade(Space space, UpgradeTask upgradeTask) {
        UpgradeTaskRecord upgradeTaskRecord = upgradeTaskMapper.fromModelToRecord(upgradeTask);
        spaceUpgradeAccessor.saveSpaceUpgradeRecord(space, upgradeTaskRecord);
    }

    @Override
    public Path getSupportFile(Space space) throws IOException {
        // The zip is named after the space key and a timestamp with one-second resolution. It is
        // created under the space's upgrade base path and filled with the contents of the space's
        // data base path.
        Path zipPath = SupportPackageFile.generateFile(SupportPackageFile.getSpaceUpgradeBasePath(space.getKey()), "COMALA_UPGRADE_" + space.getKey() + "_" + FORMATTER.format(LocalDateTime.now()) + ".zip");
        CompressionUtils.compressToZip(SupportPackageFile.getDataBasePath(space.getKey(), null), zipPath);
        return zipPath;
    }

    private UpgradeTask getSpaceUpgradeStatus(Space space) {
        UpgradeTaskRecord upgradeTaskRecord = spaceUpgradeAccessor.getSpaceUpgradeRecord(space);
        UpgradeTask upgradeTask = upgradeTaskMapper.fromRecordToModel(upgradeTaskRecord, space);
        log.debug("Current space upgrade status {} for space {}", upgradeTaskRecord, space.getKey());

        // On the first lookup for a space with no stored record, a task is built and persisted, so
        // later calls skip this branch. Spaces without any workflow activity are saved as
        // UPGRADE_SUCCESS. Other spaces keep whatever status the mapper produced.
        if (upgradeTaskRecord == null) {
            if (!workflowsActivityAccessor.hasWorkflowActivity(space.getId())) {
                log.debug("Space {} has not any workflow activity...setting success as status value.", space.getKey());
                upgradeTask.setStatus(Status.UPGRADE_SUCCESS);
            }
            log.debug("Saving upgrade status {} for space {}", upgradeTask, space.getKey());
            saveSpaceUpgrade(space, upgradeTask);
        }

        return upgradeTask;
    }

    @Override
    public boolean isSpaceStatusUpgradeSuccess(AbstractPage page) {
        final AbstractPage latestVersion = page.getLatestVersion();
        // The listener-disabled flag defaults to true when unknown. The status lookup therefore
        // runs only when the flag is known and false. Otherwise, or when there is no latest
        // version, the result is false. The lookup may save a new status record for the space.
        if (latestVersion != null && !darkFeatureManager
                .isEnabledForAllUsers("brineren.workflows.newactivity.listener.disabled")
                .orElse(true)) {
            final UpgradeTask upgradeTask = getSpaceUpgradeStatus(latestVersion.getSpace());
            return Status.UPGRADE_SUCCESS.equals(upgradeTask.getStatus());
        } else {
            return false;
        }
    }

    @Override
    public void markPageAsUpgradePending(AbstractPage page) {
        comalaPropertiesSetManager.setTextProperty(page, PAGE_UPGRADE_PENDING, "true");
    }

    @Override
    public boolean isPageUpgradePending(AbstractPage page) {
        String result = comalaPropertiesSetManager.getTextProperty(page, PAGE_UPGRADE_PENDING);
        // A missing property means not pending. Any text other than "true", in any letter case, is
        // also read as not pending.
        if (result != null) {
            return Boolean.parseBoolean(result);
        }
        return false;
    }

    @Override
    public void removePageUpgradePendingFlag(AbstractPage page) {
        comalaPropertiesSetManager.removeProperty(page, PAGE_UPGRADE_PENDING);
    }

    @Override
    public boolean hasAlreadyBeenUpgraded(AbstractPage page) {
        // The space check runs first and can persist a new space status. The page property is read
        // only if that check succeeds.
        return isSpaceStatusUpgradeSuccess(page) && !isPageUpgradePending(page);
    }

    /**
     * Traced case by case, the result depends only on the status. A task with UPGRADE_SUCCESS is
     * false whether or not startedAt is set. Any other status is true.
     */
    private boolean needsUpgrade(UpgradeTask upgradeTask) {
        if (upgradeTask.getStartedAt() == null && Status.UPGRADE_SUCCESS.equals(upgradeTask.getStatus())) {
            return false;
        }
        return upgradeTask.getStartedAt() == null || !Status.UPGRADE_SUCCESS.equals(upgradeTask.getStatus());
    }

}

/*
 * Declares how per-page state histories become a Migration record, with one variant tied to a live
 * cloud migration and one needing only the content.
 */
package com.brineren.confluence.cloud.migration.usecases.contracts;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.brineren.confluence.cloud.migration.entity.domain.migration.Migration;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.states.model.PageState;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface GenerateCloudMappings {

    /**
     * Also takes the gateway, migration id and start details; each page's LinkedHashMap keeps its
     * states in insertion order.
     */
    Migration generateMigrationData(AppCloudMigrationGateway appMigrationService,
            Map<AbstractPage, LinkedHashMap<PageState, List<Activity>>> content, String migrationId,
            MigrationDetailsV1 migrationStart);

    /**
     * Needs no gateway, id or start details.
     */
    Migration generateMigrationDebugData(Map<AbstractPage, LinkedHashMap<PageState, List<Activity>>> content);
}

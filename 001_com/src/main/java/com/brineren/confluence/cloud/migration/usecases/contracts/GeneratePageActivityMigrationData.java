package com.brineren.confluence.cloud.migration.usecases.contracts;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.states.model.PageState;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** This Class generates the data needed to migrate the pages and blogs for states and history */
public interface GeneratePageActivityMigrationData {
    /**
     * Generates the activities for the pages of a batch of spaces given their space keys
     *
     * @return map of PageId (Page) - PageState(state) - Activities
     */
    Map<AbstractPage, LinkedHashMap<PageState, List<Activity>>> getActivities(List<String> spaceKeys) throws Exception;
}

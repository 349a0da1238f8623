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
     * Generates the activities for a batch of pages given their content Ids
     *
     * @return map of PageId (Page) - PageState(state) - Activities
     */
    Map<AbstractPage, LinkedHashMap<PageState, List<Activity>>> getActivities(List<String> contentIds) throws Exception;
}

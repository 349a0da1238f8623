package com.brineren.confluence.cloud.migration.usecases.contracts;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.states.model.PageState;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Interface to generate current activities for a page or blog
 */
public interface GeneratePageActivity {
    /**
     * Returns a LinkedHashMap, so callers can rely on the insertion order of states when
     * iterating.
     */
    LinkedHashMap<PageState, List<Activity>> generateCurrentStateActivities(AbstractPage page) throws Exception;
}

package com.brineren.confluence.cloud.migration.usecases.contracts;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.documentActivity.domain.entities.Activity;

import java.util.List;

/**
 * Interface to validate a list of Activity for a page or blog
 */
public interface ValidatePageActivity {

    /**
     * Validates the data passed to state exists in the data source,
     * So we can verify if the migrated and exported data is valid
     *
     * @param content   -> Page, blog to check state
     * @param activites -> Activities to check
     */
    boolean validateActivity(AbstractPage content, List<Activity> activites, boolean onlyCurrentActivity);
}

/*
 * Two ways to build activity entries for a page: one returns a flat list, the other groups the
 * activities by page state in an ordered map.
 */
package com.brineren.confluence.documentActivity.usecases.contracts;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.states.model.PageState;

import java.util.LinkedHashMap;
import java.util.List;

public interface GenerateDocumentActivity {
    public List<Activity> generate(AbstractPage page) throws Exception;
    public LinkedHashMap<PageState, List<Activity>> generate(AbstractPage page, PageState state) throws Exception;
}

/*
 * Builds activity entries for a page state from its tasks. Callers pass the state along with the
 * task list they have already loaded.
 */
package com.brineren.confluence.documentActivity.usecases.contracts;

import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.PageTask;

import java.util.List;

public interface GenerateDocumentActivityTasks {
    List<Activity> generate(PageState state, List<PageTask> tasks) throws Exception;
}

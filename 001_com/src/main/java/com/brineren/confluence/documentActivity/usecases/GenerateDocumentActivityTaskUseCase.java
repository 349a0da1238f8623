/*
 * Turns a page state and its tasks into one flat list of Activity entries. The constructor builds
 * a TasksMapper backed by its own ActorUtils over the two user accessors, and generate passes the
 * same state with each task to that mapper, joining the results in input order.
 */
package com.brineren.confluence.documentActivity.usecases;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.mapper.task.TasksMapper;
import com.brineren.confluence.documentActivity.usecases.contracts.GenerateDocumentActivityTasks;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.workflow.user.WorkflowUserAccessor;

import java.util.ArrayList;
import java.util.List;

public class GenerateDocumentActivityTaskUseCase implements GenerateDocumentActivityTasks {

  private final TasksMapper tasksMapper;

  public GenerateDocumentActivityTaskUseCase(
      UserAccessor userAccessor,
      PageManager pageManager,
      WorkflowUserAccessor workflowUserAccessor) {
    this.tasksMapper =
        new TasksMapper(pageManager, new ActorUtils(userAccessor, workflowUserAccessor));
  }

  @Override
  public List<Activity> generate(PageState state, List<PageTask> tasks) throws Exception {
    List<Activity> activities = new ArrayList<>();
    // A null state, a null task list or an empty list yields an empty mutable list; null tasks
    // inside a non-empty list are not filtered.
    if (state == null || tasks == null || tasks.isEmpty()) {
      return activities;
    }

    // With tasks T1 then T2, T1's activities come first; a mapper exception propagates and drops
    // whatever was already collected.
    for (PageTask task : tasks) {
      activities.addAll(tasksMapper.buildTaskActivities(state, task));
    }

    return activities;
  }
}

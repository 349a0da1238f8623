/*
 * Turns a page's current state, compared with its previous one, into state-transition Activity
 * entries. The constructor builds a StatesMapper backed by its own ActorUtils over the two user
 * accessors, and generate makes a single mapper call per request.
 */
package com.brineren.confluence.documentActivity.usecases;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.mapper.state.StatesMapper;
import com.brineren.confluence.documentActivity.usecases.contracts.GenerateDocumentActivityStates;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.user.WorkflowUserAccessor;

import java.util.ArrayList;
import java.util.List;

public class GenerateDocumentActivityStateUseCase implements GenerateDocumentActivityStates {

  private final StatesMapper statesMapper;

  public GenerateDocumentActivityStateUseCase(
      UserAccessor userAccessor,
      PageManager pageManager,
      WorkflowUserAccessor workflowUserAccessor) {
    this.statesMapper =
        new StatesMapper(pageManager, new ActorUtils(userAccessor, workflowUserAccessor));
  }

  @Override
  public List<Activity> generate(PageState state, PageState previousState) throws Exception {
    List<Activity> activities = new ArrayList<>();
    // A null current state yields an empty mutable list, while a null previousState is not checked
    // here and is passed to the mapper unchanged.
    if (state != null) {
      // Unlike the list-based use cases, there is no loop, because exactly one state pair is
      // mapped per call.
      activities.addAll(statesMapper.buildStateTransitionActivities(state, previousState));
    }

    return activities;
  }
}

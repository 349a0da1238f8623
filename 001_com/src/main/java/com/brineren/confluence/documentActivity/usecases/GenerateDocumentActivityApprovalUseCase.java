/*
 * Turns a page state and its approval checks into one flat list of Activity entries. The
 * constructor builds an ApprovalsMapper backed by its own ActorUtils over the two user accessors,
 * and generate hands each check to that mapper in turn, joining the results in input order.
 */
package com.brineren.confluence.documentActivity.usecases;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.mapper.approval.ApprovalsMapper;
import com.brineren.confluence.documentActivity.usecases.contracts.GenerateDocumentActivityApprovals;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.user.WorkflowUserAccessor;

import java.util.ArrayList;
import java.util.List;

public class GenerateDocumentActivityApprovalUseCase implements GenerateDocumentActivityApprovals {

  private final ApprovalsMapper approvalsMapper;

  public GenerateDocumentActivityApprovalUseCase(
      UserAccessor userAccessor,
      PageManager pageManager,
      WorkflowUserAccessor workflowUserAccessor) {
    // The mapper is built once and reused by every generate call on this instance.
    this.approvalsMapper =
        new ApprovalsMapper(pageManager, new ActorUtils(userAccessor, workflowUserAccessor));
  }

  @Override
  public List<Activity> generate(PageState state, List<ApprovalCheck> approvalChecks)
      throws Exception {
    List<Activity> activities = new ArrayList<>();
    // A null state, a null list or an empty list yields an empty mutable list instead of an
    // exception; null elements inside a non-empty list are not filtered and reach the mapper.
    if (state == null || approvalChecks == null || approvalChecks.isEmpty()) {
      return activities;
    }

    // Results keep check order, so for checks A then B, A's activities come first; an exception
    // from the mapper propagates, and activities already gathered are lost.
    for (ApprovalCheck approvalCheck : approvalChecks) {
      activities.addAll(approvalsMapper.buildApprovalActivities(state, approvalCheck));
    }

    return activities;
  }
}

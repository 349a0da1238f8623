/*
 * Turns a page and its read-acknowledgement records into one flat list of Activity entries. The
 * constructor builds a ReadAcksMapper backed by its own ActorUtils over the two user accessors,
 * and generate passes the same page with each record to that mapper, joining the results in input
 * order.
 */
package com.brineren.confluence.documentActivity.usecases;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.mapper.readack.ReadAcksMapper;
import com.brineren.confluence.documentActivity.usecases.contracts.GenerateDocumentActivityReadAcks;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.readack.activity.ReadAckActivityModel;
import com.brineren.confluence.workflow.user.WorkflowUserAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GenerateDocumentActivityReadAcksUseCase implements GenerateDocumentActivityReadAcks {

  private final ReadAcksMapper readAcksMapper;

  public GenerateDocumentActivityReadAcksUseCase(
      UserAccessor userAccessor,
      PageManager pageManager,
      WorkflowUserAccessor workflowUserAccessor) {
    this.readAcksMapper =
        new ReadAcksMapper(pageManager, new ActorUtils(userAccessor, workflowUserAccessor));
  }

  @Override
  public List<Activity> generate(AbstractPage content, List<ReadAckActivityModel> readAcks)
      throws Exception {
    List<Activity> activities = new ArrayList<>();
    // Only the record list is checked here, and content is passed on as given, even when null.
    if (readAcks == null || readAcks.isEmpty()) {
      // This empty result is immutable, unlike the ArrayList returned on the non-empty path, so
      // callers that add to the returned list fail only when there were no records.
      return Collections.emptyList();
    }

    // With records R1 then R2, R1's activities precede R2's; any mapper exception propagates and
    // discards the partial list.
    for (ReadAckActivityModel readAck : readAcks) {
      activities.addAll(readAcksMapper.buildReadAckActivities(content, readAck));
    }

    return activities;
  }
}

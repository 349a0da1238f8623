/*
 * Builds activity entries for a page state from its approval checks. Callers pass the state and
 * the checks they have already loaded.
 */
package com.brineren.confluence.documentActivity.usecases.contracts;

import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.model.ApprovalCheck;

import java.util.List;

public interface GenerateDocumentActivityApprovals {
    List<Activity> generate(PageState state, List<ApprovalCheck> approvalChecks) throws Exception;
}

/*
 * Declares lookups over approval activity for one content id and approval name: raw assignee
 * records for a chosen subtype, and the latest fully approved or fully rejected activity.
 */
package com.brineren.confluence.documentActivity.service;

import com.brineren.confluence.documentActivity.ao.entity.BaseActivityRecord;
import com.brineren.confluence.documentActivity.domain.entities.Activity;

import java.util.List;

public interface ApprovalActivityService {

    List<BaseActivityRecord> getApprovalAssignees(long contentId, String approvalName, String actionSubType);

    Activity getLatestFullyApproved(long contentId, String approvalName);

    Activity getLatestFullyRejected(long contentId, String approvalName);
}

/*
 * Declares lookups of one content's activity records, filtered by a workflow state id or by a
 * state name.
 */
package com.brineren.confluence.documentActivity.service;

import com.brineren.confluence.documentActivity.ao.entity.BaseActivityRecord;

import java.util.List;

public interface StateActivityService {
    List<BaseActivityRecord> getByState(long contentId, Long stateId);

    List<BaseActivityRecord> getStatesByName(long contentId, String stateName);
}

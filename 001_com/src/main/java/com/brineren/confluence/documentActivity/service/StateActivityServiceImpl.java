/*
 * Looks up one content's activity records by workflow state id or by state name, returning them in
 * reverse of the accessor's search order.
 */
package com.brineren.confluence.documentActivity.service;

import com.brineren.confluence.documentActivity.ao.ActivitySearchCriteria;
import com.brineren.confluence.documentActivity.ao.accesor.ActivityRecordAccessor;
import com.brineren.confluence.documentActivity.ao.entity.BaseActivityRecord;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class StateActivityServiceImpl implements StateActivityService {
    private static final Logger log = LoggerFactory.getLogger(StateActivityServiceImpl.class);

    private final ActivityRecordAccessor activityRecordAccessor;

    public StateActivityServiceImpl(ActivityRecordAccessor activityRecordAccessor) {
        this.activityRecordAccessor = activityRecordAccessor;
    }

    @Override
    public List<BaseActivityRecord> getByState(long contentId, Long stateId) {
        // The state filter and the content id go into one search criteria, so only records
        // matching both are returned.
        ActivitySearchCriteria criteria = ActivitySearchCriteria.builder().stateId(stateId).contentId(contentId).build();
        List<BaseActivityRecord> baseActivityRecords = activityRecordAccessor.search(criteria);
        // The reversal is done in place on the list the accessor returned, so that list must be
        // mutable. The same list is then handed back to the caller.
        Collections.reverse(baseActivityRecords);
        return baseActivityRecords;
    }

    @Override
    public List<BaseActivityRecord> getStatesByName(long contentId, String stateName) {
        // Works like getByState, except that it matches on the state name instead of its id.
        ActivitySearchCriteria criteria = ActivitySearchCriteria.builder().stateName(stateName).contentId(contentId).build();
        List<BaseActivityRecord> baseActivityRecords = activityRecordAccessor.search(criteria);
        Collections.reverse(baseActivityRecords);
        return baseActivityRecords;
    }

}

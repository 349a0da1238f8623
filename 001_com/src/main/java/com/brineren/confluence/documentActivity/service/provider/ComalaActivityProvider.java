/*
 * Supplies activity records held by the plugin's own record accessor, covering every action type
 * except page and comment. get first checks shouldApply, then searches the accessor with the whole
 * query and maps each record to an Activity through ActivityRecordMapper. Records that cannot be
 * mapped are logged and left out.
 */
package com.brineren.confluence.documentActivity.service.provider;

import com.brineren.confluence.documentActivity.ao.accesor.ActivityRecordAccessor;
import com.brineren.confluence.documentActivity.ao.entity.BaseActivityRecord;
import com.brineren.confluence.documentActivity.ao.mapper.ActivityRecordMapper;
import com.brineren.confluence.documentActivity.domain.entities.ActionType;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQuery;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQueryFilter;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.workflow.WorkflowUserException;
import com.brineren.workflow.model.document.activity.DocumentActivityActionTypesFilter;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides all the Activity registered from the brineren data base along the lifetime of the instance.
 * 
 */
public class ComalaActivityProvider extends AbstractActivityProvider {

    private static final Logger log = LoggerFactory.getLogger(ComalaActivityProvider.class);

    private final ActivityRecordAccessor activityRecordAccessor;
    private final ActivityRecordMapper activityRecordMapper;

    /**
     * Type values of every ActionType.Type except PAGE and COMMENT, computed once in the
     * constructor and used to test overlap with the requested types.
     */
    private final Collection<String> compatibleTypes;

    public ComalaActivityProvider(ActivityRecordAccessor activityRecordAccessor, ActorUtils actorUtils) {
        super(actorUtils);
        this.activityRecordAccessor = activityRecordAccessor;
        activityRecordMapper = new ActivityRecordMapper(actorUtils);
        compatibleTypes = Arrays.stream(ActionType.Type.values())
            .filter(type -> type != ActionType.Type.PAGE && type != ActionType.Type.COMMENT)
            .map(ActionType.Type::getValue)
            .collect(Collectors.toList());
    }

    @Override
    public boolean shouldApply(InternalDocumentActivityQuery query) {
        InternalDocumentActivityQueryFilter filters = query.getFilters();
        // Applies when there is no type filter or when at least one requested type is in
        // compatibleTypes: types [PAGE] alone skip this provider, but [PAGE, another type] do not.
        // Unlike the page providers, participant and state-name filters do not make it decline.
        return filters == null || (filters.getTypes() == null || filters.getTypes().isEmpty() || !Collections.disjoint(compatibleTypes,
            filters.getTypes().stream().map(DocumentActivityActionTypesFilter::getType).collect(Collectors.toList())));
    }

    @Override
    public List<Activity> get(InternalDocumentActivityQuery query) {
        // The level check avoids building the MessageFormat string, including the query's
        // toString, when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug(MessageFormat.format("Getting comala activities for this query filters: {0}", query));
        }
        List<Activity> activities = new ArrayList<>();
        // Repeats the shouldApply check, so a direct call with an incompatible query returns an
        // empty list without searching.
        if (shouldApply(query)) {
            List<BaseActivityRecord> activityRecords = activityRecordAccessor.search(query);
            if (log.isDebugEnabled()) {
                log.debug(MessageFormat.format("Comala activities provider returned {0} elements", activityRecords.size()));
            }
            activityRecords.forEach(elem -> {
                // A record that fails to map is logged and dropped. The list can therefore hold
                // fewer activities than records found, and one bad record does not fail the whole
                // query.
                try {
                    activities.add(activityRecordMapper.recordToActivity(elem));
                } catch (IOException | WorkflowUserException e) {
                    log.error("Error mapping the activity record", e);
                }
            });
        } else {
            log.debug("Comala activities provider skipped");
        }
        return activities;
    }

}

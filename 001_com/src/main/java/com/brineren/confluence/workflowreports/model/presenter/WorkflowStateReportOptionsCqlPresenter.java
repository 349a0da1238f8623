/*
 * Turns the report options into one map for the workflow report: page size, columns, live
 * filtering settings with JSON preselections, and a single CQL query string. present fills the
 * first two entries and then merges the map from propertiesForLiveFiltering and the one from
 * propertiesForCql. The CQL is an AND group of conditions, each made by a buildSimpleCqlParam
 * overload, which returns null when the field name or every value is unset. The single space flag
 * decides where states and workflows go: to the client as JSON preselections when true, into the
 * CQL as conditions when false.
 */
package com.brineren.confluence.workflowreports.model.presenter;

import com.brineren.confluence.workflowreports.model.WorkflowStatesReportOptions;
import com.brineren.confluence.workflowreports.model.presenter.cql.CqlGroup;
import com.brineren.confluence.workflowreports.model.presenter.cql.CqlInnerGroup;
import com.brineren.confluence.workflowreports.model.presenter.cql.CqlOperators;
import com.brineren.confluence.workflowreports.model.presenter.cql.CqlParam;
import com.brineren.confluence.workflowreports.model.presenter.cql.CqlPrintable;
import com.opensymphony.util.TextUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a map that contains formatted the cql query and the report parameters to be used by the Workflow Reports.
 *
 */
public class WorkflowStateReportOptionsCqlPresenter implements MacroParametersPresenter
{
	private static final Logger log = LoggerFactory.getLogger(WorkflowStateReportOptionsCqlPresenter.class);

    private final WorkflowStatesReportOptions options;

    private final ObjectMapper objectMapper;

    private final static String SPACE_NAME = "space";

    private final static String PARENT_NAME = "parent";

    /**
     * Content property paths used as CQL field names: pending approvers, and one approval name
     * list for each approval status.
     */
    private final static String APPROVED_ASSIGNED_NAME = "content.property[comalaworkflowspendingapprovers].userKeyList";

    private final static String APPROVED_APPROVAL_NAME = "content.property[comalaworkflowsapprovedapprovals].approvalNameList";

    private final static String PENDING_APPROVAL_NAME = "content.property[comalaworkflowspendingapprovals].approvalNameList";

    private final static String REJECTED_APPROVAL_NAME = "content.property[comalaworkflowsrejectedapprovals].approvalNameList";

    private final static String LABEL_NAME = "label";

    private final static String STATES_NAME = "state";

    private final static String WORKFLOW_NAME = "workflowname";

    protected static final String CQL_KEY = "cqlQuery";

    protected static final String SHOW_LIVE_FILTERING_KEY = "showLiveFiltering";

    protected static final String ITEMS_PER_PAGE_KEY = "numberOfItems";

    protected static final String PRE_SELECTED_STATES_KEY = "preSelectedStates";

    protected static final String PRE_SELECTED_WORKFLOWS_KEY = "preSelectedWorkflows";

    protected static final String COLUMNS_TO_SHOW_KEY = "columnsToShow";

    /**
     * Matched against the upper-cased approval status in buildApprovalCqlParam.
     */
    private final static String APPROVED_STATUS = "APPROVED";
    private final static String PENDING_STATUS = "PENDING";
    private final static String REJECTED_STATUS = "REJECTED";

    public WorkflowStateReportOptionsCqlPresenter(WorkflowStatesReportOptions options, ObjectMapper objectMapper)
    {
        this.options = options;
        this.objectMapper = objectMapper;
    }

    @Override
    public Map<String, Object> present()
    {
        Map<String, Object> propertiesMap = new HashMap<>();

        propertiesMap.put(ITEMS_PER_PAGE_KEY, options.getNumberOfItemsPerPage());
        propertiesMap.put(COLUMNS_TO_SHOW_KEY, options.getColumnsToShow());
        propertiesMap.putAll(propertiesForLiveFiltering());
        propertiesMap.putAll(propertiesForCql());

        return propertiesMap;
    }

    private Map<? extends String, ?> propertiesForLiveFiltering()
    {
        HashMap<String, Object> propertiesMap = new HashMap<>();

        // Live filtering follows the single space flag, e.g. a report over one space gets true
        // plus its states and workflows as JSON; over several spaces it gets false.
        boolean enableLiveFilter = options.isSingleSpace();

        propertiesMap.put(SHOW_LIVE_FILTERING_KEY, enableLiveFilter);
        // With live filtering off, null reaches toJson, so both preselection keys hold an empty
        // string.
        propertiesMap.put(PRE_SELECTED_STATES_KEY, toJson(enableLiveFilter ? options.getStates() : null));
        propertiesMap.put(PRE_SELECTED_WORKFLOWS_KEY, toJson(enableLiveFilter ? options.getWorkflows() : null));

        return propertiesMap;
    }

    /**
     * Same contract as the filters presenter: "" for null input or on a serialization error, which
     * is only logged.
     */
    private String toJson(Object parameter)
    {
        if (parameter != null)
        {
            try
            {
                return objectMapper.writeValueAsString(parameter);
            }
            catch (IOException e)
            {
                log.error(e.getMessage());
            }
        }
        return "";
    }

    private Map<? extends String, ?> propertiesForCql()
    {

        // The assignee is wrapped in a single element list so that the list overload drops an
        // unset assignee and returns null instead of a condition.
        CqlGroup cqlGroup = new CqlGroup()
            .joinOperator(CqlOperators.LogicalOperators.AND)
            .addCqlElement(buildSimpleCqlParam(SPACE_NAME, options.getSpaceKeys()))
            .addCqlElement(buildSimpleCqlParam(PARENT_NAME, options.getParentPageId()))
            .addCqlElement(buildSimpleCqlParam(APPROVED_ASSIGNED_NAME, Collections.singletonList(options.getApprovalAssignedTo())))
            .addCqlElement(buildApprovalCqlParam())
            .addCqlElement(buildLabelsCqlParam());

        // Add the statuses and workflows to the cql for multiple space
        if (!options.isSingleSpace()){
            cqlGroup.addCqlElement(buildSimpleCqlParam(STATES_NAME, options.getStates()));
            cqlGroup.addCqlElement(buildSimpleCqlParam(WORKFLOW_NAME, options.getWorkflows()));
        }

        //We have a cql query then we need to add them to the report
        if (options.getCql() != null){
            // Returning here means any CQL filters in the options are ignored when a CQL string is
            // given.
            String cql = options.getCql();

            String result = cqlGroup.toCqlString();

            // When the group yields an empty string, the given CQL is used alone, even if it is
            // empty itself; when the given CQL is empty, the group string is used alone.
            if (result.isEmpty())
            {
                result = cql;
            }
            else if (!cql.isEmpty())
            {
                // the given condition inside parentheses, its ORDER BY after them
                result = result + " AND " + CqlInnerGroup.ofCondition(cql);
            }

            return Collections.singletonMap(CQL_KEY, result);
        }

        //Use the query filters that were provided
        if(options.getCqlFilters() != null){
            // Each filter field adds one more AND condition; which overload is called depends on
            // the static type of getValue.
            options.getCqlFilters().forEach(field -> {
                cqlGroup.addCqlElement(buildSimpleCqlParam(field.getName(), field.getValue()));
            });
        }

        return Collections.singletonMap(CQL_KEY, cqlGroup.toCqlString());
    }

    private CqlPrintable buildLabelsCqlParam()
    {
        CqlPrintable labelsCql;
        // Mandatory labels give one label condition per label inside a nested group, while the
        // other branch gives a single condition over the whole list; an unset label in the loop
        // adds a null element.
        if (options.isAllLabelsMandatory())
        {
            CqlGroup labelsGroup = new CqlGroup();

            for (String label : options.getLabels())
            {
                labelsGroup.addCqlElement(buildSimpleCqlParam(LABEL_NAME, label));
            }
            labelsCql = labelsGroup;
        }
        else
        {
            labelsCql = buildSimpleCqlParam(LABEL_NAME, options.getLabels());
        }
        return labelsCql;
    }

    private CqlPrintable buildApprovalCqlParam(){

        CqlPrintable approvalCql = null;

        // Both name and status set: the status picks one approval list. Only the name set: the
        // name is sought in all three lists, joined by OR. No name: the method returns null.
        if (TextUtils.stringSet(options.getApprovalName()) && TextUtils.stringSet(options.getApprovalStatus())){

            String approvalFieldName = null;

            // Upper-casing lets e.g. "pending" match PENDING_STATUS; an unknown status leaves the
            // field name null, so buildSimpleCqlParam returns null and no approval condition is
            // built.
            switch (options.getApprovalStatus().toUpperCase()){
                case APPROVED_STATUS:
                    approvalFieldName = APPROVED_APPROVAL_NAME;
                    break;
                case PENDING_STATUS:
                    approvalFieldName = PENDING_APPROVAL_NAME;
                    break;
                case REJECTED_STATUS:
                    approvalFieldName = REJECTED_APPROVAL_NAME;
                    break;
            }

            approvalCql = buildSimpleCqlParam(approvalFieldName, Collections.singletonList(options.getApprovalName()));

        }else if (TextUtils.stringSet(options.getApprovalName())){

            //We have the name need to validate each status
            List<String> approvalNameWrappedList =  Collections.singletonList(options.getApprovalName());

            approvalCql =
                    new CqlInnerGroup()
                            .joinOperator(CqlOperators.LogicalOperators.OR)
                            .addCqlElement(buildSimpleCqlParam(APPROVED_APPROVAL_NAME, approvalNameWrappedList))
                            .addCqlElement(buildSimpleCqlParam(PENDING_APPROVAL_NAME, approvalNameWrappedList))
                            .addCqlElement(buildSimpleCqlParam(REJECTED_APPROVAL_NAME, approvalNameWrappedList));
        }

        return  approvalCql;
    }

    private CqlPrintable buildSimpleCqlParam(String name, String value)
    {
        // Null is returned instead of a condition with an unset name or value, e.g. a label of ""
        // gives null.
        if (!TextUtils.stringSet(name) || !TextUtils.stringSet(value))
        {
            return null;
        }

        return new CqlParam(name, value);
    }

    private CqlPrintable buildSimpleCqlParam(String name, List<String> values)
    {
        // Unset entries are dropped before the check, e.g. ["A", "", null] gives a condition over
        // ["A"], and a list with only unset entries gives null.
        List<String> notEmptyValues = values.stream()
            .filter(TextUtils::stringSet)
            .collect(Collectors.toList());

        if (!TextUtils.stringSet(name) || notEmptyValues.isEmpty())
        {
            return null;
        }
        return new CqlParam(name, notEmptyValues);
    }
}

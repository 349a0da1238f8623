/*
 * Turns the common report options into the template map: the page size, whether live filtering is
 * shown, the pre-selected states and workflows as JSON, and a CQL string. present builds an AND
 * group of space, parent, ancestor and label conditions and lets the subclass add its own through
 * addReportConditions. Only when live filtering is off does it add state and workflow conditions,
 * and after that one condition per cqlFilter field. The user's own CQL is joined last, and param
 * returns null when there is nothing to filter on.
 */
package com.brineren.confluence.workflowreports.model.presenter;

import com.brineren.confluence.workflowreports.model.CommonWorkflowReportOptions;
import com.brineren.confluence.workflowreports.model.presenter.cql.CqlGroup;
import com.brineren.confluence.workflowreports.model.presenter.cql.CqlInnerGroup;
import com.brineren.confluence.workflowreports.model.presenter.cql.CqlOperators;
import com.brineren.confluence.workflowreports.model.presenter.cql.CqlParam;
import com.brineren.confluence.workflowreports.model.presenter.cql.CqlPrintable;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.opensymphony.util.TextUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What the approvals, tasks and actions report presenters share with the states report: the page
 * size, live filtering of states and workflows for a single space, and the CQL of the space,
 * parent, ancestor, labels and cqlFilter parameters. Subclasses add their own conditions.
 */
public abstract class ReportOptionsCqlPresenter implements MacroParametersPresenter
{
    private static final Logger log = LoggerFactory.getLogger(ReportOptionsCqlPresenter.class);

    /**
     * Keys of the map returned by present; ExportApprovalsReport reads the CQL back under the same
     * cqlQuery key.
     */
    protected static final String CQL_KEY = "cqlQuery";
    protected static final String SHOW_LIVE_FILTERING_KEY = "showLiveFiltering";
    protected static final String ITEMS_PER_PAGE_KEY = "numberOfItems";
    protected static final String PRE_SELECTED_STATES_KEY = "preSelectedStates";
    protected static final String PRE_SELECTED_WORKFLOWS_KEY = "preSelectedWorkflows";

    /**
     * Kept private, so subclasses hold their own typed reference to the same options.
     */
    private final CommonWorkflowReportOptions options;
    private final ObjectMapper objectMapper;

    protected ReportOptionsCqlPresenter(CommonWorkflowReportOptions options, ObjectMapper objectMapper)
    {
        this.options = options;
        this.objectMapper = objectMapper;
    }

    /**
     * The conditions of the report kind, joined with AND to the common ones.
     */
    protected abstract void addReportConditions(CqlGroup cqlGroup);

    @Override
    public Map<String, Object> present()
    {
        Map<String, Object> propertiesMap = new HashMap<>();
        // In a single space, states and workflows go to the client as JSON and stay out of the
        // CQL. Otherwise both JSON entries are empty strings and they become CQL conditions
        // instead.
        boolean enableLiveFilter = options.isSingleSpace();
        propertiesMap.put(ITEMS_PER_PAGE_KEY, options.getNumberOfItemsPerPage());
        propertiesMap.put(SHOW_LIVE_FILTERING_KEY, enableLiveFilter);
        propertiesMap.put(PRE_SELECTED_STATES_KEY, toJson(enableLiveFilter ? options.getStates() : null));
        propertiesMap.put(PRE_SELECTED_WORKFLOWS_KEY, toJson(enableLiveFilter ? options.getWorkflows() : null));

        // A null or blank parent or ancestor page id gives no condition, because param drops blank
        // values.
        CqlGroup cqlGroup = new CqlGroup()
            .joinOperator(CqlOperators.LogicalOperators.AND)
            .addCqlElement(param("space", options.getSpaceKeys()))
            .addCqlElement(param("parent", Collections.singletonList(options.getParentPageId())))
            .addCqlElement(param("ancestor", Collections.singletonList(options.getAncestorPageId())))
            .addCqlElement(labels());
        // Runs after the common conditions and before the state, workflow and cqlFilter ones, so
        // the subclass's elements sit in that order in the AND group.
        addReportConditions(cqlGroup);
        if (!enableLiveFilter) {
            cqlGroup.addCqlElement(param("state", options.getStates()));
            cqlGroup.addCqlElement(param("workflowname", options.getWorkflows()));
        }
        if (options.getCqlFilters() != null) {
            // Each field becomes its own single-value condition; a blank name or value makes param
            // return null.
            options.getCqlFilters().forEach(field -> cqlGroup.addCqlElement(param(field.getName(), Collections.singletonList(field.getValue()))));
        }
        String cql = cqlGroup.toCqlString();
        // stringSet is false for null and blank text. When no other condition exists, the user's
        // CQL is used unchanged, including any ORDER BY.
        if (TextUtils.stringSet(options.getCql())) {
            // the given condition inside parentheses, its ORDER BY after them
            cql = cql.isEmpty() ? options.getCql() : cql + " AND " + CqlInnerGroup.ofCondition(options.getCql());
        }
        propertiesMap.put(CQL_KEY, cql);
        return propertiesMap;
    }

    private CqlPrintable labels()
    {
        // If all labels are mandatory, each label gets its own single-value condition in a nested
        // group; otherwise one label condition holds every label as its list.
        if (options.isAllLabelsMandatory()) {
            CqlGroup labelsGroup = new CqlGroup();
            options.getLabels().forEach(label -> labelsGroup.addCqlElement(param("label", Collections.singletonList(label))));
            return labelsGroup;
        }
        return param("label", options.getLabels());
    }

    /**
     * Null (no condition) when the name is unset or no value is set.
     */
    protected CqlPrintable param(String name, List<String> values)
    {
        // A null list counts as empty and blank entries are dropped, so [" ", "a"] keeps only "a"
        // and gives the single-value CqlParam, while two or more remaining values give the list
        // form.
        List<String> notEmptyValues = values == null ? Collections.emptyList()
            : values.stream().filter(TextUtils::stringSet).collect(Collectors.toList());
        if (!TextUtils.stringSet(name) || notEmptyValues.isEmpty()) {
            return null;
        }
        return notEmptyValues.size() == 1 ? new CqlParam(name, notEmptyValues.get(0)) : new CqlParam(name, notEmptyValues);
    }

    private String toJson(Object parameter)
    {
        // A null input (live filtering off) gives an empty string, and so does a serialization
        // failure, which is logged by its message only.
        if (parameter != null) {
            try {
                return objectMapper.writeValueAsString(parameter);
            } catch (IOException e) {
                log.error(e.getMessage());
            }
        }
        return "";
    }
}

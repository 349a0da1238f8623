/*
 * Turns the stats report options into one CQL query string and returns it under the cqlQuery key.
 * Each option becomes a comparison only when it has a non-blank value. The remaining comparisons
 * are joined with AND in a fixed order: space, parent, ancestor, state, workflow names, labels.
 * Labels become either one IN clause or, when every label is required, a run of equality clauses.
 */
package com.brineren.confluence.workflowreports.model.presenter.stats;

import com.brineren.confluence.workflowreports.model.presenter.MacroParametersPresenter;
import com.brineren.confluence.workflowreports.model.presenter.cql.CqlGroup;
import com.brineren.confluence.workflowreports.model.presenter.cql.CqlOperators;
import com.brineren.confluence.workflowreports.model.presenter.cql.CqlParam;
import com.brineren.confluence.workflowreports.model.presenter.cql.CqlPrintable;
import com.brineren.confluence.workflowreports.model.stats.DocumentStatsReportOptions;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentStatsReportOptionsCqlPresenter implements MacroParametersPresenter {

    private static final Logger log = LoggerFactory.getLogger(DocumentStatsReportOptionsCqlPresenter.class);

	private final DocumentStatsReportOptions options;

	private static final String SPACE_NAME = "space";
	private static final String PARENT_NAME = "parent";
	private static final String ANCESTOR_NAME = "ancestor";
	private static final String LABEL_NAME = "label";
	private static final String CURRENT_STATE_NAME = "content.property[comalaworkflows].currentState";
	private static final String WORKFLOW_NAMES = "content.property[comalaworkflows].workflowName";

	public static final String CQL_KEY = "cqlQuery";

	public DocumentStatsReportOptionsCqlPresenter(DocumentStatsReportOptions options) {
		this.options = options;
	}

	@Override
	public Map<String, Object> present() {
		// Copies the single-entry map so that callers get a mutable map.
		return new HashMap<>(propertiesForCql());
	}

	private Map<? extends String, ?> propertiesForCql() {
		// For example, space DOC and workflows wf1 and wf2 give: space = "DOC" AND
		// content.property[...].workflowName IN ("wf1","wf2").
		CqlGroup cqlGroup = new CqlGroup()
				.joinOperator(CqlOperators.LogicalOperators.AND)
				.addCqlElement(buildSimpleCqlParam(SPACE_NAME, options.getSpaceKey()))
				.addCqlElement(buildSimpleCqlParam(PARENT_NAME, options.getParentPageId()))
				.addCqlElement(buildSimpleCqlParam(ANCESTOR_NAME, options.getAncestorPageId()))
				.addCqlElement(buildSimpleCqlParam(CURRENT_STATE_NAME, Collections.singletonList(options.getStateName())))
				.addCqlElement(buildSimpleCqlParam(WORKFLOW_NAMES, options.getWorkflows()))
				.addCqlElement(buildLabelsCqlParam());
        log.info("Stats report macro cql query: " + cqlGroup.toCqlString());
		return Collections.singletonMap(CQL_KEY, cqlGroup.toCqlString());
	}

	private CqlPrintable buildLabelsCqlParam() {
		CqlPrintable labelsCql;
		// Required labels each get their own label = clause joined with AND, so a page must carry
		// all of them; otherwise one IN clause matches any of them.
		if (options.isAllLabelsMandatory()) {
			CqlGroup labelsGroup = new CqlGroup();
			for (String label : options.getLabels()) {
				labelsGroup.addCqlElement(buildSimpleCqlParam(LABEL_NAME, label));
			}
			labelsCql = labelsGroup;
		} else {
			labelsCql = buildSimpleCqlParam(LABEL_NAME, options.getLabels());
		}
		return labelsCql;
	}

	private CqlPrintable buildSimpleCqlParam(String name, String value) {
		// Returning null makes the group skip this clause, so a blank space key or page id adds
		// nothing to the query.
		if (StringUtils.isNotBlank(name) && StringUtils.isNotBlank(value)) {
			return new CqlParam(name, value);
		}
		return null;
	}

	private CqlPrintable buildSimpleCqlParam(String name, List<String> values) {
		// Blank entries are dropped first, so a list holding only blanks is treated like an empty
		// one.
		List<String> notEmptyValues = values.stream().filter(StringUtils::isNotBlank).collect(Collectors.toList());
		if (StringUtils.isNotBlank(name) && !notEmptyValues.isEmpty()) {
			return new CqlParam(name, notEmptyValues);
		}
		return null;
	}
}

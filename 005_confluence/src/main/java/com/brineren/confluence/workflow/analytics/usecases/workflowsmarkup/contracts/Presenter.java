/*
 * Declares how a map of collected statistics is turned into a list of StatField entries.
 */
package com.brineren.confluence.workflow.analytics.usecases.workflowsmarkup.contracts;

import com.brineren.confluence.analytics.StatField;

import java.util.List;
import java.util.Map;

public interface Presenter {

    List<StatField> present(final Map<String, Object> stats);

}

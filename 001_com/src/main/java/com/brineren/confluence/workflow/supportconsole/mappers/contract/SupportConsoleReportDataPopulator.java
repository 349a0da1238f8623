/*
 * Contract for producing support-report data of type T from a target U.
 */
package com.brineren.confluence.workflow.supportconsole.mappers.contract;

import com.brineren.workflow.WorkflowException;

public interface SupportConsoleReportDataPopulator<T, U> {

    T populateForTarget(U target) throws WorkflowException;

}

/*
 * Contract for building a document report from a CQL query and paging values.
 */
package com.brineren.confluence.workflowreports.service;

import com.brineren.confluence.workflow.restv2.model.documentreport.DocumentReport;

public interface ApprovalDocumentReportService {
    DocumentReport generateDocumentReport(String cql, int start, int limit);

}

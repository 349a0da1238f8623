/*
 * Contract shared by the three report services: build one page of a document report from a CQL
 * condition.
 */
package com.brineren.confluence.workflowreports.service;

import com.brineren.confluence.workflow.restv2.model.documentreport.DocumentReport;

public interface DocumentReportService {

    DocumentReport generateDocumentReport(String cql, int start, int limit) ;
}

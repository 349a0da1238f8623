/*
 * Carries a prebuilt CSV string plus a log label and a timestamped file name for the page
 * workflows export.
 */
package com.brineren.confluence.workflow.usage.download.model;

import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;

import java.time.Instant;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class PageWorkflowsCSVData implements SupportData {

	private String csv;

	@Override
	public String getLogClassName() {
		return "page workflows usage csv";
	}

	@Override
	public String getFilename() {
		// Each call reads the clock again; 1234 milliseconds gives page_workflows_1234.csv, so
		// repeated calls can return different names.
		return "page_workflows_" + Instant.now().toEpochMilli() + ".csv";
	}
}

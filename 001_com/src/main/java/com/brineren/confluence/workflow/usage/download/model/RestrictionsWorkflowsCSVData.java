/*
 * Carries a prebuilt CSV string, a log label and a timestamped file name for the restrictions
 * content workflows export.
 */
package com.brineren.confluence.workflow.usage.download.model;

import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;

import java.time.Instant;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class RestrictionsWorkflowsCSVData implements SupportData {

	private String csv;

	@Override
	public String getLogClassName() {
		return "restrictions content workflows usage csv";
	}

	@Override
	public String getFilename() {
		// Each call appends the current epoch milliseconds, so 1234 gives
		// restrictions_content_workflows_1234.csv and a later call can differ.
		return "restrictions_content_workflows_" + Instant.now().toEpochMilli() + ".csv";
	}
}

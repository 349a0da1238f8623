/*
 * Writes the page workflows CSV support file. It passes the data and this command's template path
 * to the shared generator in the base class.
 */
package com.brineren.confluence.workflow.usage.download.commands;

import com.brineren.confluence.workflow.supportconsole.commands.AbstractSupportGeneratorCommandImplementation;
import com.brineren.confluence.workflow.supportconsole.infrastructure.contract.SupportPresenter;
import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;
import com.brineren.confluence.workflow.usage.download.model.PageWorkflowsCSVData;

import java.nio.file.Path;

public class PageWorkflowsCSV extends AbstractSupportGeneratorCommandImplementation {

	/**
	 * Template used to render PageWorkflowsCSVData into the written file.
	 */
	private final static String TEMPLATE_PATH = "templates/workflowusage/pageWorkflowsCSV.vm";

	public PageWorkflowsCSV(SupportPresenter templateFileLayoutHelper) {
		super(templateFileLayoutHelper);
	}

	@Override
	public void generateSupportFile(SupportData data, Path baseFolder) {
		// Data of any other type returns at once without writing anything, so the caller gets no
		// signal that nothing was produced.
		if ( data instanceof PageWorkflowsCSVData ) {
			basicGenerateSupportFile(data, baseFolder, TEMPLATE_PATH);
		}
	}
}

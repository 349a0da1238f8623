/*
 * Writes the space workflows CSV support file. It passes the data and this command's template path
 * to the shared generator in the base class.
 */
package com.brineren.confluence.workflow.usage.download.commands;

import com.brineren.confluence.workflow.supportconsole.commands.AbstractSupportGeneratorCommandImplementation;
import com.brineren.confluence.workflow.supportconsole.infrastructure.contract.SupportPresenter;
import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;
import com.brineren.confluence.workflow.usage.download.model.SpaceWorkflowsCSVData;

import java.nio.file.Path;

public class SpaceWorkflowsCSV extends AbstractSupportGeneratorCommandImplementation {

	/**
	 * Template used to render SpaceWorkflowsCSVData into the written file.
	 */
	private final static String TEMPLATE_PATH = "templates/workflowusage/spaceWorkflowsCSV.vm";

	public SpaceWorkflowsCSV(SupportPresenter templateFileLayoutHelper) {
		super(templateFileLayoutHelper);
	}

	@Override
	public void generateSupportFile(SupportData data, Path baseFolder) {
		// Data of any other type is ignored, so this method writes a file only when given
		// SpaceWorkflowsCSVData.
		if ( data instanceof SpaceWorkflowsCSVData ) {
			basicGenerateSupportFile(data, baseFolder, TEMPLATE_PATH);
		}
	}
}

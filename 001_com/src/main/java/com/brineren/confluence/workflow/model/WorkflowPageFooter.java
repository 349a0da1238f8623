package com.brineren.confluence.workflow.model;

/**
 * The page footer of a workflow ({pagefooter}); shown below pages, like the header above them.
 */
public class WorkflowPageFooter extends WorkflowPageHeader
{
	public WorkflowPageFooter()
	{
		super();
	}

	public WorkflowPageFooter(String body, String visibility)
	{
		super(body, visibility);
	}

	@Override
	protected String getMacroName()
	{
		return "pagefooter";
	}
}

/*
 * Block macro that runs a workflow report and hands the report's pages to its own body. Report
 * options come from the macro parameters and paging from the request's "start" parameter. The
 * pages are put into the page context before the unrendered body is rendered as wiki markup, so
 * nested macros can list them.
 */
package com.brineren.confluence.ipc;

import com.brineren.confluence.util.pagination.PaginationSupport;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.workflowreports.WorkflowReportManager;
import com.brineren.confluence.workflowreports.model.WorkflowReport;
import com.brineren.confluence.workflowreports.model.WorkflowReportEntry;
import com.brineren.confluence.workflowreports.model.WorkflowReportOptions;

import java.util.ArrayList;
import java.util.List;

import net.customware.confluence.reporting.query.QueryException;

import org.randombits.confluence.support.ConfluenceMacro;
import org.randombits.confluence.support.MacroInfo;

public class WorkflowCustomReportMacro extends ConfluenceMacro
{
	private final WorkflowReportManager	workflowReportManager;
	private final WikiStyleRenderer		wikiStyleRenderer;

	public WorkflowCustomReportMacro(final WorkflowReportManager workflowReportManager,
			final WikiStyleRenderer wikiStyleRenderer)
	{
		this.workflowReportManager = workflowReportManager;
		this.wikiStyleRenderer = wikiStyleRenderer;
	}

	/**
	 * Runs the report and puts its pages into the page context as "com.brineren.report.entries".
	 * It then renders the raw body as wiki markup, so macros in the body can read that list.
	 */
	@Override
	protected String execute(MacroInfo macroInfo) throws MacroException
	{
		WorkflowReportOptions options = null;
		try {
			// A query error is rethrown as a MacroException that carries only its message; the
			// original exception is not attached.
			options = workflowReportManager.makeOptions(macroInfo);
		} catch (QueryException e) {
			throw new MacroException(e.getMessage());
		}

		// Page size is the report's maximum entry count, and "start" defaults to 0, the first
		// entry.
		PaginationSupport paginationSupport = new PaginationSupport(options.getMaxEntries());
		paginationSupport.setStartIndex(macroInfo.getRequestParams().getInteger("start", 0));

		WorkflowReport workflowResult = workflowReportManager.createReport(options, paginationSupport);
		List<AbstractPage> entries = new ArrayList<AbstractPage>();
		for (WorkflowReportEntry workflowReportEntry : workflowResult.getEntries())
		{
			entries.add(workflowReportEntry.getPage());
		}
		// This must come before the rendering below, or macros in the body would find no list.
		macroInfo.getPageContext().addParam("com.brineren.report.entries", entries);

		return wikiStyleRenderer.convertWikiToXHtml(macroInfo.getPageContext(), macroInfo.getMacroBody());

	}

	@Override
	public boolean isInline()
	{
		return false;
	}

	@Override
	public boolean hasBody()
	{
		return true;
	}

	@Override
	public RenderMode getBodyRenderMode()
	{
		// The body reaches execute as raw markup, so it is rendered only after the entries are in
		// the context.
		return RenderMode.NO_RENDER;
	}
}

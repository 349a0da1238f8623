/*
 * Renders a fixed report table through the wiki renderer when the plugin framework starts and each
 * time the reporting plugin is enabled, and logs any failure. The instance registers itself with
 * the event publisher on construction and unregisters in destroy, so its listeners are active only
 * for the bean's lifetime.
 */
package com.brineren.confluence.ipc;

import com.atlassian.confluence.event.events.plugin.PluginFrameworkStartedEvent;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.renderer.WikiStyleRenderer;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;

public class WorkflowReporterBugFixer implements DisposableBean
{

	private static final Logger log = Logger.getLogger(WorkflowReporterBugFixer.class);
	
	/**
	 * Id given to the unsaved page that serves as the render context.
	 */
	public static final Long HARDCODED_STATES_ID = Long.MAX_VALUE;

	private final WikiStyleRenderer wikiStyleRenderer;
	private final EventPublisher eventPublisher;

	public WorkflowReporterBugFixer(final WikiStyleRenderer wikiStyleRenderer, final EventPublisher eventPublisher)
	{
		this.wikiStyleRenderer = wikiStyleRenderer;
		this.eventPublisher = eventPublisher;
		eventPublisher.register(this);
	}

	@EventListener
	public void onPluginEnabledEvent(final PluginEnabledEvent event)
	{
		// rerun the classpath validation whenever the reporting plugin gets enabled
		if (event.getPlugin().getKey().equals("net.customware.confluence.plugin.reporting"))
		{
			workflowReportingFix();
		}
	}

	@EventListener
	public void onPluginFrameworkStarted(final PluginFrameworkStartedEvent event)
	{
		workflowReportingFix();
	}
	
	protected void workflowReportingFix() {
		try
		{
			log.info("Validate Workflows-Reporting Classpath");
			// The page is never saved; it exists only to supply a page context for rendering.
			Page page = new Page();
			page.setId(HARDCODED_STATES_ID);
			PageContext pageContext = page.toPageContext();

			// The markup pulls workflow states through a local reporter and adds a version column;
			// the rendered output is used only in a debug log line.
			String content = wikiStyleRenderer.convertWikiToXHtml(pageContext,
					"{report-table:class=any}\n" +
					"{local-reporter:workflow:states > all}{local-reporter}\n" +
					"{report-column:title=Version}" + "{report-info:version}{report-column}\n" +
					"{report-table}");
			if (log.isDebugEnabled())
			{
				log.debug("classpath validation report content post render: " + content);
			}

		}
		catch (Exception ex)
		{
			// Every exception is caught and logged here, so a rendering problem never propagates
			// into the event dispatch.
			log.error(
					"Error in Workflows-Reporting classpath validation, Workflows integration with reporting plugin may not work as expected",
					ex);
		}
	}

	@Override
	public void destroy() throws Exception
	{
		eventPublisher.unregister(this);
	}
}

package com.brineren.confluence.workflow;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

/**
 * Renders the fixed sections shown around a workflow page.
 */
public interface PageSectionsManager
{
	/**
	 * Renders the header, footer and trial message sections of the page.
	 */
	public PageSections renderPageSections(PageWorkflows page, ConversionContext context, boolean publishedView);

	/**
	 * A container for sections of the page.
	 */
	public static class PageSections
	{
		/**
		 * Fields are final and have no setters, so a PageSections never changes after it is built.
		 */
		private final String header;
		private final String footer;
		private final String trialMessage;

		public PageSections(String header, String footer, String trialMessage)
		{
			this.header = header;
			this.footer = footer;
			this.trialMessage = trialMessage;
		}

		public String getHeader() {
			return header;
		}

		public String getFooter() {
			return footer;
		}

		public String getTrialMessage() {
			return trialMessage;
		}
	}
}

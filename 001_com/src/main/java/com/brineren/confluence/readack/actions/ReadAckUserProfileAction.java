/*
 * Web action for the Read and Acknowledge user dashboard. execute asks the injected
 * ReadAckReportManager for the current user's pending read-ack report and keeps it for getReport,
 * while view returns SUCCESS without building any report. The report manager arrives through its
 * setter and must be set before execute runs.
 */
package com.brineren.confluence.readack.actions;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.actions.AbstractUserProfileAction;
import com.brineren.confluence.readack.model.ReadAckStatusType;
import com.brineren.confluence.readack.reports.ReadAckReportManager;
import com.brineren.confluence.readack.reports.model.ReadAckReport;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflowreports.ReportDateFormatter;

/**
 * Action to render the Read and Ack User Dashboard
 * 
 */
public class ReadAckUserProfileAction extends AbstractUserProfileAction {

	/**
	 * Holds the string form of the PENDING page status and is exposed through
	 * getPageStatusPending.
	 */
	public static String PAGE_STATUS_PENDING = ReadAckStatusType.PageStatusType.PENDING.toString();
	private ReadAckReport report;
	private ReadAckReportManager readAckReportManager;
	private ReportDateFormatter dateFormatter;
	
	public String view(){
		return SUCCESS;
	}

	public String execute() throws Exception {
		// The report is built from the logged-in user and the current request, so getReport
		// returns null until execute has run.
		report = readAckReportManager.createUserPendingReadAcksReport(getUser(),getCurrentRequest());
		return SUCCESS;
	}
	
	public void setReport(ReadAckReport report) {
		this.report = report;
	}
	
	public static String getPageStatusPending() {
		return PAGE_STATUS_PENDING;
	}
	
	public ReportDateFormatter getReportDateFormatter(){
		// The formatter is created lazily on first use and then reused for the rest of this action
		// instance.
		if (dateFormatter==null){
			dateFormatter = new ReportDateFormatter(getLocaleManager(), userAccessor);
		}
		return dateFormatter;
	}
	
	public LocaleManager getLocaleManager() {
		// Looked up from the plugin container on every call rather than stored in a field.
		return PluginContainerManager.getComponent(LocaleManager.class);
	}

	public ReadAckReport getReport() {
		return report;
	}

	public void setReadAckReportManager(ReadAckReportManager readAckReportManager) {
		this.readAckReportManager = readAckReportManager;
	}

}

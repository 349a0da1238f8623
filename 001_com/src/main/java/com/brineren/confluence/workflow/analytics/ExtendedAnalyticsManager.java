/*
 * Extends the base analytics manager with plugin-specific stat fields and extra handling of the
 * stored stats. Spring first injects the application context, then afterPropertiesSet sets the
 * enabled flag from the statistics manager and looks up four gatherer beans by name.
 * getExtendedStatFields depends on those beans, so it works only after that initialisation.
 * getExtendedStatFields builds deferred StatField lambdas from the search service, macro counts,
 * timestamps in global Bandana storage and the gatherers. resolveAnalytics runs the base
 * resolution, adds the markup figures to the popped stats, saves them and then resets the event
 * counters.
 */
package com.brineren.confluence.workflow.analytics;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ConfluenceSidManager;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.brineren.confluence.analytics.DefaultAnalyticsManager;
import com.brineren.confluence.analytics.StatField;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.analytics.catalog.BandanaKeysCatalog;
import com.brineren.confluence.workflow.analytics.catalog.StatsCatalog;
import com.brineren.confluence.workflow.service.WorkflowSearchService;
import com.brineren.confluence.workflow.stats.WorkflowStatisticsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Adds workflow, read-ack, e-signature, cloud migration and event counter statistics to the base analytics manager. Whether collection is
 * enabled follows the statistics setting read once at startup.
 */
public class ExtendedAnalyticsManager extends DefaultAnalyticsManager implements InitializingBean, ApplicationContextAware {

	/**
	 * Stat names that become the keys of the reported stats map.
	 */
	public static final String STAT_ACTIVE_SPACES = "activeSpaces";
	public static final String STAT_ACTIVE_PAGES = "activePages";
	public static final String STAT_WORKFLOW_REPORT_MACRO_TOTAL = "workflowReportMacroTotal";
	public static final String STAT_WORKFLOW_REPORTER_MACRO_TOTAL = "workflowReporterMacroTotal";
	public static final String STAT_PAGE_STATUS_MACRO_TOTAL = "pageStatusMacroTotal";
	public static final String STAT_PAGE_ACTIVITY_MACRO_TOTAL = "pageActivityMacroTotal";

	/**
	 * Counted only when workflowsFeatureManager reports the Workflows app, as checked in
	 * getExtendedStatFields.
	 */
	public static final String STAT_GET_METADATA_MACRO_TOTAL = "getMetadataMacroTotal";

	/**
	 * Names of the three timestamp stats; each is reported under this name and stored under the
	 * matching prefixed key below.
	 */
	public static final String STAT_LATEST_APPROVAL_ROLE_ASSIGNED = "latestApprovalRoleAssigned";
	public static final String STAT_LATEST_TASK_COMPLETED = "latestTaskCompleted";
	public static final String STAT_LATEST_TASK_ASSIGNED = "latestTaskAssigned";

	/**
	 * Each key adds a shared prefix to the stat name, for example
	 * "com.brineren.workflow.analytics.latestTaskCompleted".
	 */
	public final static String LATEST_APROVAL_ROLE_ASSIGNED_KEY = "com.brineren.workflow.analytics" + "." + STAT_LATEST_APPROVAL_ROLE_ASSIGNED;
	public final static String LATEST_TASK_COMPLETED_KEY = "com.brineren.workflow.analytics" + "." + STAT_LATEST_TASK_COMPLETED;
	public final static String LATEST_TASK_ASSIGNED_KEY = "com.brineren.workflow.analytics" + "." + STAT_LATEST_TASK_ASSIGNED;


	protected final WorkflowSearchService approvalsExtractor;
	protected final WorkflowsFeatureManager workflowsFeatureManager;
	protected final WorkflowStatisticsManager workflowStatisticsManager;
	protected final ReadAckInformationGatherer readAckInformationGatherer;
	/**
	 * Set by Spring before afterPropertiesSet runs, and used only there to look up the gatherer
	 * beans.
	 */
	private ApplicationContext applicationContext;
	/**
	 * This gatherer and the three below it are not constructor arguments, so they stay null until
	 * afterPropertiesSet fetches them from the context.
	 */
	private ESignatureStatsGatherer eSignatureStatsGatherer;
	private CloudMigrationAnalyticsGatherer cloudMigrationAnalyticsGatherer;
	private EventsAnalyticsStatsGatherer eventsAnalyticsStatsGatherer;
	private WorkflowStatsGather workflowStatsGather;



	public ExtendedAnalyticsManager(
			BandanaManager bandanaManager, ConfluenceSidManager confluenceSidManager,
			SystemInformationService systemInformationService, PluginAccessor pluginAccessor,
			PluginLicenseManager pluginLicenseManager, SearchManager searchManager, WorkflowSearchService approvalsExtractor,
			WorkflowsFeatureManager workflowsFeatureManager,
		    WorkflowStatisticsManager workflowStatisticsManager,
			ReadAckInformationGatherer readAckInformationGatherer) {
		super(bandanaManager, confluenceSidManager, systemInformationService, pluginAccessor, pluginLicenseManager, searchManager);
		this.approvalsExtractor = approvalsExtractor;
		this.workflowsFeatureManager = workflowsFeatureManager;
		this.workflowStatisticsManager = workflowStatisticsManager;
		this.readAckInformationGatherer = readAckInformationGatherer;
	}

	
	@Override
	public void afterPropertiesSet() throws Exception 
	{
		// Without a statistics manager the enabled flag keeps whatever value the base class gave
		// it.
		if (workflowStatisticsManager != null) {
			setEnabled(workflowStatisticsManager.isStatsEnabled());
		}
		// the gatherers of the e-signature, cloud migration, event counter and workflow markup figures
		eSignatureStatsGatherer = applicationContext.getBean("eSignatureStatsGatherer", ESignatureStatsGatherer.class);
		cloudMigrationAnalyticsGatherer = applicationContext.getBean("cloudMigrationAnalyticsGatherer", CloudMigrationAnalyticsGatherer.class);
		eventsAnalyticsStatsGatherer = applicationContext.getBean("eventsAnalyticsStatsGatherer", EventsAnalyticsStatsGatherer.class);
		workflowStatsGather = applicationContext.getBean("workflowStatsGather", WorkflowStatsGather.class);
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	/**
	 * The stored stats also get the workflow markup figures of the last three months (one daily row is added), and
	 * the event counters start again from zero.
	 */
	@Override
	public void resolveAnalytics() {
		super.resolveAnalytics();
		// popStats is called only when canResolveAnalytics is true; otherwise stats stays null and
		// the block below is skipped.
		Map<String, Object> stats = canResolveAnalytics() ? popStats() : null;
		if (stats != null) {
			// Each markup field's processor runs now, and its result replaces any existing value
			// under the same name.
			workflowStatsGather.getMarkUpAnalyticsFields().forEach(f -> stats.put(f.getName(), f.getProcessor().execute()));
			// The extended map is written back under the same stats key in this manager's Bandana
			// context, so the saved stats include the markup figures.
			bandanaManager.setValue(getBandanaContext(), BANDANA_STATS_KEY, stats);
			// Counters are reset only after the save; an exception in any step above leaves them
			// untouched.
			eventsAnalyticsStatsGatherer.resetCountersStats();
		}
	}

    @Override
	protected StatField[] getExtendedStatFields() {
    	
		// The list order is the order of the returned array: fixed fields first, then the gatherer
		// fields, then the Workflows-only pair.
		List<StatField> fields = new ArrayList<>();

		// Each StatField gets a lambda, so the search or count runs only when the field is
		// processed, not while this list is built.
		fields.add(new StatField(STAT_ACTIVE_PAGES, () -> approvalsExtractor.getNumberOfPagesWithWorkflow()));
		fields.add(new StatField(STAT_ACTIVE_SPACES, () -> approvalsExtractor.getNumberOfSpacesWithWorkflow()));

		// countPagesWithMacro is inherited from the base class, and each call counts the pages for
		// one macro name.
		fields.add(new StatField(STAT_WORKFLOW_REPORTER_MACRO_TOTAL, () -> countPagesWithMacro("workflow-reporter")));
		fields.add(new StatField(STAT_WORKFLOW_REPORT_MACRO_TOTAL, () -> countPagesWithMacro("workflowreport")));
		fields.add(new StatField(STAT_PAGE_ACTIVITY_MACRO_TOTAL, () -> countPagesWithMacro("pageactivity")));
		fields.add(new StatField(STAT_PAGE_STATUS_MACRO_TOTAL, () -> countPagesWithMacro("pagestatus")));

		// A timestamp that was never recorded is reported as 0 through getTimestampAnalyticsEntry.
		fields.add(new StatField(STAT_LATEST_APPROVAL_ROLE_ASSIGNED, () -> getTimestampAnalyticsEntry(LATEST_APROVAL_ROLE_ASSIGNED_KEY)));
		fields.add(new StatField(STAT_LATEST_TASK_COMPLETED, () -> getTimestampAnalyticsEntry(LATEST_TASK_COMPLETED_KEY)));
		fields.add(new StatField(STAT_LATEST_TASK_ASSIGNED, () -> getTimestampAnalyticsEntry(LATEST_TASK_ASSIGNED_KEY)));

		// The gatherer gives all of its read-ack fields.
		fields.addAll(readAckInformationGatherer.getAnalyticsFields());
		// These gatherers are null until afterPropertiesSet runs, so this method must not run
		// before Spring initialisation completes.
		fields.addAll(eSignatureStatsGatherer.getAnalyticsFields());
		fields.addAll(cloudMigrationAnalyticsGatherer.getAnalyticsFields());
		fields.addAll(eventsAnalyticsStatsGatherer.getAnalyticsFields());
		
		// The get-metadata count and the latest visit of the migration assessment are reported only when running as the Workflows app.
		if (workflowsFeatureManager.isWorkflowsApp()) {
			fields.add(new StatField(STAT_GET_METADATA_MACRO_TOTAL, () -> countPagesWithMacro("get-metadata")));
			// This timestamp uses a key from BandanaKeysCatalog rather than one of the constants
			// above, but it is read the same way.
			fields.add(new StatField(StatsCatalog.STAT_LATEST_MIGRATION_ASSESSMENT_TOOL_ACCESS, () -> getTimestampAnalyticsEntry(BandanaKeysCatalog.LATEST_MIGRATION_ASSESSMENT_TOOL_ACCESS)));
		}	
		
		// Passing an empty array lets toArray allocate an array of exactly the list's size.
		return fields.toArray(new StatField[0]);

	}


	/**
	 * Reads from a new global ConfluenceBandanaContext, not from getBandanaContext(). It returns 0
	 * when the key is absent or holds anything but a Long, so an Integer 5 stored there reads as
	 * 0.
	 */
	public long getTimestampAnalyticsEntry(String bandanaKey) {
		Object bandanaEntry = bandanaManager.getValue(new ConfluenceBandanaContext(), bandanaKey);
		if (bandanaEntry instanceof Long) {
			return (long) bandanaEntry;
		}
		return 0L;
	}
	
	/**
	 * Stores the current time in milliseconds, boxed as a Long, so getTimestampAnalyticsEntry with
	 * the same key returns it; a write at 1000 ms reads back as 1000.
	 */
	public void setTimestampAnalyticsEntry(String bandanaKey) {
		bandanaManager.setValue(new ConfluenceBandanaContext(), bandanaKey, System.currentTimeMillis());
	}

}

package com.brineren.confluence.workflow.analytics.catalog;

public final class BandanaKeysCatalog
{

	private BandanaKeysCatalog()
	{
	}
	
	/**
	 * Each key is the shared prefix plus the StatsCatalog name as it stands when this class
	 * initialises; later changes to a StatsCatalog field leave these keys unchanged.
	 */
	public static final String LATEST_APPROVED_OR_REJECTED_KEY = "com.brineren.workflow.analytics." + StatsCatalog.STAT_LATEST_APPROVED_OR_REJECTED;
	public static final String LATEST_CONTENT_APPROVED_OR_REJECTED_KEY = "com.brineren.workflow.analytics." + StatsCatalog.STAT_LATEST_CONTENT_APPROVED_OR_REJECTED;
	public static final String DOC_ACTIVITY_ENTRIES_COUNTER_KEY = "com.brineren.workflow.analytics." + StatsCatalog.STAT_DOC_ACTIVITY_ENTRIES_COUNTER;
	public static final String SPACES_UPGRADED_COUNTER_KEY = "com.brineren.workflow.analytics." + StatsCatalog.STAT_SPACES_UPGRADED_COUNTER;
	public static final String LATEST_SPACE_UPGRADED_KEY = "com.brineren.workflow.analytics." + StatsCatalog.STAT_LATEST_SPACE_UPGRADED;
	
	

}

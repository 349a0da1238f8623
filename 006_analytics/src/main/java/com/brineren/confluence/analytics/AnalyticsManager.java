/*
 * Contract shared by the display conditions, the web panel, the REST ack endpoint and the
 * scheduled job: stats are computed by resolveAnalytics, read by popStats and removed by ackStats.
 */
package com.brineren.confluence.analytics;

import java.util.Map;

public interface AnalyticsManager
{
	String getPrefix();

	boolean isDebugEnabled();

	boolean isDevMode();

	boolean isEnabled();

	void setEnabled(boolean enabled);

	boolean hasStats();
	
    /**
     * Gate the job checks before resolving; by default it is just the enabled flag.
     */
    public default boolean canResolveAnalytics() {
        return isEnabled();
    }
    
	void resolveAnalytics();

	Map<String, Object> popStats();

	void ackStats();

	int countPagesWithMacro(String macroName);

    public default boolean showDisableAnalyticsToggleButton() {
        return true;
    }

    long getTimestampAnalyticsEntry(String bandanaKey);
	void setTimestampAnalyticsEntry(String bandanaKey);
	Object getAnalyticsEntry(String bandanaKey);
	void setAnalyticsEntry(String bandanaKey, Object bandanaValue);
}

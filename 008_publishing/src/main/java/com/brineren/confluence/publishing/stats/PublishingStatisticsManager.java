/*
 * Turns usage statistics on or off and reports the current setting.
 */
package com.brineren.confluence.publishing.stats;

public interface PublishingStatisticsManager
{
    public void enableStats(boolean enabled);

    public boolean isStatsEnabled();
}

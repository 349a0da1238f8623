/*
 * Adds reading and stamping of millisecond timestamps, keyed by Bandana key, to the general
 * analytics contract.
 */
package com.brineren.confluence.adhoclists.analytics;

import com.brineren.confluence.analytics.AnalyticsManager;

public interface BoardsAnalyticsManager extends AnalyticsManager {

    public long getTimestampAnalyticsEntry(String bandanaKey);

    public void setTimestampAnalyticsEntry(String bandanaKey);
}

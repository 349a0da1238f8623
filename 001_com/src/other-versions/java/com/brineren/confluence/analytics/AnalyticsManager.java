/*
 * Contract for computing usage statistics into a stored snapshot that callers read with popStats
 * and then clear with ackStats.
 */
package com.brineren.confluence.analytics;

import java.util.Map;

public interface AnalyticsManager {

    String getPrefix();

    boolean isDebugEnabled();

    boolean isDevMode();

    boolean isEnabled();

    void setEnabled(boolean enable);

    boolean hasStats();

    void resolveAnalytics();

    Map<String, Object> popStats();

    void ackStats();

    int countPagesWithMacro(String macroName);

}

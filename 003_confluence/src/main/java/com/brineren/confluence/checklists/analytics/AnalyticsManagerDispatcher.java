/*
 * Implements AnalyticsManager by asking the facade, on each call, which manager currently applies
 * and forwarding the call to it. Because nothing is cached, a license change between two calls
 * switches the target without rebuilding this object. getAnalyticsEntry and setAnalyticsEntry do
 * not forward: the first returns null for any key and the second has no effect.
 * canResolveAnalytics uses the interface default.
 */
package com.brineren.confluence.checklists.analytics;

import com.brineren.confluence.analytics.AnalyticsManager;

import java.util.Map;

public class AnalyticsManagerDispatcher implements AnalyticsManager
{
    private final AnalyticsManagerFacade analyticsManagerFacade;

    /**
     * Package-private. The facade is held for the object's lifetime and consulted on every
     * forwarded call.
     */
    AnalyticsManagerDispatcher(final AnalyticsManagerFacade analyticsManagerFacade)
    {
        this.analyticsManagerFacade = analyticsManagerFacade;
    }

    @Override
    public String getPrefix()
    {
        // Each call resolves the manager again, so two consecutive calls can reach different
        // managers if the license changes in between.
        return this.analyticsManagerFacade.getAnalyticsManager().getPrefix();
    }

    @Override
    public boolean isDebugEnabled()
    {
        return this.analyticsManagerFacade.getAnalyticsManager().isDebugEnabled();
    }

    @Override
    public boolean isDevMode()
    {
        return this.analyticsManagerFacade.getAnalyticsManager().isDevMode();
    }

    @Override
    public boolean isEnabled()
    {
        return this.analyticsManagerFacade.getAnalyticsManager().isEnabled();
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // Under an evaluation license this reaches EvaluationAnalyticsManager, whose isEnabled
        // returns true whatever is set here.
        this.analyticsManagerFacade.getAnalyticsManager().setEnabled(enabled);
    }

    @Override
    public boolean hasStats()
    {
        return this.analyticsManagerFacade.getAnalyticsManager().hasStats();
    }

    @Override
    public void resolveAnalytics()
    {
        this.analyticsManagerFacade.getAnalyticsManager().resolveAnalytics();
    }

    @Override
    public Map<String, Object> popStats()
    {
        return this.analyticsManagerFacade.getAnalyticsManager().popStats();
    }

    @Override
    public void ackStats()
    {
        this.analyticsManagerFacade.getAnalyticsManager().ackStats();
    }

    @Override
    public int countPagesWithMacro(String macroName)
    {
        return this.analyticsManagerFacade.getAnalyticsManager().countPagesWithMacro(macroName);
    }

    @Override
    public boolean showDisableAnalyticsToggleButton()
    {
        return this.analyticsManagerFacade.getAnalyticsManager().showDisableAnalyticsToggleButton();
    }

    @Override
    public long getTimestampAnalyticsEntry(String bandanaKey)
    {
        return this.analyticsManagerFacade.getAnalyticsManager().getTimestampAnalyticsEntry(bandanaKey);
    }

    @Override
    public void setTimestampAnalyticsEntry(String bandanaKey)
    {
        this.analyticsManagerFacade.getAnalyticsManager().setTimestampAnalyticsEntry(bandanaKey);
    }

    /**
     * Not forwarded: the key is ignored.
     */
    @Override
    public Object getAnalyticsEntry(String key)
    {
        return null;
    }

    @Override
    public void setAnalyticsEntry(String key, Object value)
    {

    }

    @Override
    public boolean canResolveAnalytics()
    {
        // Calls the interface's default body, so any override of canResolveAnalytics in either
        // manager is not reached through this dispatcher.
        return AnalyticsManager.super.canResolveAnalytics();
    }
}

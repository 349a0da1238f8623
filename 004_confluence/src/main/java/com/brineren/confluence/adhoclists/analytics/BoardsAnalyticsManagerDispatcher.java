/*
 * Implements the boards analytics contract by forwarding nearly every call to whichever manager
 * AnalyticsManagerFacade selects at that moment. That is the evaluation manager when the plugin
 * license is missing or is an evaluation license, and the extended manager otherwise. Because the
 * license is checked again on each call, two consecutive calls such as popStats followed by
 * ackStats reach the same manager only while the license's evaluation status stays unchanged. The
 * two managers keep their own enabled flags, so setEnabled affects only the one selected at that
 * time.
 */
package com.brineren.confluence.adhoclists.analytics;

import java.util.Map;

public class BoardsAnalyticsManagerDispatcher implements BoardsAnalyticsManager {

    private final AnalyticsManagerFacade analyticsManagerFacade;

    public BoardsAnalyticsManagerDispatcher(AnalyticsManagerFacade analyticsManagerFacade) {
        this.analyticsManagerFacade = analyticsManagerFacade;
    }

    @Override
    public String getPrefix() {
        return analyticsManagerFacade.getBoardsAnalyticsManager().getPrefix();
    }

    @Override
    public boolean isDebugEnabled() {
        return analyticsManagerFacade.getBoardsAnalyticsManager().isDebugEnabled();
    }

    @Override
    public boolean isDevMode() {
        return analyticsManagerFacade.getBoardsAnalyticsManager().isDevMode();
    }

    @Override
    public boolean isEnabled() {
        return analyticsManagerFacade.getBoardsAnalyticsManager().isEnabled();
    }

    /**
     * On the evaluation manager this has no visible effect on isEnabled, which is fixed to true
     * there.
     */
    @Override
    public void setEnabled(boolean enabled) {
        analyticsManagerFacade.getBoardsAnalyticsManager().setEnabled(enabled);
    }

    @Override
    public boolean hasStats() {
        return analyticsManagerFacade.getBoardsAnalyticsManager().hasStats();
    }

    @Override
    public void resolveAnalytics() {
        analyticsManagerFacade.getBoardsAnalyticsManager().resolveAnalytics();
    }

    @Override
    public Map<String, Object> popStats() {
        return analyticsManagerFacade.getBoardsAnalyticsManager().popStats();
    }

    @Override
    public void ackStats() {
        analyticsManagerFacade.getBoardsAnalyticsManager().ackStats();
    }

    @Override
    public int countPagesWithMacro(String macroName) {
        return analyticsManagerFacade.getBoardsAnalyticsManager().countPagesWithMacro(macroName);
    }

    @Override
    public boolean showDisableAnalyticsToggleButton() {
        return analyticsManagerFacade.getBoardsAnalyticsManager().showDisableAnalyticsToggleButton();
    }

    /**
     * Not forwarded: this uses the interface's default implementation, evaluated against this
     * dispatcher rather than against the selected manager.
     */
    @Override
    public boolean canResolveAnalytics() {
        return BoardsAnalyticsManager.super.canResolveAnalytics();
    }

    @Override
    public long getTimestampAnalyticsEntry(String bandanaKey) {
        return analyticsManagerFacade.getBoardsAnalyticsManager().getTimestampAnalyticsEntry(bandanaKey);
    }

    @Override
    public void setTimestampAnalyticsEntry(String bandanaKey) {
        analyticsManagerFacade.getBoardsAnalyticsManager().setTimestampAnalyticsEntry(bandanaKey);
    }

    @Override
    public Object getAnalyticsEntry(String key) {
        return null;
    }

    @Override
    public void setAnalyticsEntry(String key, Object value) {

    }
}

/*
 * Turns the two upgrade events into stored values. A space-upgraded event updates global analytics
 * entries through DispatcherAnalyticsManager: a latest timestamp and a running count of upgraded
 * spaces. A pre-check event writes the space's document activity count to Bandana under that
 * space's own context. The event publisher is handed to the WorkflowsListener superclass.
 */
package com.brineren.confluence.documentActivity.upgrade.listener;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.documentActivity.upgrade.events.SpacePreCheckedEvent;
import com.brineren.confluence.documentActivity.upgrade.events.SpaceUpgradedEvent;
import com.brineren.confluence.util.WorkflowsListener;
import com.brineren.confluence.workflow.analytics.DispatcherAnalyticsManager;
import com.brineren.confluence.workflow.analytics.catalog.BandanaKeysCatalog;

public class DocActivityUpgradeListener extends WorkflowsListener {
    private DispatcherAnalyticsManager dispatcherAnalyticsManager;
    private BandanaManager bandanaManager;

    public DocActivityUpgradeListener(@ComponentImport EventPublisher eventPublisher,
                                      DispatcherAnalyticsManager dispatcherAnalyticsManager,
                                      @ComponentImport BandanaManager bandanaManager) {
        super(eventPublisher);
        this.dispatcherAnalyticsManager = dispatcherAnalyticsManager;
        this.bandanaManager = bandanaManager;
    }

    @EventListener
    public void onSpaceUpgraded(SpaceUpgradedEvent event) {
        dispatcherAnalyticsManager.setTimestampAnalyticsEntry(BandanaKeysCatalog.LATEST_SPACE_UPGRADED_KEY);

        // The counter is absent until the first event, so null starts it at 1; otherwise the
        // stored value is incremented and written back, e.g. 4 becomes 5.
        Long counter = (Long) dispatcherAnalyticsManager.getAnalyticsEntry(BandanaKeysCatalog.SPACES_UPGRADED_COUNTER_KEY);
        if (counter == null) {
            counter = 1L;
        } else {
            counter++;
        }
        dispatcherAnalyticsManager.setAnalyticsEntry(BandanaKeysCatalog.SPACES_UPGRADED_COUNTER_KEY, counter);
    }

    @EventListener
    public void onSpacePreChecked(SpacePreCheckedEvent event) {
        // The context is built from the space key, so each space keeps its own count and a later
        // pre-check overwrites the earlier value.
        bandanaManager.setValue(new ConfluenceBandanaContext(event.getSpaceKey()), BandanaKeysCatalog.DOC_ACTIVITY_ENTRIES_COUNTER_KEY, event.getDocActivities());
    }
}

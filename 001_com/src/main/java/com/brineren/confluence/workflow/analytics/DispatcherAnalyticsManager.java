/*
 * Adds to the shared adoption counts a way to read and write analytics values in Confluence's
 * Bandana store. Every call uses a new ConfluenceBandanaContext with no space, so all values sit
 * in the global context and any caller using the same key shares them. Timestamp entries hold
 * epoch milliseconds taken when set. Generic entries hold any object.
 */
package com.brineren.confluence.workflow.analytics;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.workflow.service.WorkflowSearchService;

import org.springframework.stereotype.Component;

@Component
public class DispatcherAnalyticsManager extends CommonAnalyticsManager {
    private final BandanaManager bandanaManager;

    public DispatcherAnalyticsManager(@ComponentImport BandanaManager bandanaManager,
                                      WorkflowSearchService workflowSearchService,
                                      @ComponentImport SpaceManager spaceManager) {
        super(workflowSearchService, spaceManager);
        this.bandanaManager = bandanaManager;
    }

    /**
     * The Long written by setTimestampAnalyticsEntry, or 0 when nothing is stored under the key.
     */
    public long getTimestampAnalyticsEntry(String bandanaKey) {
        Object value = bandanaManager.getValue(new ConfluenceBandanaContext(), bandanaKey);
        // A stored value that is not a Long also reads as 0, as well as a missing one.
        return value instanceof Long ? (Long) value : 0L;
    }

    public void setTimestampAnalyticsEntry(String bandanaKey) {
        // Overwrites any earlier value with the current epoch milliseconds. The value is boxed to
        // a Long, which getTimestampAnalyticsEntry accepts.
        bandanaManager.setValue(new ConfluenceBandanaContext(), bandanaKey, System.currentTimeMillis());
    }

    public Object getAnalyticsEntry(String bandanaKey) {
        // Returns the stored object untyped, so the caller must cast it to whatever was given to
        // setAnalyticsEntry.
        return bandanaManager.getValue(new ConfluenceBandanaContext(), bandanaKey);
    }

    public void setAnalyticsEntry(String bandanaKey, Object bandanaValue) {
        bandanaManager.setValue(new ConfluenceBandanaContext(), bandanaKey, bandanaValue);
    }
}

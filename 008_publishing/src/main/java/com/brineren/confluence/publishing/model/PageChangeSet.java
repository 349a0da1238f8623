/*
 * Change set for pages and blog posts that also carries the space's publishing options. It offers
 * typed access to its elements, lookup of the first change of a given type, and a way to stamp one
 * version comment on every change.
 */
package com.brineren.confluence.publishing.model;

import java.util.List;
import java.util.Map;

public class PageChangeSet extends EntityChangeSet {
    private final Map<PublishingOption, Boolean> spacePublishingOptions;

    public PageChangeSet(Map<PublishingOption, Boolean> spacePublishingOptions) {
        this.spacePublishingOptions = spacePublishingOptions;
    }

    public Map<PublishingOption, Boolean> getSpacePublishingOptions() {
        return this.spacePublishingOptions;
    }

    public AbstractPageChange getChangeOfType(int type) {
        // Returns the first change whose type matches, in list order, or null when none matches.
        for(AbstractPageChange abstractPageChange : this.getPageChanges()) {
            if( abstractPageChange.getType() == type ) {
                return abstractPageChange;
            }
        }
        return null;
    }

    public void setVersionComment(String comment) {
        for(AbstractPageChange abstractPageChange : this.getPageChanges()) {
            abstractPageChange.setVersionComment(comment);
        }
    }

    @SuppressWarnings("unchecked")
    public List<AbstractPageChange> getPageChanges() {
        // Unchecked view of the inherited list. Elements must all be AbstractPageChange, or
        // iteration in the methods above fails with a ClassCastException.
        return (List<AbstractPageChange>) (List) super.getChanges();
    }
}

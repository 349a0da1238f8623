package com.brineren.confluence.publishing.model;

import com.atlassian.confluence.spaces.Space;

import java.util.List;

/**
 * The publishing state of a linked pair of spaces, seen from one side: the source (draft) space, the target (public)
 * space and the sync data of the pages of the side described.
 */
public abstract class PublishingSpaceSyncData {
    private Space source;
    private Space target;
    private List<PageSyncData> pages;

    public Space getSource() {
        return source;
    }

    public void setSource(Space source) {
        this.source = source;
    }

    public Space getTarget() {
        return target;
    }

    public void setTarget(Space target) {
        this.target = target;
    }

    public List<PageSyncData> getPages() {
        return pages;
    }

    public void setPages(List<PageSyncData> pages) {
        this.pages = pages;
    }
}

/*
 * Holds a page's publishing state as seen from the published side: a JAXB holder, serialized field
 * by field under publishdInfo, that points back to the draft space and page.
 */
package com.brineren.confluence.publishing.rest.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "publishdInfo")
@XmlAccessorType(XmlAccessType.FIELD)
public class PublishedPageInfo {
    private String syncState;
    private String draftSpace;
    /**
     * Boxed so it can be null when no draft page is linked.
     */
    private Long draftPageId;

    public String getSyncState() {
        return syncState;
    }

    public void setSyncState(final String syncState) {
        this.syncState = syncState;
    }

    public String getDraftSpace() {
        return draftSpace;
    }

    public void setDraftSpace(final String draftSpace) {
        this.draftSpace = draftSpace;
    }

    public Long getDraftPageId() {
        return draftPageId;
    }

    public void setDraftPageId(final Long draftPageId) {
        this.draftPageId = draftPageId;
    }
}

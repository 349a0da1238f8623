/*
 * Carries a draft page's publishing state as a JAXB data holder serialized under the root element
 * draftInfo; it does no work itself and only stores what callers set.
 */
package com.brineren.confluence.publishing.rest.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Field access makes JAXB read and write the private fields directly, so renaming a field changes
 * the element name even if the getter and setter keep theirs.
 */
@XmlRootElement(name = "draftInfo")
@XmlAccessorType(XmlAccessType.FIELD)
public class DraftPageInfo {
    private String syncState;
    private String publishSpace;
    private String publishSpaceName;
    /**
     * A Long rather than a long, so it can stay null; JAXB then leaves the element out when no
     * published page is recorded.
     */
    private Long publishedPageId;
    /**
     * The three flags are primitives and read false until set.
     */
    private boolean canPublish;
    private boolean watermark;
    private boolean displayLozenge;

    public String getSyncState() {
        return syncState;
    }

    public void setSyncState(final String syncState) {
        this.syncState = syncState;
    }

    public boolean isCanPublish() {
        return canPublish;
    }

    public void setCanPublish(final boolean canPublish) {
        this.canPublish = canPublish;
    }

    public String getPublishSpace() {
        return publishSpace;
    }

    public void setPublishSpace(final String publishSpace) {
        this.publishSpace = publishSpace;
    }

    public Long getPublishedPageId() {
        return publishedPageId;
    }

    public void setPublishedPageId(final Long publishedPageId) {
        this.publishedPageId = publishedPageId;
    }

    public String getPublishSpaceName() {
        return publishSpaceName;
    }

    public void setPublishSpaceName(final String publishSpaceName) {
        this.publishSpaceName = publishSpaceName;
    }

    public boolean isWatermark() {
        return watermark;
    }

    public void setWatermark(boolean watermark) {
        this.watermark = watermark;
    }

    public boolean isDisplayLozenge() {
        return displayLozenge;
    }

    public void setDisplayLozenge(final boolean displayLozenge) {
        this.displayLozenge = displayLozenge;
    }
}

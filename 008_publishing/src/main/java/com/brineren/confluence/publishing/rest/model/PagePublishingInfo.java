/*
 * Pairs a draft view and a published view of one page's publishing state; either half stays null
 * until its setter is called.
 */
package com.brineren.confluence.publishing.rest.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class PagePublishingInfo {
    /**
     * With field access the nested objects are serialized under the names draftPageInfo and
     * publishedPageInfo.
     */
    private DraftPageInfo draftPageInfo;
    private PublishedPageInfo publishedPageInfo;

    public DraftPageInfo getDraftPageInfo() {
        return draftPageInfo;
    }

    public void setDraftPageInfo(final DraftPageInfo draftPageInfo) {
        this.draftPageInfo = draftPageInfo;
    }

    public PublishedPageInfo getPublishedPageInfo() {
        return publishedPageInfo;
    }

    public void setPublishedPageInfo(final PublishedPageInfo publishedPageInfo) {
        this.publishedPageInfo = publishedPageInfo;
    }
}

/*
 * Builds a flat string payload describing one page publication, pairing the draft page and its
 * space with the published page and its space. The constructor only stores the four values.
 * getPayload reads them on each call and tags the result with a fixed emitter class name.
 */
package com.brineren.confluence.publishing.event.seibertmedia.linchpinenterprisenews;

import com.atlassian.confluence.pages.AbstractPage;

import java.util.Properties;

public class PagePublishPropertiesEvent {

    private final AbstractPage draftPage;
    private final AbstractPage publishedPage;
    private final String draftSpaceKey;
    private final String publishedSpaceKey;

    public PagePublishPropertiesEvent(AbstractPage draftPage, AbstractPage publishedPage, String draftSpaceKey, String publishedSpaceKey) {
        this.draftPage = draftPage;
        this.publishedPage = publishedPage;
        this.draftSpaceKey = draftSpaceKey;
        this.publishedSpaceKey = publishedSpaceKey;
    }

    /**
     * Dereferences both pages, so both must be non-null; a null space key also throws, because
     * Properties rejects null values.
     */
    public Properties getPayload() {
        final Properties payload = new Properties();
        payload.setProperty("emitter", "com.brineren.confluence.publishing.api.event.PagePublishedEvent");
        payload.setProperty("originAbstractPageId", String.valueOf(draftPage.getId()));
        payload.setProperty("destinationAbstractPageId", String.valueOf(publishedPage.getId()));
        payload.setProperty("originSpaceKey", draftSpaceKey);
        payload.setProperty("destinationSpaceKey", publishedSpaceKey);
        return payload;
    }
}

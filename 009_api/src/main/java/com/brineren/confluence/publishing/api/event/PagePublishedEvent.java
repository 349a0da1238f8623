/*
 * Event contract exposing two pages, published and draft, and the user who published.
 */
package com.brineren.confluence.publishing.api.event;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.user.User;

public interface PagePublishedEvent {
    AbstractPage getPublishedPage();
    AbstractPage getDraftPage();
    User getPublisher();
}

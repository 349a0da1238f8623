/*
 * Declares per-page publishing. createChangeSet compares a draft with its public page under the
 * given options. The publish overloads apply either one AbstractPageChange or a whole
 * PageChangeSet between two space keys at a completion time, and return a page. Two checks report
 * whether a page changed and whether a change releases a page-updated event.
 */
package com.brineren.confluence.publishing;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.publishing.model.AbstractPageChange;
import com.brineren.confluence.publishing.model.PageChangeSet;
import com.brineren.confluence.publishing.model.PublishingOption;

import java.util.Date;
import java.util.Map;

public interface PagePublisher
{

    PageChangeSet createChangeSet(AbstractPage draftPage, AbstractPage publicPage, Map<PublishingOption, Boolean> optionSettings);

    /**
     * This overload and the change-set overload both take sourceSpaceKey then
     * destinationSpaceKey. All are Strings, so a swap still compiles.
     */
    AbstractPage publish(AbstractPageChange pageChange, String sourceSpaceKey, String destinationSpaceKey, Date completeTime)
            throws Exception;

    AbstractPage publish(PageChangeSet changeSet, String sourceSpaceKey, String destinationSpaceKey, Date completeTime)
            throws Exception;

    public boolean isPageChanged(AbstractPage source, AbstractPage target, Map<PublishingOption, Boolean> options);

    boolean isPageUpdatedEventReleasedWith(AbstractPageChange pageChange);

}

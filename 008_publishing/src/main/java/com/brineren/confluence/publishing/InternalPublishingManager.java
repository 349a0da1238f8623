/*
 * Declares the internal publishing operations beyond PublishingManager: permission and
 * publishability checks, the link between draft and published page ids, building and applying a
 * space change set with progress reporting, sync dates, and info objects for draft and published
 * pages. publishSpace consumes a SpaceChangeSet such as createSpaceChangeSet returns, and both
 * take a copyManifest set.
 */
package com.brineren.confluence.publishing;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.core.util.ProgressMeter;
import com.brineren.confluence.publishing.api.PublishingManager;
import com.brineren.confluence.publishing.model.PublishingOption;
import com.brineren.confluence.publishing.model.SpaceChangeSet;
import com.brineren.confluence.publishing.rest.model.DraftPageInfo;
import com.brineren.confluence.publishing.rest.model.PublishedPageInfo;

import java.util.Date;
import java.util.Map;
import java.util.Set;

public interface InternalPublishingManager
        extends PublishingManager
{

    /** Determine if the user can publish a page. */
    boolean canPublishPage(String sourceSpaceKey, String destinationSpaceKey);

    /**
     * Refusal is signalled by throwing PublishingUserException, not by a return value; the copy
     * flag tells a copy apart from a publish.
     */
    void checkSpacePublishingOrCopyPermissions(Space space, Space destSpace, boolean copy)
            throws PublishingUserException;

    boolean isSpacePublishable(Space space);

    /**
     * The lookup needs the destination space key, while setPublishedPageId takes only the draft page.
     */
    long getPublishedPageId(AbstractPage draftPage, String destinationSpaceKey);

    void setPublishedPageId(AbstractPage draftPage, long publicPageId);

    SpaceChangeSet createSpaceChangeSet(Space sourceSpace, Space destinationSpace, ProgressMeter progressMeter, Map<PublishingOption, Boolean> optionSettings, Set<Long> copyManifest)
            throws PublishingException;

    long getDraftPageId(AbstractPage publicPage);

    boolean publishSpace(Space destinationSpace, SpaceChangeSet changeSet, ProgressMeter progressMeter, Set<Long> copyManifest)
            throws Exception;

    boolean isPublishing(String destinationSpaceKey);

    Date getLastSyncDate(Space space);

    void setLastSyncDate(Space space, Date toDate);

    DraftPageInfo getDraftPageInfo(AbstractPage page, Space space);

    PublishedPageInfo getPublishedPageInfo(AbstractPage draftPage, AbstractPage publicPage, Space sourceSpace);
}

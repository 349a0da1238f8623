/*
 * Declares space-level publishing. createSpaceChangeSet builds a SpaceChangeSet from source to
 * destination, limited by a batch size and ordered by a supplied comparator, and publish applies
 * it with progress reporting and a completion time. The remaining methods list destination content
 * that must be deleted or is out of sync, check a page's label against the option settings, and
 * fetch destination pages and blogs after permission checks.
 */
package com.brineren.confluence.publishing;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.core.util.ProgressMeter;
import com.brineren.confluence.publishing.model.AbstractPageChange;
import com.brineren.confluence.publishing.model.PublishingOption;
import com.brineren.confluence.publishing.model.SpaceChangeSet;
import com.brineren.confluence.publishing.utils.ValueException;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface SpacePublisher {
    /**
     * The caller supplies the batch limit and the page ordering. The same copyManifest set is
     * also passed to publish.
     */
    SpaceChangeSet createSpaceChangeSet(Space sourceSpace, Space destinationSpace,
                                        ProgressMeter progMeter, int maxBatchSize, Map<PublishingOption, Boolean> optionSettings,
                                        Set<Long> copyManifest, Comparator<AbstractPage> pageComparator) throws ValueException;

    /**
     * Returns a boolean and may throw any Exception, so callers must deal with both a false result
     * and a thrown failure.
     */
    boolean publish(SpaceChangeSet changeSet, ProgressMeter progMeter,
                    Date completeTime, Set<Long> copyManifest)
            throws Exception;

    List<AbstractPageChange> getPagesToDeleteOrOutOfSync(Space sourceSpace, Space destinationSpace, List blogs,
                                                         List<Page> pages, Map<PublishingOption, Boolean> optionSettings) throws ValueException;

    boolean hasCorrectLabel(AbstractPage page, Map<PublishingOption, Boolean> optionSettings);

    List<Page> getPermissionCheckedPages(Space destinationSpace);

    List<BlogPost> getPermissionCheckedBlogs(Space destinationSpace);

}

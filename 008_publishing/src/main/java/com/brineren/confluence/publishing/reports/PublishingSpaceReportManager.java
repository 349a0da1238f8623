package com.brineren.confluence.publishing.reports;

import com.brineren.confluence.publishing.PublishingUserException;
import com.brineren.confluence.publishing.reports.model.OutOfSyncPagesBatchResponse;
import com.brineren.confluence.publishing.utils.ValueException;

/**
 * Reports what a publish of a draft space would change, and what in its public space is out of sync.
 */
public interface PublishingSpaceReportManager {

    OutOfSyncPagesBatchResponse getDraftOutOfSyncPagesList(String spaceKey, int startingIndex, int limit) throws PublishingUserException;

    OutOfSyncPagesBatchResponse getPublicOutOfSyncPagesList(String spaceKey) throws ValueException;
}

package com.brineren.confluence.publishing.cloud.migration.usecases.contracts;

import com.atlassian.confluence.spaces.Space;
import com.brineren.confluence.publishing.content.entity.ContentRestrictionRecord;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * Pre-flight checks run over space keys. checkPendingCounterparts maps each affected space to a
 * pair of its counterpart space and a string.
 */
public interface ValidatePreFlightCheck {
    /**
     * Given a list of spaces, it is determined whether the spaces contain pages with existing restrictions.
     */
    boolean hasUnsupportedSettings(List<String> spaceKeys);

    /**
     * Given a list of spaces, it is determined whether any given master/staging space has a pending counterpart.
     */
    Map<Space, ImmutablePair<Space, String>> checkPendingCounterparts (List<String> spaceKeys);

    /**
     * Given a list of spaces, it is determined whether any content contains restrictions.
     */
    List<ContentRestrictionRecord> getContentWithRestrictions(List<String> spaceKeys);
}

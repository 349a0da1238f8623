package com.brineren.confluence.publishing.content.accessor;

import com.brineren.confluence.publishing.content.entity.ContentRestrictionRecord;

import java.util.List;

public interface ContentRestrictionRecordAccessor
{
    /**
     * Entries are compared with space keys, not space ids.
     */
    List<ContentRestrictionRecord> findAllContentRestrictions(List<String> spaceKeys);
    
    List<ContentRestrictionRecord> findAllContentInheritedRestrictions(List<String> spaceKeys);
}

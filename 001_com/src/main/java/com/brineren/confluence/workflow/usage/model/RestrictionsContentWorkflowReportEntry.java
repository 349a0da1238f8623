/*
 * Flattens one stored content-restriction record into a report row, copying each of its eight
 * fields unchanged through the static map method.
 */
package com.brineren.confluence.workflow.usage.model;

import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.confluence.workflow.accesor.entity.ContentRestrictionWorkflowRecord;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class RestrictionsContentWorkflowReportEntry {

    private Long contentId;
    private String title;
    private String spaceKey;
    private String permissionType;
    private ConfluenceUser user;
    private String groupName;
    private Long ancestorId;
    /**
     * As a primitive boolean this defaults to false when the builder is given no value, unlike the
     * boxed Long ids, which default to null.
     */
    private boolean inheritedRestrictions;

    /**
     * Builds a new entry on each call; the record must be non-null because every getter is invoked
     * on it directly with no check.
     */
    public static RestrictionsContentWorkflowReportEntry map(ContentRestrictionWorkflowRecord contentRestrictionWorkflowRecord) {
        return RestrictionsContentWorkflowReportEntry.builder()
                .contentId(contentRestrictionWorkflowRecord.getContentId())
                .title(contentRestrictionWorkflowRecord.getTitle())
                .spaceKey(contentRestrictionWorkflowRecord.getSpaceKey())
                .permissionType(contentRestrictionWorkflowRecord.getPermissionType())
                .user(contentRestrictionWorkflowRecord.getUser())
                .groupName(contentRestrictionWorkflowRecord.getGroupName())
                .ancestorId(contentRestrictionWorkflowRecord.getAncestorId())
                .inheritedRestrictions(contentRestrictionWorkflowRecord.isInheritedRestrictions())
                .build();
    }

}

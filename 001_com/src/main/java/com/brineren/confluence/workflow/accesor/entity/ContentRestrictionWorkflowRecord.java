package com.brineren.confluence.workflow.accesor.entity;

import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.user.ConfluenceUser;

import javax.persistence.Tuple;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One restriction (a user or group permission) on a page that has a workflow state, directly or
 * through a restricted ancestor.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ContentRestrictionWorkflowRecord {

    private Long contentId;
    private String title;
    private String spaceKey;
    private String permissionType;
    private ConfluenceUser user;
    private String groupName;
    private String state;
    private Long ancestorId;
    private boolean inheritedRestrictions;

    /**
     * Reads a row of the restriction queries (aliases contentId, title, key, type, permission, state and,
     * for inherited restrictions, ancestorId).
     */
    public static ContentRestrictionWorkflowRecord map(Tuple tuple, boolean inherited) {
        ContentPermission permission = (ContentPermission) tuple.get("permission");
        return ContentRestrictionWorkflowRecord.builder()
                .contentId((Long) tuple.get("contentId"))
                .title((String) tuple.get("title"))
                .spaceKey((String) tuple.get("key"))
                .permissionType((String) tuple.get("type"))
                .user(permission == null ? null : permission.getUserSubject())
                .groupName(permission == null ? null : permission.getGroupName())
                .state((String) tuple.get("state"))
                .ancestorId(inherited ? (Long) tuple.get("ancestorId") : null)
                .inheritedRestrictions(inherited)
                .build();
    }
}

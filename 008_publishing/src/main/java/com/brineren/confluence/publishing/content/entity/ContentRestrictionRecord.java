/*
 * Lombok generates the accessors, constructors and builder for one restriction entry: a page, its
 * space, a permission type, a user or group, and an inheritance flag.
 */
package com.brineren.confluence.publishing.content.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ContentRestrictionRecord {

    private Long contentId;

    private String title;

    private String spaceKey;

    private String permissionType;

    private String username;

    private String groupName;

    private boolean inheritedRestrictions;
}

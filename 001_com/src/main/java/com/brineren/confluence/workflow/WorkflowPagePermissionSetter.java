/*
 * Declares the restriction changes that workflow actions make on a content: add or remove one
 * permission, remove every permission of one type, or replace them with a given list.
 */
package com.brineren.confluence.workflow;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.security.ContentPermission;

import java.util.List;

/**
 * Changes the content permissions (restrictions) of a content for the workflow actions.
 */
public interface WorkflowPagePermissionSetter {

    void addContentPermission(ContentPermission permission, ContentEntityObject ceo);

    void removePermission(ContentPermission contentPermission, ContentEntityObject ceo);

    void removePermissions(String type, ContentEntityObject ceo);

    void setContentPermissions(List<ContentPermission> newContentPermissions, ContentEntityObject ceo);
}

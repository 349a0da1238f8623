// Stand-in for the host type com.atlassian.confluence.core.ContentPermissionManager: sets and lists the page
// restrictions held on the content itself.
package com.atlassian.confluence.core;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import standin.HostService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

@HostService({"contentPermissionManager"})
public class ContentPermissionManager {

    // Changes only the content's in-memory sets, while the host's manager also saves the
    // permission to its database.
    public void addContentPermission(ContentPermission permission, ContentEntityObject content) {
        ContentPermissionSet set = content.getContentPermissionSet(permission.getType());
        if (set == null) {
            set = new ContentPermissionSet(permission.getType(), content);
            content.getContentPermissionSets().add(set);
        }
        set.addContentPermission(permission);
    }

    public void removeContentPermission(ContentPermission permission) {
        ContentPermissionSet set = permission.getOwningSet();
        if (set == null) return;
        set.removeContentPermission(permission);
        if (set.isEmpty()) set.getOwningContent().getContentPermissionSets().remove(set);
    }

    /** Replaces the restrictions of that type. */
    public void setContentPermissions(Collection<ContentPermission> permissions, ContentEntityObject content, String type) {
        content.getContentPermissionSets().removeIf(s -> s.getType().equals(type));
        permissions.forEach(p -> addContentPermission(p, content));
    }

    public void setContentPermissions(Map<String, Collection<ContentPermission>> permissionsByType, ContentEntityObject content) {
        permissionsByType.forEach((type, permissions) -> setContentPermissions(permissions, content, type));
    }

    public List<ContentPermissionSet> getContentPermissionSets(ContentEntityObject content, String type) {
        List<ContentPermissionSet> sets = new ArrayList<>();
        ContentPermissionSet set = content.getContentPermissionSet(type);
        if (set != null) sets.add(set);
        return sets;
    }

    /** The view restrictions of the ancestors of a page. */
    public List<ContentPermissionSet> getInheritedContentPermissionSets(ContentEntityObject content) {
        List<ContentPermissionSet> sets = new ArrayList<>();
        if (content instanceof Page) {
            for (Page ancestor : ((Page) content).getAncestors()) {
                ContentPermissionSet set = ancestor.getContentPermissionSet(ContentPermission.VIEW_PERMISSION);
                if (set != null) sets.add(set);
            }
        }
        return sets;
    }
}

// Stand-in for the host type com.atlassian.confluence.security.ContentPermissionSet: the restrictions of one type on one piece of content.
package com.atlassian.confluence.security;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.sal.api.user.UserKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

public class ContentPermissionSet implements Iterable<ContentPermission> {
    private final String type;
    private final ContentEntityObject owningContent;
    private final List<ContentPermission> permissions = new ArrayList<>();

    public ContentPermissionSet(String type, ContentEntityObject owningContent) {
        this.type = type;
        this.owningContent = owningContent;
    }

    public String getType() { return type; }
    public ContentEntityObject getOwningContent() { return owningContent; }

    public void addContentPermission(ContentPermission permission) {
        if (!permissions.contains(permission)) {
            permissions.add(permission);
            permission.setOwningSet(this);
        }
    }

    public void removeContentPermission(ContentPermission permission) { permissions.remove(permission); }
    public boolean contains(ContentPermission permission) { return permissions.contains(permission); }
    public boolean isEmpty() { return permissions.isEmpty(); }
    public int size() { return permissions.size(); }

    public List<ContentPermission> getAllExcept(Collection<?> excluded) {
        return permissions.stream().filter(p -> !excluded.contains(p)).collect(Collectors.toList());
    }

    public List<String> getGroupNames() {
        return permissions.stream().filter(ContentPermission::isGroupPermission).map(ContentPermission::getGroupName).collect(Collectors.toList());
    }

    public List<UserKey> getUserKeys() {
        return permissions.stream().filter(ContentPermission::isUserPermission).map(p -> p.getUserSubject().getKey()).collect(Collectors.toList());
    }

    @Override
    public Iterator<ContentPermission> iterator() { return new ArrayList<>(permissions).iterator(); }
}

// Stand-in for the host type com.atlassian.confluence.security.SpacePermissionManager: the space permissions of the
// in-memory site, answered from the grants to users and groups (administrators have them all).
package com.atlassian.confluence.security;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.user.User;
import standin.HostService;
import standin.Site;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

@HostService({"spacePermissionManager"})
public class SpacePermissionManager {
    private final Site site;
    private final List<SpacePermission> permissions = new ArrayList<>();

    public SpacePermissionManager(Site site) { this.site = site; }

    public synchronized void savePermission(SpacePermission permission) { permissions.add(permission); }

    public synchronized void removePermission(SpacePermission permission) { permissions.remove(permission); }

    public synchronized List<SpacePermission> getPermissions(Space space) {
        return permissions.stream().filter(p -> p.getSpace() != null && p.getSpace().getKey().equals(space.getKey())).collect(Collectors.toList());
    }

    /** Whether the user (null: anonymous) holds that permission type in the space (null space: a global permission). */
    public synchronized boolean hasPermission(String permissionType, Space space, User user) {
        if (user != null && site.isMember(Site.ADMINISTRATORS, user.getName())) return true;
        for (SpacePermission p : permissions) {
            if (!p.getType().equals(permissionType)) continue;
            if (space == null ? p.getSpace() != null : p.getSpace() == null || !p.getSpace().getKey().equals(space.getKey())) continue;
            if (p.isUserPermission()) {
                if (user != null && p.getUserSubject().getName().equalsIgnoreCase(user.getName())) return true;
            } else if (p.isGroupPermission()) {
                if (user != null && site.isMember(p.getGroup(), user.getName())) return true;
            } else if (user != null) {
                return true;
            }
        }
        return false;
    }

    public boolean hasAllPermissions(Collection<String> permissionTypes, Space space, User user) {
        return permissionTypes.stream().allMatch(t -> hasPermission(t, space, user));
    }
}

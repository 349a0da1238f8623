// Stand-in for the host type com.atlassian.confluence.security.PermissionManager: answers from group membership
// (confluence-administrators may do everything), space permissions and page restrictions (of the page and its ancestors).
package com.atlassian.confluence.security;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.user.User;
import standin.HostService;
import standin.Site;

import java.util.ArrayList;
import java.util.List;

@HostService({"permissionManager"})
public class PermissionManager {
    public static final Object TARGET_APPLICATION = new Object() {
        @Override public String toString() { return "TARGET_APPLICATION"; }
    };
    public static final Object TARGET_SYSTEM = TARGET_APPLICATION;
    public static final Object TARGET_PEOPLE_DIRECTORY = new Object() {
        @Override public String toString() { return "TARGET_PEOPLE_DIRECTORY"; }
    };

    private final Site site;
    private final SpacePermissionManager spacePermissionManager;

    public PermissionManager(Site site, SpacePermissionManager spacePermissionManager) {
        this.site = site;
        this.spacePermissionManager = spacePermissionManager;
    }

    public boolean isConfluenceAdministrator(User user) { return user != null && site.isMember(Site.ADMINISTRATORS, user.getName()); }

    /** Work run by withExemption: every permission check of this thread passes. */
    private static final ThreadLocal<Boolean> EXEMPT = ThreadLocal.withInitial(() -> false);

    /** Runs the work exempt from permission checks (background work with elevated permissions). */
    public void withExemption(Runnable runnable) {
        boolean previous = EXEMPT.get();
        EXEMPT.set(true);
        try {
            runnable.run();
        } finally {
            EXEMPT.set(previous);
        }
    }

    public boolean hasPermission(User user, Permission permission, Object target) {
        if (EXEMPT.get() || isConfluenceAdministrator(user)) return true;
        if (target == TARGET_APPLICATION || target == TARGET_PEOPLE_DIRECTORY || target instanceof User) {
            return permission != Permission.ADMINISTER && user != null && (permission == Permission.VIEW || target == user);
        }
        if (target instanceof Space) {
            Space space = (Space) target;
            if (permission == Permission.VIEW) return spacePermissionManager.hasPermission(SpacePermission.VIEWSPACE_PERMISSION, space, user);
            if (permission == Permission.EDIT) return spacePermissionManager.hasPermission(SpacePermission.CREATEEDIT_PAGE_PERMISSION, space, user);
            if (permission == Permission.EXPORT) return spacePermissionManager.hasPermission(SpacePermission.EXPORT_SPACE_PERMISSION, space, user);
            return spacePermissionManager.hasPermission(SpacePermission.ADMINISTER_SPACE_PERMISSION, space, user);
        }
        if (target instanceof Comment) {
            ContentEntityObject container = ((Comment) target).getContainer();
            return container != null && hasPermission(user, Permission.VIEW, container)
                    && (permission == Permission.VIEW || user != null && user.equals(((Comment) target).getCreator())
                    || hasPermission(user, Permission.ADMINISTER, ((Comment) target).getSpace()));
        }
        if (target instanceof Attachment) {
            ContentEntityObject container = ((Attachment) target).getContainer();
            if (container == null) return false;
            if (permission == Permission.VIEW) return hasPermission(user, Permission.VIEW, container);
            String type = permission == Permission.REMOVE ? SpacePermission.REMOVE_ATTACHMENT_PERMISSION : SpacePermission.CREATE_ATTACHMENT_PERMISSION;
            return hasPermission(user, Permission.EDIT, container) && spacePermissionManager.hasPermission(type, ((Attachment) target).getSpace(), user);
        }
        if (target instanceof AbstractPage) {
            AbstractPage page = ((AbstractPage) target).getLatestVersion();
            Space space = page.getSpace();
            if (!spacePermissionManager.hasPermission(SpacePermission.VIEWSPACE_PERMISSION, space, user)) return false;
            if (!restrictionsAllow(user, page, ContentPermission.VIEW_PERMISSION)) return false;
            if (permission == Permission.VIEW || permission == Permission.EXPORT) return true;
            if (permission == Permission.ADMINISTER || permission == Permission.SET_PERMISSIONS) {
                return spacePermissionManager.hasPermission(SpacePermission.ADMINISTER_SPACE_PERMISSION, space, user)
                        || spacePermissionManager.hasPermission(SpacePermission.SET_PAGE_PERMISSIONS_PERMISSION, space, user)
                        && restrictionsAllow(user, page, ContentPermission.EDIT_PERMISSION);
            }
            boolean blog = page instanceof BlogPost;
            String type = permission == Permission.REMOVE
                    ? blog ? SpacePermission.REMOVE_BLOG_PERMISSION : SpacePermission.REMOVE_PAGE_PERMISSION
                    : blog ? SpacePermission.EDITBLOG_PERMISSION : SpacePermission.CREATEEDIT_PAGE_PERMISSION;
            return spacePermissionManager.hasPermission(type, space, user) && restrictionsAllow(user, page, ContentPermission.EDIT_PERMISSION);
        }
        return false;
    }

    /** Whether the user may create content of that type (Page.class, BlogPost.class, ...) in the container (a space or a page). */
    public boolean hasCreatePermission(User user, Object container, Class<?> typeToCreate) {
        if (isConfluenceAdministrator(user)) return true;
        Space space = container instanceof Space ? (Space) container : container instanceof AbstractPage ? ((AbstractPage) container).getSpace() : null;
        if (space == null) return false;
        if (container instanceof AbstractPage && !hasPermission(user, Permission.VIEW, container)) return false;
        String type = typeToCreate == BlogPost.class ? SpacePermission.EDITBLOG_PERMISSION
                : typeToCreate == Comment.class ? SpacePermission.COMMENT_PERMISSION
                : typeToCreate == Attachment.class ? SpacePermission.CREATE_ATTACHMENT_PERMISSION : SpacePermission.CREATEEDIT_PAGE_PERMISSION;
        return spacePermissionManager.hasPermission(SpacePermission.VIEWSPACE_PERMISSION, space, user)
                && spacePermissionManager.hasPermission(type, space, user);
    }

    public boolean hasCreatePermission(User user, Object container, Object objectToCreate) {
        return hasCreatePermission(user, container, objectToCreate instanceof Class ? (Class<?>) objectToCreate : objectToCreate.getClass());
    }

    /** A restriction set lets the user through when it is empty or names the user or one of the user's groups; pages inherit view restrictions of their ancestors. */
    private boolean restrictionsAllow(User user, AbstractPage page, String type) {
        List<ContentEntityObject> chain = new ArrayList<>();
        chain.add(page);
        if (ContentPermission.VIEW_PERMISSION.equals(type) && page instanceof Page) chain.addAll(((Page) page).getAncestors());
        for (ContentEntityObject ceo : chain) {
            ContentPermissionSet set = ceo.getContentPermissionSet(type);
            if (set == null || set.isEmpty()) continue;
            boolean allowed = false;
            for (ContentPermission p : set) {
                if (p.isUserPermission() && user != null && p.getUserSubject().getName().equalsIgnoreCase(user.getName())
                        || p.isGroupPermission() && user != null && site.isMember(p.getGroupName(), user.getName())) {
                    allowed = true;
                    break;
                }
            }
            if (!allowed) return false;
        }
        return true;
    }
}

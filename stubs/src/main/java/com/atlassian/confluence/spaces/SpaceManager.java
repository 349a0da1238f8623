// Stand-in for the host type com.atlassian.confluence.spaces.SpaceManager: finds and creates spaces of the in-memory site.
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.User;
import standin.HostService;
import standin.Site;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

@HostService({"spaceManager"})
public class SpaceManager {
    private final Site site;
    private com.atlassian.confluence.security.SpacePermissionManager spacePermissionManager;

    public SpaceManager(Site site) { this.site = site; }

    public SpaceManager(Site site, com.atlassian.confluence.security.SpacePermissionManager spacePermissionManager) {
        this.site = site;
        this.spacePermissionManager = spacePermissionManager;
    }

    /** The spaces of the query's type (any when unset) where its user holds its permission (when one is set), by key. */
    public com.atlassian.confluence.core.ListBuilder<Space> getSpaces(SpacesQuery query) {
        return new com.atlassian.confluence.core.ListBuilder<>(site.spaces().stream()
                .filter(s -> query.getSpaceType() == null || s.getSpaceType() == query.getSpaceType())
                .filter(s -> query.getPermissionType() == null || spacePermissionManager.hasPermission(query.getPermissionType(), s, query.getUser()))
                .sorted(java.util.Comparator.comparing(Space::getKey)).collect(Collectors.toList()));
    }

    public Space getSpace(String spaceKey) { return site.space(spaceKey); }

    public Space getSpace(long id) { return site.spaces().stream().filter(s -> s.getId() == id).findFirst().orElse(null); }

    public List<Space> getAllSpaces() { return List.copyOf(site.spaces()); }

    public List<String> getAllSpaceKeys(SpaceStatus status) {
        return site.spaces().stream().filter(s -> status == null || s.getSpaceStatus() == status).map(Space::getKey).collect(Collectors.toList());
    }

    public Space getPersonalSpace(User user) { return user == null ? null : site.space("~" + user.getName()); }

    /** The key of the space of the page or blog post, or null. */
    public String getSpaceFromPageId(long pageId) {
        ContentEntityObject ceo = site.get(pageId);
        return ceo instanceof com.atlassian.confluence.pages.AbstractPage ? ((com.atlassian.confluence.pages.AbstractPage) ceo).getSpaceKey() : null;
    }

    public int findPageTotal(Space space) {
        return (int) site.all(Page.class).stream().filter(p -> p.isLatestVersion() && p.isCurrent() && p.getSpace() == space).count();
    }

    public int getNumberOfBlogPosts(Space space) {
        return (int) site.all(BlogPost.class).stream().filter(p -> p.isLatestVersion() && p.isCurrent() && p.getSpace() == space).count();
    }

    public Space createSpace(String key, String name, String description, ConfluenceUser creator) {
        Space space = new Space(key);
        space.setName(name);
        space.setDescription(description);
        space.setCreator(creator);
        space.setCreationDate(new Date());
        return site.addSpace(space);
    }

}

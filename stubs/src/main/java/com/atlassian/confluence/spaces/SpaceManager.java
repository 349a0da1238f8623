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

    public SpaceManager(Site site) { this.site = site; }

    public Space getSpace(String spaceKey) { return site.space(spaceKey); }

    public Space getSpace(long id) { return site.spaces().stream().filter(s -> s.getId() == id).findFirst().orElse(null); }

    public List<Space> getAllSpaces() { return List.copyOf(site.spaces()); }

    public List<String> getAllSpaceKeys(SpaceStatus status) {
        return site.spaces().stream().filter(s -> status == null || s.getSpaceStatus() == status).map(Space::getKey).collect(Collectors.toList());
    }

    public Space getPersonalSpace(User user) { return user == null ? null : site.space("~" + user.getName()); }

    public Space getSpaceFromPageId(long pageId) {
        ContentEntityObject ceo = site.get(pageId);
        return ceo instanceof com.atlassian.confluence.pages.AbstractPage ? ((com.atlassian.confluence.pages.AbstractPage) ceo).getSpace() : null;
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

    public void saveSpace(Space space) { site.addSpace(space); }
}

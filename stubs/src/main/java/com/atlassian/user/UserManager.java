// Stand-in for the host type com.atlassian.user.UserManager: the users of the in-memory site.
package com.atlassian.user;

import com.atlassian.user.search.page.DefaultPager;
import com.atlassian.user.search.page.Pager;
import standin.HostService;
import standin.Site;

import java.util.stream.Collectors;

@HostService({"userManager"})
public class UserManager {
    private final Site site;

    public UserManager(Site site) { this.site = site; }

    public Pager<String> getUserNames() throws EntityException {
        return new DefaultPager<>(site.users().stream().map(User::getName).collect(Collectors.toList()));
    }

    public User getUser(String username) throws EntityException { return site.user(username); }
}

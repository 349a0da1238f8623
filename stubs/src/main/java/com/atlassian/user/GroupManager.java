// Stand-in for the host type com.atlassian.user.GroupManager: the groups of the in-memory site and their members.
package com.atlassian.user;

import com.atlassian.user.impl.DefaultGroup;
import com.atlassian.user.search.page.DefaultPager;
import com.atlassian.user.search.page.Pager;
import standin.HostService;
import standin.Site;

import java.util.stream.Collectors;

@HostService({"groupManager"})
public class GroupManager {
    private final Site site;

    public GroupManager(Site site) { this.site = site; }

    public Group getGroup(String groupName) throws EntityException { return site.hasGroup(groupName) ? new DefaultGroup(groupName.toLowerCase()) : null; }

    public Pager<Group> getGroups() throws EntityException {
        return new DefaultPager<>(site.groups().stream().map(DefaultGroup::new).collect(Collectors.toList()));
    }

    public Pager<Group> getGroups(User user) throws EntityException {
        return new DefaultPager<>(site.groupsOf(user.getName()).stream().map(DefaultGroup::new).collect(Collectors.toList()));
    }

    public Pager<String> getMemberNames(Group group) throws EntityException { return new DefaultPager<>(site.members(group.getName())); }

    public boolean hasMembership(Group group, User user) throws EntityException {
        return group != null && user != null && site.isMember(group.getName(), user.getName());
    }

}

// Stand-in for the host type com.atlassian.confluence.user.UserAccessor: finds users of the in-memory site, their
// groups and preferences; authenticates against the site data's passwords.
package com.atlassian.confluence.user;

import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.Group;
import com.atlassian.user.User;
import com.atlassian.user.search.page.DefaultPager;
import com.atlassian.user.search.page.Pager;
import standin.HostService;
import standin.Site;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

@HostService({"userAccessor"})
public class UserAccessor {
    private final Site site;
    private final Map<String, String> passwords = new HashMap<>();
    private final Set<String> deactivated = new HashSet<>();

    public UserAccessor(Site site) { this.site = site; }

    public ConfluenceUser getUserByName(String name) { return site.user(name); }

    public ConfluenceUser getUserByKey(UserKey key) { return key == null ? null : site.userByKey(key.getStringValue()); }

    public ConfluenceUser getExistingUserByKey(UserKey key) { return getUserByKey(key); }

    public boolean exists(String name) { return site.user(name) != null; }

    public List<ConfluenceUser> getUsers() { return List.copyOf(site.users()); }

    public Pager<String> getUserNames() { return new DefaultPager<>(site.users().stream().map(User::getName).collect(Collectors.toList())); }

    public ConfluenceUser createUser(ConfluenceUserImpl user, String password) {
        site.addUser(user);
        passwords.put(user.getName().toLowerCase(), password);
        if (site.hasGroup(Site.USERS)) site.addMember(Site.USERS, user.getName());
        return user;
    }

    public void setPassword(String name, String password) { passwords.put(name.toLowerCase(), password); }

    public boolean authenticate(String name, String password) {
        return name != null && site.user(name) != null && !isDeactivated(name) && password != null
                && password.equals(passwords.get(name.toLowerCase()));
    }

    public boolean isDeactivated(String name) { return name != null && deactivated.contains(name.toLowerCase()); }

    public boolean isDeactivated(User user) { return user != null && isDeactivated(user.getName()); }

    public List<String> getGroupNames(User user) { return user == null ? List.of() : site.groupsOf(user.getName()); }

    public List<Group> getGroupsByGroupNames(List<String> names) {
        return names.stream().filter(site::hasGroup).map(com.atlassian.user.impl.DefaultGroup::new).collect(Collectors.toList());
    }

    public boolean hasMembership(String groupName, String userName) { return site.isMember(groupName, userName); }

    public boolean hasMembership(Group group, User user) { return group != null && user != null && site.isMember(group.getName(), user.getName()); }

    public boolean hasMembership(String groupName, User user) { return user != null && site.isMember(groupName, user.getName()); }

    public ProfilePictureInfo getUserProfilePicture(User user) { return new ProfilePictureInfo(user); }

    /** Every user (and anonymous, null) has the host's time zone (system property user.timezone, else the JVM's). */
    private final Map<String, com.opensymphony.module.propertyset.PropertySet> propertySets = new HashMap<>();

    /** The user's preferences as a property set (kept in memory per user). */
    public synchronized com.opensymphony.module.propertyset.PropertySet getPropertySet(User user) {
        // Property sets here live only in this object's memory and are lost when it goes away,
        // unlike Confluence, which keeps a user's property set in its database.
        if (user == null) return null;
        return propertySets.computeIfAbsent(user.getName().toLowerCase(), n -> {
            com.opensymphony.module.propertyset.memory.MemoryPropertySet propertySet = new com.opensymphony.module.propertyset.memory.MemoryPropertySet();
            propertySet.init(new HashMap<>(), new HashMap<>());
            return propertySet;
        });
    }

    // This stub ignores the user argument, so every user gets the JVM's default time zone, unlike
    // Confluence, where a user's own preference can set a different time zone.
    public ConfluenceUserPreferences getConfluenceUserPreferences(User user) {
        return new ConfluenceUserPreferences(com.atlassian.confluence.core.TimeZone.getInstance(java.util.TimeZone.getDefault().getID()));
    }

    private final Map<String, Map<String, Object>> preferences = new java.util.concurrent.ConcurrentHashMap<>();

    /** The user's named preferences (kept in memory per user). */
    public com.atlassian.core.user.preferences.UserPreferences getUserPreferences(User user) {
        if (user == null) return null;
        return new com.atlassian.core.user.preferences.UserPreferences(
                preferences.computeIfAbsent(user.getName().toLowerCase(), n -> new java.util.concurrent.ConcurrentHashMap<>()));
    }
}

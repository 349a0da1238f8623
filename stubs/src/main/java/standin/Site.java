/*
 * Keeps the whole site in memory: content entities by id, spaces by key, users by lower-cased name
 * and groups as sets of lower-cased names, with ids drawn from one counter so the first id handed
 * out is 1001. Every public method except nextId locks on the instance, and the listing methods
 * return new lists, so a caller may iterate while others write. store and addSpace assign an id
 * only when it is 0, and removing a user also drops that name from every group.
 */
package standin;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * The in-memory site of the host: every content entity (all versions), space, user and group, with ids. The host
 * stand-in managers (PageManager, SpaceManager, UserAccessor, ...) read and write here.
 */
@HostService({"standinSite"})
public class Site {
    public static final String ADMINISTRATORS = "confluence-administrators";
    public static final String USERS = "confluence-users";

    private final AtomicLong ids = new AtomicLong(1000);
    private final Map<Long, ContentEntityObject> content = new LinkedHashMap<>();
    private final Map<String, Space> spaces = new LinkedHashMap<>();
    private final Map<String, ConfluenceUserImpl> users = new LinkedHashMap<>();
    // group names are kept and matched in lower case, as Confluence does
    private final Map<String, Set<String>> groups = new LinkedHashMap<>();

    public long nextId() { return ids.incrementAndGet(); }

    /** Gives the entity an id when it has none and stores it. */
    public synchronized <T extends ContentEntityObject> T store(T entity) {
        if (entity.getId() == 0) entity.setId(nextId());
        content.put(entity.getId(), entity);
        return entity;
    }

    public synchronized void forget(ContentEntityObject entity) { content.remove(entity.getId()); }

    public synchronized ContentEntityObject get(long id) { return content.get(id); }

    public synchronized <T> List<T> all(Class<T> type) {
        return content.values().stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }

    public synchronized Space space(String key) { return key == null ? null : spaces.get(key); }

    public synchronized Space addSpace(Space space) {
        if (space.getId() == 0) space.setId(nextId());
        if (space.getDescription() != null && space.getDescription().getId() == 0) space.getDescription().setId(nextId());
        spaces.put(space.getKey(), space);
        return space;
    }

    public synchronized void removeSpace(String key) { spaces.remove(key); }

    public synchronized Collection<Space> spaces() { return new ArrayList<>(spaces.values()); }

    public synchronized ConfluenceUser user(String name) { return name == null ? null : users.get(name.toLowerCase()); }

    public synchronized ConfluenceUser userByKey(String key) {
        return users.values().stream().filter(u -> u.getKey() != null && u.getKey().getStringValue().equals(key)).findFirst().orElse(null);
    }

    public synchronized ConfluenceUserImpl addUser(ConfluenceUserImpl user) {
        users.put(user.getName().toLowerCase(), user);
        return user;
    }

    public synchronized void removeUser(String name) {
        users.remove(name.toLowerCase());
        groups.values().forEach(members -> members.remove(name.toLowerCase()));
    }

    public synchronized Collection<ConfluenceUser> users() { return new ArrayList<>(users.values()); }

    public synchronized boolean hasGroup(String group) { return group != null && groups.containsKey(group.toLowerCase()); }

    public synchronized void addGroup(String group) { groups.computeIfAbsent(group.toLowerCase(), g -> new LinkedHashSet<>()); }

    public synchronized void removeGroup(String group) { groups.remove(group.toLowerCase()); }

    public synchronized Collection<String> groups() { return new ArrayList<>(groups.keySet()); }

    public synchronized void addMember(String group, String userName) {
        groups.computeIfAbsent(group.toLowerCase(), g -> new LinkedHashSet<>()).add(userName.toLowerCase());
    }

    // the members of a group named in any case (null when there is no such group)
    private Set<String> memberSetOf(String group) { return group == null ? null : groups.get(group.toLowerCase()); }

    public synchronized void removeMember(String group, String userName) {
        Set<String> members = memberSetOf(group);
        if (members != null) members.remove(userName.toLowerCase());
    }

    public synchronized List<String> members(String group) {
        Set<String> members = memberSetOf(group);
        return members == null ? List.of() : new ArrayList<>(members);
    }

    public synchronized boolean isMember(String group, String userName) {
        Set<String> members = memberSetOf(group);
        return members != null && userName != null && members.contains(userName.toLowerCase());
    }

    public synchronized List<String> groupsOf(String userName) {
        return groups.entrySet().stream().filter(e -> userName != null && e.getValue().contains(userName.toLowerCase()))
                .map(Map.Entry::getKey).collect(Collectors.toList());
    }
}

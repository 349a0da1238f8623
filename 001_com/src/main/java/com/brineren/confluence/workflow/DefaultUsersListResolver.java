/*
 * Turns comma-separated lists of user names, group names, the watchers keyword and value
 * references into Confluence users and groups, and also renders and validates such lists. Value
 * references are first expanded through a ValueReferenceResolver by resolveValues, recursively and
 * with a depth cap. getUsersGroupsResolvedInternal then sorts each resulting name into an ordered
 * user map or group map. getValueAsUsersSet can afterwards add group members to the user map while
 * enforcing the configured maximum user count. A DefaultConfig built by each public entry point
 * decides whether groups are expanded, whether the limit applies, and whether failures are thrown,
 * logged or kept.
 */
package com.brineren.confluence.workflow;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.user.Entity;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.search.page.Pager;
import com.brineren.confluence.adhoc.notification.AdhocNotificationService;
import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.workflow.model.ValueReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DefaultUsersListResolver implements UsersListResolver {

    private static final Logger log = LoggerFactory.getLogger(DefaultUsersListResolver.class);

    /**
     * Marker that getAsUser looks for inside a resolved value holding a user link; the user name
     * is read from just after it up to the next double quote.
     */
    public static final String USER_LINK_SEGMENT = "/display/";

    /**
     * Keyword standing for the current page's watchers. Resolution compares it ignoring case, but
     * valueReferenceToWiki compares it exactly.
     */
    private static final String WATCHERS = "watchers";

    /**
     * Depth cap for recursive reference resolution. It stops a chain of references that keeps
     * resolving to further references, for example one that points back to itself.
     */
    private static final int MAX_RESOLVE_VALUES_ITERATIONS = 10;

    /**
     * Looks up users by name throughout; a null result is treated as "no such user".
     */
    private final UserAccessor userAccessor;

    /**
     * Source of groups and of their paged member lists.
     */
    private final GroupManager groupManager;

    private final WorkflowAdvancedConfigurationManager workflowAdvancedConfigurationManager;

    private final AdhocNotificationService adhocNotificationService;

    public DefaultUsersListResolver(@ComponentImport UserAccessor userAccessor,
                                    @ComponentImport GroupManager groupManager,
                                    WorkflowAdvancedConfigurationManager workflowAdvancedConfigurationManager,
                                    AdhocNotificationService adhocNotificationService) {
        this.userAccessor = userAccessor;
        this.groupManager = groupManager;
        this.workflowAdvancedConfigurationManager = workflowAdvancedConfigurationManager;
        this.adhocNotificationService = adhocNotificationService;
    }

    /**
     * Return user value as an array of users
     */
    @Override
    public ConfluenceUser[] getValueAsUsers(ValueReferenceResolver resolver, AbstractPage page,
            String valueReferences) throws WorkflowException {
        return getValueAsUsers(resolver, page, valueReferences, false);
    }

    @Override
    public ConfluenceUser[] getValueAsUsers(ValueReferenceResolver resolver, AbstractPage page,
            String valueReferences, boolean ignoreExceptions) throws WorkflowException {
        return getValueAsUsers(resolver, page, valueReferences, ignoreExceptions, false);
    }

    @Override
    public ConfluenceUser[] getValueAsUsers(ValueReferenceResolver resolver, AbstractPage page,
                                            String valueReferences, boolean ignoreExceptions, boolean isRestrictionsMacro) throws WorkflowException {
        // ignoreExceptions=false keeps EXCEPTION_RESOLVER, so a failure to expand the user list is
        // rethrown. ignoreExceptions=true switches to ERROR_LOG, which only logs that failure.
        ResolverErrorHandling errorHandling = ResolverErrorHandling.EXCEPTION_RESOLVER;
        if(ignoreExceptions) {
            errorHandling = ResolverErrorHandling.ERROR_LOG;
        }
        // The config expands group members, and because DefaultConfig sets ignoreUserLimit to the
        // inverse of expandGroupMembers, it also enforces the maximum user count.
        Config config = new DefaultConfig(true, errorHandling, isRestrictionsMacro);
        List<ConfluenceUser> usersIncludingGroupMembers = getValueAsUsersSet(resolver, page, valueReferences, config)
                .getUsersIncludingGroupMembers();
        return usersIncludingGroupMembers.toArray(new ConfluenceUser[usersIncludingGroupMembers.size()]);
    }

    @Override
    public String[] getValueAsUserNames(ValueReferenceResolver resolver, AbstractPage page, String valueReferences, boolean expandGroupMembers)
            throws WorkflowException {
        Config config = new DefaultConfig(expandGroupMembers, ResolverErrorHandling.EXCEPTION_RESOLVER);
        // Group members are expanded only when expandGroupMembers is true. The map keys are the
        // names as written in the input, or the member names for expanded groups, so the result
        // holds one entry per distinct key.
        Collection<String> names = getValueAsUsersSet(resolver, page, valueReferences, config)
                .getUsersMapIncludingGroupMembers().keySet();
        String[] userNames = names.toArray(new String[names.size()]);
        // Sorting gives a stable alphabetical order instead of the map's insertion order.
        Arrays.sort(userNames);
        return userNames;
    }

    @Override
    public String[] getValueAsUserKeys(ValueReferenceResolver resolver, AbstractPage page, String valueReferences) throws WorkflowException {
        // Uses the log-and-continue mode with the restrictions flag set. Unknown names then only
        // produce a warning, and when group lookup fails for a plain name it is tolerated rather
        // than thrown.
        ConfluenceUser[] users = getValueAsUsers(resolver, page, valueReferences, true, true);
        return Arrays.stream(users)
                .map(user -> user.getKey().getStringValue())
                .toArray(String[]::new);
    }

    @Override
    public UserGroupResolved getUsersGroupsResolved(ValueReferenceResolver resolver, AbstractPage page,
            String valueReferences, boolean ignoreExceptions) throws WorkflowException {
        // Neither config expands groups or enforces the limit, so getValueAsUsersSet does not call
        // expandUsers here. The flag only changes whether a missing group found during resolution
        // is tolerated (EXCEPTION_RESOLVER) or always thrown (EXCEPTION_ALL).
        return getValueAsUsersSet(resolver, page, valueReferences,
                ignoreExceptions ? new DefaultConfig() : new DefaultConfig(ResolverErrorHandling.EXCEPTION_ALL));
    }

    @Override
    public UserGroupResolved getUsersGroupsResolvedPreserveType(String usergroups, String preserveType) throws WorkflowException {
        // With no resolver the text is split literally, and with no page the watchers keyword adds
        // nothing. preserveType picks the handling mode, which may keep unresolved value
        // references as users or as groups.
        return getValueAsUsersSet(null, null, usergroups, new DefaultConfig(preserveType));
    }

    @Override
    public Collection<Entity> getValueAsUsersOrGroups(ValueReferenceResolver resolver, String valueReferences)
            throws WorkflowException {

        // Users come first, then groups, each in input order; groups are not expanded into
        // members.
        return getValueAsUsersSet(resolver, null, valueReferences, new DefaultConfig(ResolverErrorHandling.EXCEPTION_RESOLVER)).getLinkedUsersAndGroups();
    }

    @Override
    public List<Group> getValueAsGroups(ValueReferenceResolver resolver, String valueReference) throws WorkflowException {
        List<Group> groups = new ArrayList<Group>();
        List<String> groupNames;
        // With a resolver, failing references are not ignored: a reference that resolves to blank
        // stays in the list as its own text and then fails the group lookup below.
        if (resolver != null) {
            groupNames = new ArrayList<String>();
            resolveValues(groupNames, resolver, valueReference, false);
        } else {
            groupNames = Arrays.asList(MiscUtils.splitAndTrim(valueReference));
        }

        for (String groupName : groupNames) {
            // ignoreExceptions=false, so the first name that is not an existing group aborts the
            // whole call with WorkflowUserException.
            Group group = getGroup(groupName, false);
            groups.add(group);
        }

        return groups;
    }

    @Override
    public List<ConfluenceUser> getAsUsers(String userNames) {
        List<ConfluenceUser> users = new ArrayList<ConfluenceUser>();
        for (String name : MiscUtils.splitAndTrim(userNames)) {
            ConfluenceUser user = userAccessor.getUserByName(name);
            if (user != null) {
                users.add(user);
            }
        }
        return users;
    }

    @Override
    public void checkUsers(String userNames) throws WorkflowException {
        for (String name : MiscUtils.splitAndTrim(userNames)) {
            // Value references are skipped because they can only be checked once resolved against
            // a page.
            if (!ValueReference.isValueReference(name)) {
                ConfluenceUser user = userAccessor.getUserByName(name);
                if (user == null) {
                    throw new WorkflowUserException("user " + name + " does not exist");
                }
            }
        }
    }

    @Override
    public String valueReferenceToWiki(String reference) throws WorkflowException {
        // Blank or null input renders as an empty string.
        if (!StringUtils.isNotBlank(reference)) {
            return "";
        }
        if (reference.equals(WATCHERS)) {
            return "_page watchers_";
        } else {
            // A name that is neither a user nor an existing group makes getGroup throw, so the
            // group markup is returned only for real groups.
            if (userAccessor.getUserByName(reference) == null) {
                getGroup(reference, false);
                return "group {{" + reference + "}}";
            } else {
                return "[~" + reference + "]";
            }
        }
    }

    @Override
    public String usersReferenceToWiki(ValueReferenceResolver resolver, String reference, String separator) throws WorkflowException {
        if (!StringUtils.isNotBlank(reference)) {
            return "";
        }
        // Splits on raw commas and trims each part. With separator " and ", input "u1, u2, u3"
        // becomes "[~u1], [~u2] and [~u3]": ", " joins the middle entries and the separator goes
        // only before the last one.
        String[] references = reference.split(",");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < references.length; i++) {
            String ref = references[i].trim();
            if (i > 0) {
                if (i == references.length - 1) {
                    sb.append(separator);
                } else {
                    sb.append(", ");
                }
            }
            // Value references are shown through their own text form; anything else is checked and
            // rendered as a user mention or group.
            if (ValueReference.isValueReference(ref)) {
                sb.append(ValueReference.referenceToString(ref, resolver));
            } else {
                sb.append(valueReferenceToWiki(ref));
            }
        }

        return sb.toString();
    }

    @Override
    public void validateReference(ValueReferenceResolver resolver, String value, boolean isUser, boolean isGroup) throws WorkflowException {
        List<String> resolvedValues = new ArrayList<String>();

        // Failing references are ignored here, so a reference that resolves to blank is dropped.
        // If nothing remains, the loop does not run and validation passes.
        resolveValues(resolvedValues, resolver, value, true);

        // The values are checked in order, and the first outcome decides. An existing user (when
        // users are allowed) returns at once. When groups are allowed, getGroup throws for a
        // non-group and an existing group moves on to the next value. Otherwise the first value
        // that is not a user throws.
        for (String resolvedValue : resolvedValues) {
            if (isUser) {
                if (userAccessor.getUserByName(resolvedValue) != null) {
                    return; // an user was found, do not need to continue trying.
                }
            }
            if (isGroup) {
                /*
                 * getGroup throws an exception if the group does not exist
                 */
                getGroup(resolvedValue, false);
            } else {
                throw new WorkflowUserException("brineren.awp.container.workflowparameters.error.invaliduser",
                                                resolvedValue);
            }
        }
    }

    @Override
    public List<String> getUsersFromGroup(String name, Integer overrideMaximumNumOfUsers) throws WorkflowException {
        Group group = getGroup(name, false);
        Pager<String> pager = null;
        // An explicit override wins over the configured maximum. A null override falls back to
        // getMaxHandledUsers.
        int limit = overrideMaximumNumOfUsers != null ? overrideMaximumNumOfUsers : getMaxHandledUsers();
        try {
            pager = groupManager.getMemberNames(group);
        } catch (EntityException e) {
            throw new WorkflowUserException("Error retrieving group name " + name);
        }
        List<String> allUsers = new ArrayList<String>();
        // Reads the member pages one at a time until the limit is passed or the last page is
        // reached.
        for (;;) {
            allUsers.addAll(pager.getCurrentPage());
            // The check runs after a whole page is added, so the list can briefly overshoot. With
            // a limit of 100 and pages of 60, the second page gives 120 and the first 100 are
            // returned. Exactly 100 members would be returned in full.
            if (allUsers.size() > limit) {
                // subList returns a view backed by allUsers, not a separate copy.
                return allUsers.subList(0, limit);
            }
            if (pager.onLastPage()) {
                return allUsers;
            }
            pager.nextPage();
        }
    }

    @Override
    public int getMaxHandledUsers() {
        return workflowAdvancedConfigurationManager.getMaxHandledUsers();

    }

    @Override
    public void throwMaxHandledUsersLimitReachedError() throws WorkflowUserException {
        throw new WorkflowUserException("The workflow engine cannot handle more than " + getMaxHandledUsers() + " users");
    }

    private UserGroupResolved getValueAsUsersSet(ValueReferenceResolver resolver, AbstractPage page,
            String names, Config config) throws WorkflowException {
        UserGroupResolved userGroupResolved = getUsersGroupsResolvedInternal(resolver, page, names, config);
        try {
            // expandUsers is needed when members must be added or the user limit must be checked.
            // With DefaultConfig, ignoreUserLimit is the inverse of expandGroupMembers, so both
            // conditions hold or fail together.
            if(config.isExpandGroupMembers() || !config.isIgnoreUserLimit()) {
                ((DefaultUserGroupResolved)userGroupResolved).expandUsers(config.isExpandGroupMembers(), config.isIgnoreUserLimit());
            }
        } catch (WorkflowException we) {
            // EXCEPTION_ALL and EXCEPTION_RESOLVER rethrow the failure, ERROR_LOG logs it, and the
            // other handling modes drop it. When the failure is dropped, the expanded map stays
            // unset, and the accessors then fall back to the directly named users only.
            if(!config.isIgnoreResolverExceptions()) {
                throw we;
            } else if (config.getErrorHandling().equals(ResolverErrorHandling.ERROR_LOG)) {
                log.error(we.getMessage(), we);
            }
        }

        return userGroupResolved;
    }

    /**
     * Resolve the comma-separated names into the users and groups they refer to
     */
    private UserGroupResolved getUsersGroupsResolvedInternal(ValueReferenceResolver resolver, AbstractPage page,
            String names, Config config) throws WorkflowException {
        LinkedHashMap<String, ConfluenceUser> usersMap = new LinkedHashMap<String, ConfluenceUser>();
        LinkedHashMap<String, Group> groupsMap = new LinkedHashMap<String, Group>();
        List<String> resolvedNames;

        if (resolver != null) {
            resolvedNames = new ArrayList<String>();
            try {
                // resolveValues keeps failing references only when the mode is EXCEPTION_ALL.
                // Every other mode drops references that resolve to blank.
                resolveValues(resolvedNames, resolver, names, config.isIgnoreAllExceptions());
            } catch (WorkflowException e) {
                // log at this point for context
                log.error("Error resolving value/s: " + names + " in page: " + (page != null ? page.getId() : null), e);
                // throw it again to be handled elsewhere
                throw e;
            }
        } else {
            resolvedNames = Arrays.asList(MiscUtils.splitAndTrim(names));
        }

        for (String name : resolvedNames) {
            // The watchers keyword is matched case-insensitively and adds the watcher users under
            // their own names, never as a group.
            if (name.trim().equalsIgnoreCase(WATCHERS)) {
                appendWatchers(page, usersMap);
            } else {
                // A name already resolved to a user is not looked up again. For groups, a repeated
                // name just overwrites the same map entry, which keeps its first position.
                if (usersMap.get(name) == null) {
                    ConfluenceUser user = null;
                    Group group = null;
                    boolean isValueReference = ValueReference.isValueReference(name);

                    try {
                        // The name is tried as a user first and as a group only if the user lookup
                        // throws. A name that is both a user and a group is therefore treated as a
                        // user.
                        user = getAsUser(name);
                    } catch (WorkflowException e) {
                        // A missing group is tolerated only when the mode is not EXCEPTION_ALL and
                        // the name is a value reference or the call comes from the restrictions
                        // macro. In every other case getGroup throws and the whole resolution
                        // fails.
                        group = getGroup(name,
                                         config.isIgnoreAllExceptions() && (isValueReference || config.isRestrictionsMacro())); // don't throw the exception in case of value reference
                    }

                    // The name goes into the user map when a user was found, or when it is a value
                    // reference and the mode is PRESERVE_UNRESOLVED_AS_USERS. In the second case
                    // it is kept under its own name with a null user.
                    if (user == null
                            && (!isValueReference
                                || config.getErrorHandling() != ResolverErrorHandling.PRESERVE_UNRESOLVED_AS_USERS)) {
                        // Likewise, the name goes into the group map when a group was found, or
                        // when it is a value reference kept by PRESERVE_UNRESOLVED_AS_GROUPS, in
                        // which case its value is null.
                        if (group == null &&
                            (!isValueReference
                             || config.getErrorHandling() != ResolverErrorHandling.PRESERVE_UNRESOLVED_AS_GROUPS)) {

                            // A name that ends up in neither map is reported only in ERROR_LOG
                            // mode. It is logged as a warning for the restrictions macro and as an
                            // error otherwise; other modes drop it silently.
                            if(user == null && group == null && config.getErrorHandling() == ResolverErrorHandling.ERROR_LOG) {
                                if(config.isRestrictionsMacro()) {
                                    log.warn("Attempting to set/add/remove restriction failed for user/group was not found:" + name);
                                }
                                else {
                                    log.error("User/group was not found:" + name);
                                }
                            }
                        } else {
                            groupsMap.put(name, group);
                        }
                    } else {
                        usersMap.put(name, user);
                    }
                }
            }
        }
        return new DefaultUserGroupResolved(usersMap, groupsMap);
    }

    private Group getGroup(String name, boolean ignoreExceptions) throws WorkflowUserException {
        Group group = null;
        try {
            // Any failure of the group lookup counts the same as "group not found".
            group = groupManager.getGroup(name);
        } catch (Exception e) {
            // ignore this.
        }
        if (group == null && !ignoreExceptions) {
            // The message key with the name as argument is thrown whenever the group is missing
            // and exceptions are not ignored.
            throw new WorkflowUserException("brineren.awp.container.workflowparameters.error.invaliduserorgroup", name);
        }
        return group;
    }

    /**
     * Resolve value/s returning an individual value for each reference
     */
    private void resolveValues(
                               List<String> values, ValueReferenceResolver resolver, String valueReferences,
                               boolean ignoreFailingValueRefs) throws WorkflowException {
        // The entry point starts at depth 0 and appends to the caller's list, so several calls can
        // fill the same list.
        resolveValues(values, resolver, valueReferences, ignoreFailingValueRefs, 0);
    }

    /**
     * Resolve value/s returning an individual value for each reference
     *
     */
    private void resolveValues(List<String> values, ValueReferenceResolver resolver, String valueReferences,
                               boolean ignoreFailingValueRefs, int loopIterations) throws WorkflowException {
        // Author, poster, creator and modifier references are special: their resolved value is
        // kept only if it names an existing user.
        Set<String> specialValueRefs = new HashSet<String>(Arrays.asList(MiscUtils.splitAndTrim("@author@, @poster@, @creator@, @modifier@")));

        String[] vals = MiscUtils.splitAndTrim(valueReferences);

        for (String val : vals) {
            // Without a resolver, references are treated as plain names and copied through like
            // any other non-blank value.
            if (ValueReference.isValueReference(val) && (resolver != null)) {
                String newResolvedValue = resolver.getValue(val);

                // A reference that the resolver returns unchanged cannot be resolved further and
                // is kept as written. This also stops the recursion for it.
                if (val.equals(newResolvedValue)) {
                    values.add(val);
                } else if (specialValueRefs.contains(val)) {
                    try {
                        getAsUser(newResolvedValue);
                        values.add(newResolvedValue);
                    } catch (WorkflowException ex) {
                        if (log.isDebugEnabled()) {
                            log.debug("Resolving the special value reference '" + val + "' with a value of '"
                                      + newResolvedValue + "' failed (not possible to find that user).");
                        }
                    }
                } else if (StringUtils.isBlank(newResolvedValue) && !ignoreFailingValueRefs) {
                    values.add(val);
                } else {
                    // Depth 0 is the top-level call, so the check allows ten nested expansions. A
                    // reference chain such as @a@ -> @b@ -> @a@ keeps recursing until this throws.
                    if(loopIterations >= MAX_RESOLVE_VALUES_ITERATIONS) {
                        log.error("Maximum number of iterations reached attempting to resolve value/s: " + newResolvedValue);
                        throw new WorkflowException("Maximum number of iterations reached attempting to resolve value/s: " + newResolvedValue);
                    }
                    // The resolved text may itself hold several comma-separated names and
                    // references, and each one is expanded in turn.
                    resolveValues(values, resolver, newResolvedValue, ignoreFailingValueRefs, loopIterations + 1);
                }
            } else {
                // Blank plain entries are skipped.
                if (StringUtils.isNotBlank(val)) {
                    values.add(val);
                }
            }
        }

    }

    private ConfluenceUser getAsUser(String resolvedName) throws WorkflowException {
        if (StringUtils.isBlank(resolvedName)) {
            throw new WorkflowUserException("User name not set (" + trimReferenceMarkers(resolvedName) + ")");
        }

        // A value that contains "@" and a user link is cut down to the link target. For example,
        // "@x@ href=\"/display/~user1\"" becomes "~user1", and the next step turns that into
        // "user1".
        if (resolvedName.contains("@")) {
            int ix = resolvedName.indexOf(USER_LINK_SEGMENT);
            if (ix >= 0) {
                ix += USER_LINK_SEGMENT.length();
                int lix = resolvedName.indexOf('\"', ix);
                if (lix >= 0) {
                    resolvedName = resolvedName.substring(ix, lix).trim();
                }
            }
        }
        // strip wiki user link markers
        resolvedName = resolvedName.replaceAll("\\~|\\[|\\]", "");
        ConfluenceUser user = userAccessor.getUserByName(resolvedName);
        // Callers rely on this exception to signal "not a user"; getUsersGroupsResolvedInternal
        // catches it and then tries the name as a group.
        if (user == null) {
            throw new WorkflowUserException("invalid user name " + resolvedName);

        }
        return user;
    }

    @Override
    public UsersReference makeUsersReference(String value) {
        // Sorts names into users and groups for storage. Value references (starting and ending
        // with "@") are never looked up here and count as users. A name whose group lookup throws
        // EntityException is left out of both lists.
        String[] values = MiscUtils.splitAndTrim(value);
        List<String> users = new ArrayList<String>();
        List<String> groups = new ArrayList<String>();
        for (String name : values) {
            boolean isGroup = false;
            try {
                boolean isValueReference = name.startsWith("@") && name.endsWith("@");
                if (!isValueReference && (groupManager.getGroup(name) != null)) {
                    isGroup = true;
                }
                if (isGroup) {
                    groups.add(name);
                } else {
                    users.add(name);
                }
            } catch (EntityException e) {
                // ignored
            }
        }
        return new UsersReference(users, groups);
    }

    @Override
    public UsersReference makeGroupsReference(String value) {
        String[] groupsValues = MiscUtils.splitAndTrim(value);
        List<String> users = new ArrayList<String>();
        List<String> groups = new ArrayList<String>();
        for (String name : groupsValues) {
            boolean isGroup = false;
            try {
                // The mirror of makeUsersReference: here value references count as groups, and
                // only non-existent plain names go to the user list.
                boolean isValueReference = name.startsWith("@") && name.endsWith("@");
                if (isValueReference || (groupManager.getGroup(name) != null)) {
                    isGroup = true;
                }
                if (isGroup) {
                    groups.add(name);
                } else {
                    users.add(name);
                }
            } catch (EntityException e) {
                // ignored
            }
        }
        return new UsersReference(users, groups);
    }

    private void appendWatchers(AbstractPage page, LinkedHashMap<String, ConfluenceUser> users) {
        // Without a page there are no watchers, so the keyword adds nothing.
        if (page == null) {
            return;
        }
        Set<ConfluenceUser> watchers = adhocNotificationService.getContentWatchers(page, null, true, null, null);

        // Watchers are keyed by user name. A watcher already present under that exact key is
        // overwritten in place and keeps its earlier position.
        watchers.forEach(watcher -> users.put(watcher.getName(), watcher));
    }

    private String trimReferenceMarkers(String reference) {
        // Strips the leading marker and, if present, the trailing "@", so "@x@" becomes "x".
        // Non-references are returned unchanged.
        if (ValueReference.isValueReference(reference)) {
            if (reference.endsWith("@")) {
                return reference.substring(1, reference.length() - 1);
            } else {
                return reference.substring(1);
            }
        }

        return reference;
    }

    /**
     * Inner, non-static class, so it can reach the outer userAccessor, groupManager and user
     * limit. The direct user and group maps are fixed at construction. The expanded map is filled
     * only by a successful expandUsers call.
     */
    public class DefaultUserGroupResolved implements UserGroupResolved {

        private final LinkedHashMap<String, ConfluenceUser> userMap;
        /**
         * Stays null until expandUsers completes. The accessors use null to decide whether they
         * must expand lazily.
         */
        private LinkedHashMap<String, ConfluenceUser> usersMapAppendingGroupsMembers;
        private final LinkedHashMap<String, Group> groupMap;

        public DefaultUserGroupResolved(LinkedHashMap<String, ConfluenceUser> userMap,
                LinkedHashMap<String, Group> groupMap) {
            this.userMap = userMap;
            this.groupMap = groupMap;
        }

        /**
         * Starts from the directly named users and adds the members of each group. When the limit
         * is enforced, both the direct count and the running total are checked. With a maximum of
         * 50, 10 direct users and a group of 45 new members, it throws on the 41st member added,
         * because the total then reaches 51.
         */
        public void expandUsers(boolean expandGroupMembers, boolean ignoreUserLimit) throws WorkflowUserException {
            LinkedHashMap<String, ConfluenceUser> totalUsers = new LinkedHashMap<String, ConfluenceUser>();

            // The directly named users are checked first, so an over-limit list fails before any
            // group is read.
            if(!ignoreUserLimit && userMap.size() > getMaxHandledUsers()) {
                throwMaxHandledUsersLimitReachedError();
            }

            totalUsers.putAll(userMap);

            if (expandGroupMembers) {

                for (Map.Entry<String, Group> groupEntry : groupMap.entrySet()) {
                    Pager<String> pager;
                    try {
                        pager = groupManager.getMemberNames(groupEntry.getValue());
                    } catch (EntityException e) {
                        // A group whose members cannot be listed is skipped without error.
                        continue;
                    }

                    for (String userName : pager) {

                        // Members already named directly keep their original entries. A member
                        // found in several groups is simply overwritten in place.
                        if (userMap.get(userName) == null) {
                            ConfluenceUser user = userAccessor.getUserByName(userName);
                            if (user != null) {
                                totalUsers.put(userName, user);
                                if(!ignoreUserLimit && totalUsers.size() > getMaxHandledUsers()) {
                                    throwMaxHandledUsersLimitReachedError();
                                }
                            }
                        }
                    }
                }
            }
            // Assigned only when no limit error was thrown, so a failed expansion leaves the field
            // null.
            usersMapAppendingGroupsMembers = totalUsers;
        }

        @Override
        public List<ConfluenceUser> getUsersOnly() {
            return userMap != null ? new ArrayList<ConfluenceUser>(userMap.values()) : new ArrayList<ConfluenceUser>();
        }

        @Override
        public List<Group> getGroupsOnly() {
            return groupMap != null ? new ArrayList<Group>(groupMap.values()) : new ArrayList<Group>();
        }

        @Override
        public Map<String, Group> getGroupsOnlyMap() {
            return groupMap;
        }

        @Override
        public Map<String, ConfluenceUser> getUsersOnlyMap() {
            return userMap;
        }

        @Override
        public List<ConfluenceUser> getUsersIncludingGroupMembers() {

            // With these arguments no group is read and no limit is checked, so the lazy path just
            // copies the direct users.
            if (usersMapAppendingGroupsMembers == null) {
                try {
                    expandUsers(false, true);
                } catch (WorkflowUserException e) {
                    e.printStackTrace();
                }
            }

            return usersMapAppendingGroupsMembers != null
                    ? new ArrayList<ConfluenceUser>(usersMapAppendingGroupsMembers.values())
                    : new ArrayList<ConfluenceUser>();
        }

        @Override
        public Map<String, ConfluenceUser> getUsersMapIncludingGroupMembers() {
            if(usersMapAppendingGroupsMembers == null) {
                try {
                    expandUsers(false, true);
                } catch (WorkflowUserException e) {
                    e.printStackTrace();
                }
            }
            // Unlike getUsersIncludingGroupMembers, this returns the internal map itself rather
            // than a copy.
            return usersMapAppendingGroupsMembers!=null?usersMapAppendingGroupsMembers:new LinkedHashMap<String, ConfluenceUser>();
        }

        @Override
        public Collection<Entity> getLinkedUsersAndGroups() {

            // Users come before groups, each in insertion order. Entries kept by the preserve
            // modes can be null.
            Collection<Entity> list = new ArrayList<Entity>();
            list.addAll(userMap.values());
            list.addAll(groupMap.values());
            return list;
        }

    }

    /**
     * Immutable after construction in practice. Each public resolver method picks one of its
     * constructors to set group expansion, the user limit and the error handling mode.
     */
    public static class DefaultConfig implements Config {

        boolean expandGroupMembers;
        boolean ignoreUserLimit;
        ResolverErrorHandling errorHandling;
        boolean isRestrictionsMacro;

        public DefaultConfig() {
            // The default neither expands groups nor enforces the limit, and it uses
            // EXCEPTION_RESOLVER.
            this(false, ResolverErrorHandling.EXCEPTION_RESOLVER, false);
        }

        public DefaultConfig(boolean expandGroupMembers, ResolverErrorHandling errorHandling){
            this(expandGroupMembers, errorHandling, false);
        }

        public DefaultConfig(ResolverErrorHandling errorHandling) {
            this(false, errorHandling,false);
        }

        public DefaultConfig(String preserveType) {
            // The handling mode is parsed from text by ResolverErrorHandling.fromString.
            this(false, ResolverErrorHandling.fromString(preserveType), false);
        }

        public DefaultConfig(boolean expandGroupMembers, ResolverErrorHandling errorHandling, boolean isRestrictions) {
            this.expandGroupMembers = expandGroupMembers;
            // The user limit is enforced only when group members are expanded, and is ignored
            // otherwise.
            this.ignoreUserLimit = !expandGroupMembers;
            this.errorHandling = errorHandling;
            this.isRestrictionsMacro = isRestrictions;
        }

        @Override
        public boolean isExpandGroupMembers() {
            return expandGroupMembers;
        }

        @Override
        public boolean isIgnoreUserLimit() {
            return ignoreUserLimit;
        }

        @Override
        public ResolverErrorHandling getErrorHandling() {
            return errorHandling;
        }

        @Override
        public boolean isIgnoreResolverExceptions() {
            // True for every mode except EXCEPTION_ALL and EXCEPTION_RESOLVER, for example
            // ERROR_LOG. It decides whether getValueAsUsersSet rethrows a failure to expand the
            // user list.
            return !(errorHandling.equals(ResolverErrorHandling.EXCEPTION_ALL) ||
                     errorHandling.equals(ResolverErrorHandling.EXCEPTION_RESOLVER));
        }

        @Override
        public boolean isIgnoreAllExceptions() {
            // False only for EXCEPTION_ALL. It controls whether failing references are dropped and
            // whether a missing group may be tolerated during resolution.
            return !errorHandling.equals(ResolverErrorHandling.EXCEPTION_ALL);
        }

        @Override
        public boolean isRestrictionsMacro() {
            return isRestrictionsMacro;
        }
    }

}

/*
 * Finds active users for a text query, optionally limited to named users or groups, with some user
 * names excluded. userSearch decides whether to return static results from UserSearchManager, for
 * a blank or too-short query, or to run a search through CrowdService.
 * buildSearchResultsCrowdService combines several restrictions with AND: active users only, a
 * contains-match on the name and email fields, and, when only users are given, exact user-name
 * matches. After the search it drops excluded names and maps each Crowd user to a ConfluenceUser.
 * When groups are given, the filtering happens in memory through filterUsers and userFilterMatch.
 * UserSearchManager does the parsing of the filter strings and builds the final results.
 */
package com.brineren.confluence.users;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.search.query.entity.UserQuery;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestrictionImpl;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.brineren.confluence.adhocworkflows.rest.SearchResources;
import com.brineren.confluence.adhocworkflows.rest.model.UsersQuerySearchResults;
import com.brineren.confluence.workflow.WorkflowAdvancedConfigurationManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrowdSearchManager {

    private static final Logger log = LoggerFactory.getLogger(CrowdSearchManager.class);

    private final WorkflowAdvancedConfigurationManager workflowAdvancedConfigurationManager;
    private final CrowdService crowdService;
    private final UserAccessor userAccessor;
    private final UserSearchManager userSearchManager;

    public CrowdSearchManager(final WorkflowAdvancedConfigurationManager workflowAdvancedConfigurationManager,
                              final CrowdService crowdService,
                              final UserAccessor userAccessor,
                              final UserSearchManager userSearchManager) {
        this.workflowAdvancedConfigurationManager = workflowAdvancedConfigurationManager;
        this.crowdService = crowdService;
        this.userAccessor = userAccessor;
        this.userSearchManager = userSearchManager;
    }

    public UsersQuerySearchResults userSearch(final String query,
                                              final String users,
                                              final String groups,
                                              final String excludedUsers) {

        if (log.isDebugEnabled())
            log.debug("query: " + query + " usersFilter: " + users + " groupsFilter: " + groups + " excludedUsersFilter: " + excludedUsers);

        final UsersQuerySearchResults results;
        if (StringUtils.isNotBlank(query)) {
            // A query shorter than the configured minimum, for example "ab" against a minimum of
            // 3, never reaches Crowd and returns static results with every filter passed as null.
            if (query.length() < workflowAdvancedConfigurationManager.getUserSearchMinCharacters()) {
                // If the minimum criteria has not been met, don't actually do the lookup.
                results = userSearchManager.buildStaticResults(null, null, null);
            } else {
                results = buildSearchResultsCrowdService(query, users, groups, excludedUsers);
            }
        } else {
            // With a blank query no search runs, and the static results are built from the filter
            // strings themselves.
            results = userSearchManager.buildStaticResults(users, groups, excludedUsers);
        }

        if (log.isDebugEnabled())
            log.debug("search complete: " + results.results);

        return results;
    }

    protected UsersQuerySearchResults buildSearchResultsCrowdService(final String query,
                                                                     final String users,
                                                                     final String groups,
                                                                     final String excludedUsers) {

        // Each filter string becomes a set, and the code below calls isEmpty, size and contains on
        // these sets without null checks.
        final Set<String> filterUsers = userSearchManager.parseList(users);
        final Set<String> filterGroups = userSearchManager.parseList(groups);
        final Set<String> filterExcludedUsers = userSearchManager.parseList(excludedUsers);
        final Collection<SearchRestriction> finalRestrictionsList = new ArrayList<SearchRestriction>();

        // Keeps -1 when a group filter is present, so the Crowd query is not capped at MAX_RESULTS
        // before the in-memory group check; filterUsers applies the cap afterwards.
        int max_results = -1;
        boolean skipFiltering = false;

        final Property<String> userNameProp = UserTermKeys.USERNAME;
        final Property<String> fullNameProp = UserTermKeys.DISPLAY_NAME;
        final Property<String> firstNameProp = UserTermKeys.FIRST_NAME;
        final Property<String> lastNameProp = UserTermKeys.LAST_NAME;
        final Property<String> emailProp = UserTermKeys.EMAIL;
        final Property<Boolean> activeUserProp = UserTermKeys.ACTIVE;
        final MatchMode contains = MatchMode.CONTAINS;
        final MatchMode exactlyMatches = MatchMode.EXACTLY_MATCHES;

        // filter out non-active users
        final TermRestriction<Boolean> activeUserRestriction = new TermRestriction<Boolean>(activeUserProp, exactlyMatches, Boolean.TRUE);

        finalRestrictionsList.add(activeUserRestriction);

        // Without a query term no name restriction is added, so only the active flag and any user
        // filter limit the search.
        if (StringUtils.isNotEmpty(query)) {
            // Group 1: The query -- searching for the term, any where.
            final TermRestriction<String> userNameRestriction = new TermRestriction<String>(userNameProp, contains, query);
            final TermRestriction<String> fullNameRestriction = new TermRestriction<String>(fullNameProp, contains, query);
            final TermRestriction<String> emailRestriction = new TermRestriction<String>(emailProp, contains, query);
            final TermRestriction<String> firstNameRestriction = new TermRestriction<String>(firstNameProp, contains, query);
            final TermRestriction<String> lastNameRestriction = new TermRestriction<String>(lastNameProp, contains, query);

            // This set of restrictions is the first group of ORS we add to the restriction list.
            final BooleanRestriction group1QueryNamesRestriction = new BooleanRestrictionImpl(BooleanRestriction.BooleanLogic.OR, userNameRestriction, fullNameRestriction, emailRestriction, firstNameRestriction, lastNameRestriction);
            finalRestrictionsList.add(group1QueryNamesRestriction);
        }

        // A filter with users only is pushed into the Crowd query as exact user-name matches, so
        // no later filtering is needed. When users and groups are both given, neither goes into
        // the query, because a user may qualify either by name or by group, and filterUsers checks
        // both.
        if (filterUsers.size() > 0 && filterGroups.isEmpty()) {
            // Group 2: only users listed in the filter, matched exactly by user name.
            final Collection<SearchRestriction> filterUserRestrictionList = new ArrayList<SearchRestriction>();
            for (final String userName : filterUsers) {
                final TermRestriction<String> assignedUserRestriction = new TermRestriction<String>(userNameProp, exactlyMatches, userName);
                filterUserRestrictionList.add(assignedUserRestriction);
            }

            final BooleanRestriction group2FilterUsers = new BooleanRestrictionImpl(BooleanRestriction.BooleanLogic.OR, filterUserRestrictionList);
            finalRestrictionsList.add(group2FilterUsers);

            max_results = SearchResources.MAX_RESULTS; // short circuit
            skipFiltering = true;
        }
        // With no user or group filter, only the active and query restrictions apply, and the
        // search is capped at MAX_RESULTS.
        if (filterGroups.isEmpty() && filterUsers.isEmpty()) {
            max_results = SearchResources.MAX_RESULTS; // short circuit
            skipFiltering = true;
        }

        // All collected restrictions are ANDed; for example, query "ann" with users {"bob"} yields
        // active AND (a name field contains "ann") AND (username equals "bob").
        final BooleanRestriction finalRestriction = new BooleanRestrictionImpl(BooleanRestriction.BooleanLogic.AND, finalRestrictionsList);
        final UserQuery<User> userQuery = new UserQuery<User>(User.class, finalRestriction, 0, max_results);

        if (log.isDebugEnabled())
            log.debug("searching using query: " + finalRestriction);

        final Iterable<User> userIterable = crowdService.search(userQuery);

        final List<ConfluenceUser> userList = new ArrayList<ConfluenceUser>();
        // Exclusions are applied after the Crowd query, so when that query was capped at
        // MAX_RESULTS, excluded users still used up places and fewer users may come back.
        for (final User iterUser : userIterable) {
            if (!filterExcludedUsers.isEmpty() && filterExcludedUsers.contains(iterUser.getName())) {
                continue;
            }
            // Each remaining Crowd user is looked up again through UserAccessor by name to get a
            // ConfluenceUser.
            userList.add(userAccessor.getUserByName(iterUser.getName()));
        }

        if (log.isDebugEnabled())
            log.debug("search complete, resultCount: " + userList.size());

        if (!userList.isEmpty()) {
            // skipFiltering is true when the filters were already in the query or there were none,
            // so the in-memory pass would change nothing.
            if (skipFiltering) {
                return userSearchManager.buildSearchResults(userList);
            } else {
                return userSearchManager.buildSearchResults(filterUsers(userList, filterUsers, filterGroups));
            }
        } else {
            return userSearchManager.buildSearchResults(new ArrayList<ConfluenceUser>());
        }
    }

    /**
     * Keeps the input order and stops once MAX_RESULTS matches have been collected, so later
     * matching users are dropped.
     */
    public List<ConfluenceUser> filterUsers(final List<ConfluenceUser> users, final Set<String> filterUserNames, final Set<String> filterGroupNames) {
        if (log.isDebugEnabled())
            log.debug("usersSize: " + users.size() + "   filterUserNames: " + filterUserNames + " filterGroupNames" + filterGroupNames);

        final List<ConfluenceUser> returnUsers = new ArrayList<ConfluenceUser>(SearchResources.MAX_RESULTS);
        for (final ConfluenceUser user : users) {
            if (userFilterMatch(user, filterUserNames, filterGroupNames)) {
                returnUsers.add(user);
                if (returnUsers.size() >= SearchResources.MAX_RESULTS) {
                    break;
                }
            }
        }

        return returnUsers;
    }

    /**
     * Checks the name first so that a listed user never triggers a group lookup, and fetches the
     * group names only when a group filter exists; for example, with users {"bob"} and no groups,
     * "carol" is rejected without any lookup.
     */
    private boolean userFilterMatch(final ConfluenceUser user, final Set<String> filterUserNames, final Set<String> filterGroupNames) {
        // No filters set -- everyone matches.
        if (filterUserNames.isEmpty() && filterGroupNames.isEmpty())
            return true;

        // Always allow a user listed in the filter
        if (filterUserNames.contains(user.getName()))
            return true;

        // Otherwise, is the user in the group?
        if (!filterGroupNames.isEmpty()) {
            final List<String> groupNames = userAccessor.getGroupNames(user);
            for (final String groupName : groupNames)
                if (filterGroupNames.contains(groupName))
                    return true;
        }
        return false;
    }
}

/*
 * Turns comma-separated user and group names into REST user search results, and builds User model
 * objects with profile picture links. buildStaticResults parses the three lists with parseList. It
 * collects the named users first, then group members, until SearchResources.MAX_RESULTS names are
 * held, skipping excluded and deactivated accounts. It then resolves each name to a ConfluenceUser
 * and hands the list to buildSearchResults. getContributors feeds a page's contributors into the
 * same path, and the makeUser overloads chain from a name to a looked-up user to the final User.
 */
package com.brineren.confluence.users;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.brineren.confluence.adhocworkflows.rest.SearchResources;
import com.brineren.confluence.adhocworkflows.rest.model.User;
import com.brineren.confluence.adhocworkflows.rest.model.UserSearchResult;
import com.brineren.confluence.adhocworkflows.rest.model.UsersQuerySearchResults;
import com.brineren.confluence.contributors.ContributorsManager;
import com.brineren.confluence.workflow.rest.model.Link;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class UserSearchManager {
    private static final Logger log = Logger.getLogger(UserSearchManager.class);

    private final SettingsManager settingsManager;
    private final UserAccessor userAccessor;
    private final GroupManager groupManager;
    private final BootstrapManager bootstrapManager;
    private final ContributorsManager contributorsManager;


    public UserSearchManager(SettingsManager settingsManager, UserAccessor userAccessor, GroupManager groupManager, BootstrapManager bootstrapManager, ContributorsManager contributorsManager) {
        this.settingsManager = settingsManager;
        this.userAccessor = userAccessor;
        this.groupManager = groupManager;
        this.bootstrapManager = bootstrapManager;
        this.contributorsManager = contributorsManager;
    }


    public UsersQuerySearchResults getContributors(AbstractPage page, boolean hasContributors){
        // When hasContributors is false, a null list is passed; parseList turns it into an empty
        // set, so the result holds no users.
        return buildStaticResults(hasContributors ? contributorsManager.getContributors(page): null, null, null);
    }


    public UsersQuerySearchResults buildStaticResults(String users, String groups, String excludedUsers){

        if (log.isDebugEnabled()) {
            log.debug("building static results for userNames: " + users + "   groupNames: " +  groups);
        }
        Set<String> userList = parseList(users);
        Set<String> groupList = parseList(groups);
        Set<String> excludedUsersList = parseList(excludedUsers);
        // A HashSet drops duplicates between named users and group members. It does not keep the
        // order of the parsed lists, so the output order need not match the input order.
        Set<String> userNameSet = new HashSet<>();

        // Users first
        for (String username:userList) {
            // The cap is checked before each add, so at most MAX_RESULTS names are kept however
            // many are listed.
            if (userNameSet.size() < SearchResources.MAX_RESULTS && !excludedUsersList.contains(username) && !userAccessor.isDeactivated(username)){
                userNameSet.add(username);
            }
        }

        // Now get members of all groups. Limit is max 15.
        if (userNameSet.size() < SearchResources.MAX_RESULTS){
            for (String groupName:groupList) {
                try {
                    Group group = groupManager.getGroup(groupName);
                    if (group != null){
                        for (String username:groupManager.getMemberNames(group)) {
                            if (userNameSet.size() < SearchResources.MAX_RESULTS && !excludedUsersList.contains(username) && !userAccessor.isDeactivated(username)){
                                userNameSet.add(username);
                            }
                            // Stops reading this group once the set is full. Later groups are
                            // still looked up, but each loop ends after its first member.
                            if (userNameSet.size() >= SearchResources.MAX_RESULTS) {
                                break;
                            }
                        }
                    }
                } catch (EntityException e) {
                    // A failing group is logged and skipped; the remaining groups are still read.
                    log.error("Workflow Error getting group members for group: " + groupName, e);
                }
            }
        }

        List<ConfluenceUser> confluenceUsers = new ArrayList<>();
        for (String userName : userNameSet){
            ConfluenceUser user = userAccessor.getUserByName(userName);
            // Names with no matching user are dropped, so fewer results than collected names can
            // come back.
            if (user != null){
                confluenceUsers.add(user);
            }
        }
        UsersQuerySearchResults results = buildSearchResults(confluenceUsers);
        // Replaces the count set by buildSearchResults with -1.
        results.totalSize = -1;
        return results;
    }

    protected UsersQuerySearchResults buildSearchResults(List<ConfluenceUser> users){
        UsersQuerySearchResults results = new UsersQuerySearchResults();
        List<UserSearchResult> userResults = new ArrayList<>();
        for (ConfluenceUser user : users){
            UserSearchResult userResult = new UserSearchResult();
            userResult.id = user.getName();
            userResult.username = user.getName();
            userResult.title = user.getFullName();

            ProfilePictureInfo info = userAccessor.getUserProfilePicture(user);
            String base = bootstrapManager.getWebAppContextPath();

            try {

                // Cuts the first base.length() characters off the picture reference, so that
                // reference is expected to start with the web app context path. With base URL B,
                // context path "/c" and reference "/c/p.png", the link is B + "/p.png". On a
                // URISyntaxException the result is still added, without a thumbnail.
                userResult.thumbnailLink = new Link(new URI(settingsManager.getGlobalSettings().getBaseUrl() + info.getUriReference().substring(base.length())));
            } catch (URISyntaxException e) {
                log.error("Can not create thumbnail link for user " + user.getName() + ".", e);
            }
            userResults.add(userResult);
        }
        results.results = userResults;
        // totalSize counts every user passed in, since one result is made per user.
        results.totalSize = users.size();
        return results;
    }



    /** Split a string with commas and trim spaces in the values */
    protected Set<String> parseList(String commaSeparatedList) {
        Set<String> values;
        if (commaSeparatedList != null) {
            // StringUtils.split drops empty tokens between adjacent commas, and the LinkedHashSet
            // keeps first-seen order and drops duplicates after trimming. For example, "a, b,,a"
            // gives a and b.
            String[] list = StringUtils.split(commaSeparatedList, ",");
            values = new LinkedHashSet<>(list.length);
            for (int i = 0; i < list.length; i++) {
                values.add(list[i].trim());
            }
        } else {
            // A null list gives an empty set, so callers can pass null for an absent filter.
            values = new LinkedHashSet<>(0);
        }
        return values;
    }


    /** Create a user object from a name */
    public User makeUser(String name){
        return makeUser(name, null);
    }

    /** Create a user object from a name */
    public User makeUser(String name, String roleName){

        ConfluenceUser user = userAccessor.getUserByName(name);
        // Returns null when no user has this name, so callers must check the result.
        if (user == null)
            return null;
        return makeUser(user, roleName);
    }

    /** Create a user object from a confluence user object */
    public User makeUser(ConfluenceUser user, String roleName) {
        ProfilePictureInfo picture = userAccessor.getUserProfilePicture(user);
        String picUrl = null;
        if (picture != null) {
            // The reference is used as is, without the base URL that buildSearchResults puts in
            // front. picUrl stays null when the user has no picture.
            picUrl = picture.getUriReference();
        }

        return new User(user.getName(), roleName, user.getFullName(), picUrl);
    }
}

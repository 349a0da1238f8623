package com.brineren.confluence.workflow;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.Entity;
import com.atlassian.user.Group;
import com.brineren.confluence.util.MiscUtils;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 *
 * A methods authority for transforming references to groups into lists of users.
 * Groups are handled as <code>com.atlassian.user.Group</code> in Confluence, while
 * users are <code>ConfluenceUser</code>
 */
public interface UsersListResolver
{
    /**
     * One display string listing the special references, separated by ", ".
     */
    public static final String SPECIAL_VALUE_REFERENCES = "@author@, @poster@, @creator@, @modifier@";


    /**
     * Resolve value and return the resulting list of users.
     *
     * The actual resolving is handled by a ValueReferenceResolver that is invocated from here.
     */
    public ConfluenceUser[] getValueAsUsers(ValueReferenceResolver valueReferenceResolver, AbstractPage page, String value) throws WorkflowException;

    /**
     * Resolve value and return the resulting list of users.
     * See getValueAsUsers
     */
    public ConfluenceUser[] getValueAsUsers(ValueReferenceResolver valueReferenceResolver, AbstractPage page, String value,
            boolean ignoreExceptions) throws WorkflowException;

    public ConfluenceUser[] getValueAsUsers(ValueReferenceResolver valueReferenceResolver, AbstractPage page, String value,
            boolean ignoreExceptions, boolean isRestrictionsMacro) throws WorkflowException;


    /**
     * Resolve value and return the resulting list of users - all names.
     * See getValueAsUsers
     */
    public String[] getValueAsUserNames(ValueReferenceResolver valueReferenceResolver, AbstractPage page, String value,
            boolean expandGroupMembers) throws WorkflowException;

    public String[] getValueAsUserKeys(ValueReferenceResolver valueReferenceResolver, AbstractPage page, String value)
            throws WorkflowException;


    /**
     * Interface to resolved and detailed content of a value with user and group references.
     */
    public UserGroupResolved getUsersGroupsResolved(ValueReferenceResolver valueReferenceResolver, AbstractPage page,
            String value, boolean ignoreExceptions) throws WorkflowException;

    /**
     * A UserGroupResolved that is not deeply resolved, only parsed in own strings (for references).
     */
    public UserGroupResolved getUsersGroupsResolvedPreserveType(String usergroups,String preserveType) throws WorkflowException;

    public Collection<Entity> getValueAsUsersOrGroups(ValueReferenceResolver valueReferenceResolver, String value)
        throws WorkflowException;

    public List<Group> getValueAsGroups(ValueReferenceResolver valueReferenceResolver, String value)
            throws WorkflowException;

    /**
     * Return a list of users from a String list of reference names.
     */
    public List<ConfluenceUser> getAsUsers(String value);

    public void checkUsers(String value) throws WorkflowException;


    public String valueReferenceToWiki(String value) throws WorkflowException;


    /**
     * Transform users and groups references to wiki.
     */
    public String usersReferenceToWiki(ValueReferenceResolver valueReferenceResolver, String reference, String separator)
            throws WorkflowException;

    /**
     * Holds users and groups, each as one comma-joined string. Both lists must be non-null, since
     * their size is read at once.
     */
    public static class UsersReference{

        public UsersReference(List<String> usersList, List<String> groupsList)
        {
            // Arrays are sized to fit, so toArray fills them instead of allocating new ones.
            String[] usersArr = new String[usersList.size()];
            String[] groupsArr = new String[groupsList.size()];
            this.usersList = MiscUtils.stringListToCommaSeparatedList(usersList.toArray(usersArr), ",");
            this.groupsList = MiscUtils.stringListToCommaSeparatedList(groupsList.toArray(groupsArr), ",");
        }

        String usersList;
        String groupsList;
        public String getUsersList()
        {
            return usersList;
        }

        public String getGroupsList()
        {
            return groupsList;
        }


    }

    public UsersReference  makeUsersReference(String value);

    public UsersReference makeGroupsReference(String value);

    /**
     * Checks the reference value for wellformedness as users and/or groups reference.
     */
    public void validateReference(ValueReferenceResolver valueReferenceResolver, String value, boolean users, boolean groups)
            throws WorkflowException;


    /**
     * An explicitly resolved group. Either returned a 'deeply' resolved or one preserving the group structure.
     */
    public static interface UserGroupResolved
    {
        public List<ConfluenceUser> getUsersOnly();
        public List<Group>          getGroupsOnly();

        public Map<String,ConfluenceUser> getUsersOnlyMap();
        public Map<String,Group>          getGroupsOnlyMap();

        public List<ConfluenceUser> getUsersIncludingGroupMembers();
        public Map<String,ConfluenceUser> getUsersMapIncludingGroupMembers();
        public Collection<Entity> getLinkedUsersAndGroups();
    }

    /**
     * The formatted string is the external form, used both for JSON and by fromString.
     */
    public enum ResolverErrorHandling{

        EXCEPTION_ALL("exception_all"),
        EXCEPTION_RESOLVER("exception_resolver"),
        ERROR_LOG("error_log"),
        IGNORE("ignore"),
        PRESERVE_UNRESOLVED_AS_USERS("user"),
        PRESERVE_UNRESOLVED_AS_GROUPS("group");

        public static ResolverErrorHandling DEFAULT= EXCEPTION_RESOLVER;
        private final String formatted;

        ResolverErrorHandling(String formatted) {
            this.formatted = formatted;
        }


        /**
         * Built once when the enum initializes. toMap throws on duplicate keys, so every formatted
         * value must stay unique.
         */
        private static final Map<String, ResolverErrorHandling> FORMAT_MAP = Stream
                .of(ResolverErrorHandling.values())
                .collect(Collectors.toMap(s -> s.formatted, Function.identity()));

        /**
         * Carries both Jackson 2 and Jackson 1 annotations, so either mapper can read the value.
         * Matching is exact and case-sensitive: "error_log" works, while "ERROR_LOG" or null
         * throws IllegalArgumentException.
         */
        @JsonCreator
        @org.codehaus.jackson.annotate.JsonCreator
        public static ResolverErrorHandling fromString(String string) {
            return Optional
                    .ofNullable(FORMAT_MAP.get(string))
                    .orElseThrow(() -> new IllegalArgumentException(string));
        }

        /**
         * Returns the formatted form, which is also what Jackson writes, so toString and
         * fromString round-trip.
         */
        @Override
        @JsonValue
        @org.codehaus.jackson.annotate.JsonValue
        public String toString() {
            return formatted;
        }
    }


    /*
     * Options defining how references are resolved.
     */
     public static interface Config{
         public boolean isExpandGroupMembers();
         public boolean isIgnoreUserLimit();

         public ResolverErrorHandling getErrorHandling();

         public boolean        isIgnoreResolverExceptions();

         public boolean isIgnoreAllExceptions();

         public boolean isRestrictionsMacro();


     }


     public List<String> getUsersFromGroup(String string,Integer maxGroupUsers) throws WorkflowException;

     public int getMaxHandledUsers() ;

     public void throwMaxHandledUsersLimitReachedError() throws WorkflowUserException;

}

/*
 * Holds a list of user names built from a list string, with every "anonymous" entry stored as
 * null, and turns that list either into readable text or into one comma-joined string for the
 * users-list resolver. The constructor fills userNames, and the other methods only read it.
 * makeNiceUsersList shows null entries as "anonymous" and renders every other name through
 * ValueReference. joinUserNames drops null entries before resolving users or groups.
 */
package com.brineren.confluence.workflow.model;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.Entity;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowException;

import java.util.Collection;
import java.util.StringJoiner;

public abstract class AbstractUserCondition extends AbstractUserGroupApproverCondition {
    public final static String ANONYMOUS_USER = "anonymous";

    /**
     * Entries may be null, meaning the anonymous user; getUserNames hands out this same array.
     */
    public String[] userNames;

    public AbstractUserCondition(boolean not, String userList) {
        super(not);
        userNames = makeValues(userList);
        //replace 'anonymous' by null
        for (int i = 0; i < userNames.length; ++i) {
            // The match ignores case, so "Anonymous" and "ANONYMOUS" also become null.
            if (userNames[i].equalsIgnoreCase(ANONYMOUS_USER))
                userNames[i] = null;
        }
    }

    protected String makeNiceUsersList(ValueStore valueStore) {

        StringBuffer list = new StringBuffer();
        for (int i = 0; i < userNames.length; ++i) {
            String userName = userNames[i];
            if (i > 0) {
                // Three names a, b, c give "a, b or c"; two give "a or b"; one gives just "a"; an
                // empty array gives "".
                if (i == userNames.length - 1) {
                    list.append(" or ");
                } else {
                    list.append(", ");
                }
            }
            if (userName == null)
                list.append(ANONYMOUS_USER);
            else
                list.append(ValueReference.referenceToString(userName, valueStore));
        }

        return list.toString();
    }

    public String[] getUserNames() {
        return userNames;
    }

    public String toString() {
        // Calls toString(ValueStore) with no store.
        return toString(null);
    }

    @Override
    public Collection<Entity> getSelectableUsersOrGroups(ValueStore valueStore, Selector selector) throws WorkflowException {
        // Null (anonymous) entries are left out, as they name no user for the resolver to look up.
        return getUsersListResolver().getValueAsUsersOrGroups(valueStore, joinUserNames(this.userNames));
    }

    @Override
    public ConfluenceUser[] getSelectableUsers(ValueStore valueStore, Selector selector, boolean ignoreExceptions) throws WorkflowException {
        // The page is taken from the value store and passed along with the joined names.
        return getUsersListResolver().getValueAsUsers(valueStore, valueStore.getPage(), joinUserNames(this.userNames), ignoreExceptions);
    }

    /**
     * For example, {"a", null, "b"} gives "a,b", and an array holding only nulls gives "".
     */
    protected static String joinUserNames(String[] names) {
        StringJoiner joiner = new StringJoiner(",");
        for (String name : names) {
            if (name != null)
                joiner.add(name);
        }
        return joiner.toString();
    }

    @Override
    public String[] getRequiredUsersOrGroups(ValueStore valueStore, Selector selector) throws WorkflowException {
        // Always returns an empty array, whatever store or selector is given.
        return new String[0];
    }
}

/*
 * Checks whether the user from getUser() is one of a configured list of user names, where a null
 * entry in the list stands for an anonymous visitor. The names are first expanded by the users
 * list resolver against the value store and page, and each result is then compared with the
 * current user's name. The same name array drives the macro parameter, the readable text and
 * equality.
 */
package com.brineren.confluence.workflow.model;

import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;

import java.util.Arrays;

/**
 * A condition for checking which user is currently editing /viewing a page.
 */
public class ExcludeCondition extends AbstractUserCondition {

    public ExcludeCondition(String userList) {
        super(true, userList);
        this.allowInApprovalsOrLite = false;
    }

    @Override
	protected boolean evaluateBinary(ValueStore valueStore) throws WorkflowException
	{
        String[] usersToCheck = this.getUsersListResolver().getValueAsUserNames(valueStore, valueStore.getPage(), joinUserNames(this.userNames), false);
        
        ConfluenceUser authUser = getUser();
        // This test looks at the configured names rather than the resolved ones, so an anonymous
        // user (getUser() returning null) matches whenever the configured list holds a null entry.
        if (authUser == null && Arrays.asList(this.userNames).contains(null)) return true; //annonymous is included in the list
        
        for (String user : usersToCheck) {
        	user = user.trim();
        	if (user == null) {
        		if (authUser == null) return true; //annonymous is included in the list
        	} else if (authUser != null && authUser.getName().equals(user)) {
        		return true;
        	}
        }
        
        return false;
	}

    @Override
    public void addMacroParameters(SerializableMacro macro) {
        // Null entries are written as ANONYMOUS_USER, so the anonymous marker survives in the
        // comma-separated "exclude" parameter.
        macro.addParameter("exclude", MiscUtils.stringListToCommaSeparatedList(Arrays.stream(this.getUserNames()).map(n -> n == null ? ANONYMOUS_USER : n).toArray(String[]::new), ","));
    }

    @Override
    public String toString(ValueStore valueStore) {
        return "exclude user " + makeNiceUsersList(valueStore);
    }

	public boolean equals(Object o) {
		if (o == null) return false;
		if (!(o instanceof ExcludeCondition)) return false;
		ExcludeCondition c = (ExcludeCondition) o;		
		// Equality looks only at the user name arrays, element by element.
		return Arrays.equals(this.getUserNames(), c.getUserNames());
	}
}

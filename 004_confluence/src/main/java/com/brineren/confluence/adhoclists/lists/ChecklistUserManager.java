/*
 * Lists users for a selection control: all users when no group is named, otherwise the members of
 * a group, paging through the results and resolving each name to a user. Lookup failures and
 * oversized results are reported as plain Exceptions carrying a message.
 */
package com.brineren.confluence.adhoclists.lists;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.search.page.Pager;
import com.google.common.collect.Lists;

import java.util.List;

public class ChecklistUserManager {
	
  public static final int MAX_USERS = 60;
  private UserAccessor userAccessor;
  private GroupManager groupManager;

  public ChecklistUserManager(UserAccessor useraccessor, GroupManager groupManager) {
      this.userAccessor = useraccessor;
      this.groupManager = groupManager;
  }

  public List<ConfluenceUser> getUsers(String group) throws Exception {
	  List<ConfluenceUser> list = Lists.newArrayList(); 
	  
	  Pager<String> names;  
	  if (group == null) { //users of the group or all users
		  names = userAccessor.getUserNames();
	  } else {
		  Group g = groupManager.getGroup(group);
		  // The name all matches case-insensitively: if a group called that exists its members are
		  // used, otherwise every user; any other name must be an existing group.
		  if( group.equalsIgnoreCase("all")) {
			  if (g == null) {
				  names = userAccessor.getUserNames();			  
			  } else {
				  names = groupManager.getMemberNames(g);
			  }			  
		  }else {
			  if (g==null) {
				  throw new Exception("group " + group + " does not exist");
			  }
			  names = groupManager.getMemberNames(g);	
		  }
		  if (names == null) {
			  throw new Exception("could not retrieve users for group " + group + " because of issues in confluence handling externally managed groups. see CHK-15");
		  }
		  
	  }
		  
		  
	    while (names.getCurrentPage().size() > 0) {
	    	for (String u : names.getCurrentPage()) {
		        list.add(userAccessor.getUserByName(u));
		    }
			// Checked after each whole page is added; any total above MAX_USERS fails, so 60 names
			// return and 61 throw.
			if (list.size() > MAX_USERS) {
				throw new Exception("users list for selection cannot be more than " + MAX_USERS + " try a more restrictive group");
			}
		    if (names.onLastPage()) {break;}
		    names.nextPage();
	    }
	         
		return list;
  }
}

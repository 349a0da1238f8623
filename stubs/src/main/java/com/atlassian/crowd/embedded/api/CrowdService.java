// Stand-in for the host service crowdService (com.atlassian.crowd.embedded.api.CrowdService): searches the users
// of the site by their name, display name, first and last name, e-mail and activity.
package com.atlassian.crowd.embedded.api;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.crowd.search.query.entity.UserQuery;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

@standin.HostService({"crowdService"})
public class CrowdService {
    private final UserAccessor userAccessor;

    public CrowdService(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    // Unlike Crowd's CrowdService, an interface whose searches run against the configured user
    // directories, this stub takes every user from the UserAccessor, sorts them by name, and
    // filters and pages them in memory.
    @SuppressWarnings("unchecked")
    public <T> Iterable<T> search(UserQuery<T> query) {
        List<User> found = new ArrayList<>();
        List<ConfluenceUser> users = new ArrayList<>(userAccessor.getUsers());
        users.sort(Comparator.comparing(ConfluenceUser::getName));
        for (ConfluenceUser user : users) {
            User crowdUser = toCrowdUser(user);
            if (query.getSearchRestriction() == null || matches(query.getSearchRestriction(), crowdUser)) {
                found.add(crowdUser);
            }
        }
        int from = Math.min(query.getStartIndex(), found.size());
        int to = query.getMaxResults() < 0 ? found.size() : Math.min(found.size(), from + query.getMaxResults());
        List<Object> page = new ArrayList<>(found.subList(from, to));
        if (query.getReturnType() == String.class) {
            page.replaceAll(u -> ((User) u).getName());
        }
        return (Iterable<T>) page;
    }

    private User toCrowdUser(ConfluenceUser user) {
        boolean active = !userAccessor.isDeactivated(user);
        return new User() {
            @Override public String getName() { return user.getName(); }
            @Override public String getDisplayName() { return user.getFullName(); }
            @Override public String getEmailAddress() { return user.getEmail(); }
            @Override public boolean isActive() { return active; }
        };
    }

    private boolean matches(SearchRestriction restriction, User user) {
        if (restriction instanceof BooleanRestriction) {
            BooleanRestriction b = (BooleanRestriction) restriction;
            boolean and = b.getBooleanLogic() == BooleanRestriction.BooleanLogic.AND;
            for (SearchRestriction r : b.getRestrictions()) {
                if (matches(r, user) != and) {
                    return !and;
                }
            }
            return and;
        }
        TermRestriction<?> term = (TermRestriction<?>) restriction;
        Object actual = value(term.getProperty().getPropertyName(), user);
        Object expected = term.getValue();
        if (actual instanceof Boolean || expected instanceof Boolean) {
            return String.valueOf(actual).equals(String.valueOf(expected));
        }
        String a = actual == null ? "" : actual.toString().toLowerCase(Locale.ROOT);
        String e = expected == null ? "" : expected.toString().toLowerCase(Locale.ROOT);
        switch (term.getMatchMode()) {
            case CONTAINS: return a.contains(e);
            case STARTS_WITH: return a.startsWith(e);
            default: return a.equals(e);
        }
    }

    private static Object value(String property, User user) {
        String display = user.getDisplayName() == null ? "" : user.getDisplayName();
        int space = display.indexOf(' ');
        switch (property) {
            case "name": return user.getName();
            case "email": return user.getEmailAddress();
            case "displayName": return display;
            // First and last name are cut from the display name at its first space, whereas Crowd
            // users carry them as separate fields.
            case "firstName": return space < 0 ? display : display.substring(0, space);
            case "lastName": return space < 0 ? "" : display.substring(space + 1);
            case "active": return user.isActive();
            default: return null;
        }
    }
}

package com.brineren.confluence.onboard;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.core.AtlassianCoreException;
import com.brineren.confluence.workflow.rest.model.RestSpace;

import java.util.List;

/**
 * Controls onboarding panel visibility per user and page, and lists the spaces offered for adding
 * a workflow.
 */
public interface OnboardingManager {
    boolean showPage(ConfluenceUser user, AbstractPage page);

    void savePageHideCheck(ConfluenceUser user) throws AtlassianCoreException;

    List<RestSpace> getSpacesForCurrentUser(String name);

    /**
     * When the user saw the onboarding (as stored in the user's preferences), or null.
     */
    String getSeenDate(ConfluenceUser user);
}

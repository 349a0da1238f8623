/*
 * Decides whether the onboarding page is shown to a user for a given page, records when the user
 * hides it, reads when the user saw it, and lists the spaces a user may add a workflow to.
 * showPage runs a fixed chain of checks: the onboarding setting and license, a dark-feature
 * override, page age, creator, workflow permission rules and new-installation state. It ends with
 * a per-user preference flag. That flag's key is built once in the constructor and is the same key
 * savePageHideCheck sets to true, so saving it hides the page on later calls.
 */
package com.brineren.confluence.onboard;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.core.AtlassianCoreException;
import com.atlassian.core.user.preferences.UserPreferences;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.license.AdhocWorkflowsLicenseManager;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.onboard.accessor.SpaceAccessor;
import com.brineren.confluence.util.keys.OnBoardKeys;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.rest.model.RestSpace;
import com.brineren.confluence.workflow.rules.permission.PermissionRule;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class DefaultOnboardingManager implements OnboardingManager {

    private static final Logger log = LoggerFactory.getLogger(DefaultOnboardingManager.class);
    private final UserAccessor userAccessor;
    private final WorkflowsFeatureManager workflowsFeatureManager;
    private final WorkflowConfigurationManager workflowConfigurationManager;
    /**
     * Three permission rules injected by bean name: hasPageWorkflow and canHavePageWorkflow are
     * combined in hasPermission, and canAddSpaceWorkflow filters the space list.
     */
    private final PermissionRule<AbstractPage> hasPageWorkflow;
    private final PermissionRule<AbstractPage> canHavePageWorkflow;
    private final PermissionRule<Space> canAddSpaceWorkflow;
    private final DarkFeatureManager darkFeatureManager;
    private final AdhocWorkflowsLicenseManager workflowsLicenseManager;
    private final SpaceManager spaceManager;
    private final SpaceAccessor spaceAccessor;

    /**
     * Preference key suffixed with the plugin key, so the hide flag is stored per plugin in each
     * user's preferences.
     */
    private final String pageHideCheck;

    public DefaultOnboardingManager(@ComponentImport UserAccessor userAccessor, WorkflowsFeatureManager workflowsFeatureManager,
                                    WorkflowConfigurationManager workflowConfigurationManager, @Qualifier("hasPageWorkflow") PermissionRule<AbstractPage> hasPageWorkflow,
                                    @Qualifier("canHavePageWorkflow") PermissionRule<AbstractPage> canHavePageWorkflow,
                                    @Qualifier("canAddSpaceWorkflow") PermissionRule<Space> canAddSpaceWorkflow,
                                    @ComponentImport DarkFeatureManager darkFeatureManager, AdhocWorkflowsLicenseManager workflowsLicenseManager,
                                    @ComponentImport SpaceManager spaceManager, SpaceAccessor spaceAccessor) {
        this.userAccessor = userAccessor;
        this.workflowsFeatureManager = workflowsFeatureManager;
        this.workflowConfigurationManager = workflowConfigurationManager;
        this.hasPageWorkflow = hasPageWorkflow;
        this.canHavePageWorkflow = canHavePageWorkflow;
        this.canAddSpaceWorkflow = canAddSpaceWorkflow;
        this.darkFeatureManager = darkFeatureManager;
        this.workflowsLicenseManager = workflowsLicenseManager;
        this.spaceManager = spaceManager;
        this.spaceAccessor = spaceAccessor;

        pageHideCheck = OnBoardKeys.PAGE_HIDE_CHECK + "-" + workflowsFeatureManager.getPluginKey();

    }


    @Override
    public boolean showPage(ConfluenceUser user, AbstractPage page) {
        if (page == null) {
            return false;
        }

        // Both the onboarding setting and a valid license are required, and this combined value is
        // also what the dark-feature override returns.
        final boolean onBoardEnable = this.workflowConfigurationManager.isOnboardEnabled() && this.workflowsLicenseManager.isLicensed();
        // When the force-show dark feature is on for all users, the age, creator, permission,
        // installation and hide-flag checks are all skipped, and only the setting and the license
        // decide. An absent flag value counts as off.
        if (this.darkFeatureManager.isEnabledForAllUsers("brineren.workflows.onboarding.force.show.items").orElse(false)) {
            return onBoardEnable;
        }
        /*
         * Pages modified more than a day ago are not shown.
         * This is checked before the permission lookups.
         */
        if (Duration.between(page.getLastModificationDate().toInstant(), Instant.now()).toMillis() > Duration
                .ofDays(1).toMillis()) {
            // Example: a page last modified 25 hours ago gives 90,000,000 ms, which is above the
            // 86,400,000 ms of one day, so it is rejected. At 23 hours it goes on to the next
            // checks.
            return false;
        }

        if (!onBoardEnable) {
            return false;
        }

        // Only a known user who is not the page's creator is rejected here; a null user or a page
        // with no recorded creator passes this check.
        if (user != null && page.getCreator() != null && !page.getCreator().equals(user)) {
            return false;
        }

        // The page must not already have a workflow, but it must be allowed to get one.
        if (!hasPermission(page)) {
            return false;
        }


        // Apart from the override, onboarding appears only on a new installation.
        if (!this.workflowsFeatureManager.isNewInstallation()) {
            return false;
        }

        final UserPreferences userPreferences = this.userAccessor.getUserPreferences(user);

        // Missing preferences hide the page rather than default to showing it.
        if (userPreferences == null) {
            return false;
        }

        // Set to true by savePageHideCheck, which turns this result to false on later calls for
        // the same user.
        final boolean panelShouldBeHidden = userPreferences.getBoolean(pageHideCheck);
        return !panelShouldBeHidden;
    }

    @Override
    public void savePageHideCheck(ConfluenceUser user) throws AtlassianCoreException {
        // Writes true under the same key showPage reads, so later showPage calls return false for
        // this user. Errors from the preference store surface as AtlassianCoreException.
        userAccessor.getUserPreferences(user).setBoolean(pageHideCheck, true);
    }

    @Override
    public String getSeenDate(ConfluenceUser user) {
        // A null user gets null without any lookup. Otherwise the string stored under SEEN_DATE
        // plus the plugin key is returned as it is, or null when the preferences are missing.
        final UserPreferences userPreferences = user == null ? null : this.userAccessor.getUserPreferences(user);
        return userPreferences == null ? null
                : userPreferences.getString(OnBoardKeys.SEEN_DATE + "-" + workflowsFeatureManager.getPluginKey());
    }

    @Override
    public List<RestSpace> getSpacesForCurrentUser(String name) {
        // Candidates come from spaceAccessor by name, and null entries are dropped before the
        // permission filter runs.
        return spaceAccessor.getAvailableSpacesByName(name)
                .stream()
                .filter(Objects::nonNull)
                .filter(space -> {
                    try {
                        // The rule receives a new Space holding only the id, name and key copied
                        // from the candidate, not the candidate itself.
                        Space spaceByKey = new Space();
                        spaceByKey.setId(space.getId());
                        spaceByKey.setName(space.getName());
                        spaceByKey.setKey(space.getKey());
                        return canAddSpaceWorkflow.validate(spaceByKey);
                    } catch (Exception e) {
                        log.error("Error while checking space permission", e);
                        return false;
                    }
                })
                .map(spaceEntry -> new RestSpace(spaceEntry.getName(), spaceEntry.getKey()))
                .collect(Collectors.toList());
    }

    private boolean hasPermission(AbstractPage page) {
        // Example: a page without a workflow where one may be added gives !false && true = true. A
        // page that already has a workflow gives false, and the second rule is then not evaluated.
        return !hasPageWorkflow.validate(page) && canHavePageWorkflow.validate(page);
    }
}

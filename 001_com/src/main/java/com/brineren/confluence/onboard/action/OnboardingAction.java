/*
 * Confluence web action behind the onboarding page that admits any logged-in user, with or without
 * a space in context. It reports success after the base execution and holds the injected space and
 * dark feature manager for its getters.
 */
package com.brineren.confluence.onboard.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;

public class OnboardingAction extends ConfluenceActionSupport implements SpaceAware {
    private Space space;

    @ComponentImport
    private DarkFeatureManager darkFeatureManager;


    @Override
    public String execute() throws Exception {
        // The base result is discarded, so this action's outcome does not depend on it.
        super.execute();
        return "success";
    }

    @Override
    public boolean isPermitted() {
        // Anonymous visitors are refused, and no other permission is checked here.
        return !isAnonymousUser();
    }

    @Override
    public boolean isSpaceRequired() {
        // Because no space is required, the space field and its getter may hold null.
        return false;
    }

    @Override
    public boolean isViewPermissionRequired() {
        return false;
    }

    public void setSpace(Space space) {
        this.space = space;
    }

    public void setDarkFeatureManager(DarkFeatureManager darkFeatureManager) {
        this.darkFeatureManager = darkFeatureManager;
    }

    public Space getSpace(){
        return space;
    }

    public DarkFeatureManager getDarkFeatureManager(){
        return darkFeatureManager;
    }
}

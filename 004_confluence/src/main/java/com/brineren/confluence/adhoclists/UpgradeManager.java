/*
 * Records which plugin build is installed when Spring initialises the bean, by comparing the build
 * number kept in Bandana's global context with BUILD_NUMBER. On a mismatch it stores the new
 * number and stamps the first install time for that build, while an unchanged build writes
 * nothing.
 */
package com.brineren.confluence.adhoclists;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public class UpgradeManager implements InitializingBean {
    private final static Logger log = LoggerFactory.getLogger(UpgradeManager.class);

    protected static final String CURRENT_INSTALLED_BUILD_KEY = "com.brineren.adhoccanvas.currentbuild";
    /**
     * Joined with a build number, for example this prefix followed by 401, to key one install-time
     * entry per build.
     */
    protected static final String PREVIOUS_INSTALL_KEY_PREFIX = "com.brineren.adhoccanvas.installhistory.";

    protected static final int BUILD_NUMBER = 401;

    private final BandanaManager bandanaManager;

    public UpgradeManager(BandanaManager bandanaManager
    ) {
        this.bandanaManager = bandanaManager;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        final int previousBuildNumber = getCurrentBuildNumber();

        // A missing or unparseable stored value reads as -1, so a fresh install counts as a
        // change; a stored "400" also differs from 401 and triggers both writes.
        if (previousBuildNumber != BUILD_NUMBER) {
            setCurrentBuildNumber(BUILD_NUMBER);
            setInstallHistory(BUILD_NUMBER);
            log.info("Comala Canvas updated to build: " + BUILD_NUMBER);
        }
    }

    protected void setCurrentBuildNumber(int buildNumber) {
        bandanaManager.setValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, CURRENT_INSTALLED_BUILD_KEY, buildNumber + "");
    }
    
    protected int getCurrentBuildNumber() {
        Object obj = bandanaManager.getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, CURRENT_INSTALLED_BUILD_KEY);
        if (obj != null) {
            try {
                return Integer.parseInt((String) obj);
            } catch (NumberFormatException nfe) {
                log.error("Error parsing saved canvas build number", nfe);
                return -1;
            }
        } else {
            return -1;
        }
    }

    protected void setInstallHistory(int buildNumber) {
        Object obj = bandanaManager.getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, PREVIOUS_INSTALL_KEY_PREFIX + buildNumber);

        // Keeps the earliest timestamp: returning to a build already recorded does not overwrite
        // its epoch-millisecond entry.
        if (obj == null) {
            bandanaManager.setValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, PREVIOUS_INSTALL_KEY_PREFIX + buildNumber, (new Date()).getTime() + "");
        }
    }

}

package com.brineren.confluence.remotepublishing.macro;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.remotepublishing.RemotePublishingManager;
import com.brineren.confluence.remotepublishing.config.RemotePublishingConfiguration;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Workflow action remoteremove-page: removes the remote copy of the page or blog post, and purges
 * it from the remote trash with purge=true.
 */
public class RemoteRemovePageMacro extends AbstractRemotePublishingActionMacro {

    private static final Logger log = Logger.getLogger(RemoteRemovePageMacro.class);

    @Override
    protected void doAction(RemotePublishingManager manager, RemotePublishingConfiguration config, AbstractPage page, Map parameters)
            throws MacroException {
        manager.unpublish(config, page, getParamAsFlagWithDefault(parameters, "purge", false));
    }

    @Override
    protected Logger getLogger() {
        return log;
    }
}

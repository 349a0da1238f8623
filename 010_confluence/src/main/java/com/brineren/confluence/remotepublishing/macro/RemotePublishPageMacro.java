/*
 * Implements the remotepublish-page workflow action by passing the configuration and the page to
 * the manager's publish, and gives the action base class this class's own logger through
 * getLogger.
 */
package com.brineren.confluence.remotepublishing.macro;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.remotepublishing.RemotePublishingManager;
import com.brineren.confluence.remotepublishing.config.RemotePublishingConfiguration;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Workflow action remotepublish-page: publishes the page or blog post to the remote space.
 */
public class RemotePublishPageMacro extends AbstractRemotePublishingActionMacro {

    private static final Logger log = Logger.getLogger(RemotePublishPageMacro.class);

    @Override
    protected void doAction(RemotePublishingManager manager, RemotePublishingConfiguration config, AbstractPage page, Map parameters) {
        // The parameters map is not read: publish takes only the configuration and the page, so
        // this action has no options.
        manager.publish(config, page);
    }

    @Override
    protected Logger getLogger() {
        return log;
    }
}

/*
 * Gives workflow action macros one execute step. It stays idle outside workflow execution.
 * Otherwise it resolves the configuration, picks the manager by the kind of credentials and hands
 * the page to the subclass's doAction. The two publishing managers and the configuration manager
 * arrive through setters and must be set before execution. A RemotePublishingException is logged
 * and passed back through render-context parameters. The macro renders as empty text in every
 * case.
 */
package com.brineren.confluence.remotepublishing.macro;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.remotepublishing.ApplinkRemotePublishingManager;
import com.brineren.confluence.remotepublishing.RemotePublishingException;
import com.brineren.confluence.remotepublishing.RemotePublishingManager;
import com.brineren.confluence.remotepublishing.RestRemotePublishingManager;
import com.brineren.confluence.remotepublishing.config.RemotePublishingConfiguration;
import com.brineren.confluence.remotepublishing.config.RemotePublishingConfigurationManager;
import com.brineren.confluence.remotepublishing.credentials.models.UserCredentials;

import java.util.Map;

/**
 * Base of the workflow action macros of remote publishing. They act only when the workflow runs
 * its actions (render-context parameter com.brineren.execute), on the page being rendered, with
 * the space configuration named by the first parameter (or "config"), or else with the credentials
 * of the workflow properties "publishing" under the configuration name "". A failure goes back to
 * the workflow as its log and user message.
 */
public abstract class AbstractRemotePublishingActionMacro extends AbstractRemotePublishingNoBodyBaseMacro {

    /**
     * The presence of this render-context parameter, with any value, switches the macro from idle
     * to acting.
     */
    public static final String EXECUTE_KEY = "com.brineren.execute";
    public static final String LOG_KEY = "com.brineren.log";
    public static final String USER_MESSAGE_KEY = "com.brineren.user.message";
    /**
     * This render-context parameter holds the workflow's publishing properties map, used as user
     * credentials when no configuration is named.
     */
    public static final String PUBLISHING_PROPERTIES_KEY = "com.brineren.workflow.properties.publishing";

    private RestRemotePublishingManager restRemotePublishingManager;
    private ApplinkRemotePublishingManager applinkRemotePublishingManager;
    private RemotePublishingConfigurationManager remotePublishingConfigurationManager;

    @Override
    protected String doExecute(Map parameters, RenderContext renderContext) throws MacroException {
        // Ordinary page rendering lacks the execute flag, so the macro outputs nothing and
        // contacts no remote.
        if (renderContext.getParam(EXECUTE_KEY) == null) {
            return "";
        }
        // Requires a page render context whose entity is a page or blog post; any other context
        // fails these casts.
        AbstractPage page = (AbstractPage) ((PageContext) renderContext).getEntity();
        try {
            RemotePublishingConfiguration config = getConfiguration(parameters, renderContext, page.getSpaceKey());
            // Application-link configurations go to the applink manager; all others go to the REST
            // manager.
            RemotePublishingManager manager = config.isAppLinkCredential() ? applinkRemotePublishingManager : restRemotePublishingManager;
            doAction(manager, config, page, parameters);
        } catch (RemotePublishingException e) {
            getLogger().error("remote publishing of '" + page.getTitle() + "' failed", e);
            // The cause's message is appended when there is one, e.g. "upload failed: Connection
            // refused"; otherwise the message stands alone.
            String message = e.getCause() != null && e.getCause().getMessage() != null
                    ? e.getMessage() + ": " + e.getCause().getMessage() : e.getMessage();
            // The same text goes to the workflow log and to the user message.
            renderContext.addParam(LOG_KEY, message);
            renderContext.addParam(USER_MESSAGE_KEY, message);
        }
        return "";
    }

    protected abstract void doAction(RemotePublishingManager manager, RemotePublishingConfiguration config, AbstractPage page, Map parameters)
            throws MacroException;

    private RemotePublishingConfiguration getConfiguration(Map parameters, RenderContext renderContext, String spaceKey) throws MacroException {
        // The name is read under the key "0" or "config" through the base class's getParam.
        String configName = getParam(parameters, new String[]{"0", "config"});
        if (configName != null) {
            RemotePublishingConfiguration config = remotePublishingConfigurationManager.getSpaceConfiguration(spaceKey, configName);
            if (config == null) {
                // A named but unknown configuration is an error, with no fallback to the workflow
                // credentials.
                throw new RemotePublishingException("no remote publishing configuration '" + configName + "' in space " + spaceKey);
            }
            return config;
        }
        Map credentials = (Map) renderContext.getParam(PUBLISHING_PROPERTIES_KEY);
        if (credentials == null) {
            throw new RemotePublishingException("need to define remote publishing credentials");
        }
        // The configuration built from the workflow properties is not stored; it lives only for
        // this execution.
        return new RemotePublishingConfiguration("", new UserCredentials(credentials));
    }

    public void setRestRemotePublishingManager(RestRemotePublishingManager restRemotePublishingManager) {
        this.restRemotePublishingManager = restRemotePublishingManager;
    }

    public void setApplinkRemotePublishingManager(ApplinkRemotePublishingManager applinkRemotePublishingManager) {
        this.applinkRemotePublishingManager = applinkRemotePublishingManager;
    }

    public void setRemotePublishingConfigurationManager(RemotePublishingConfigurationManager remotePublishingConfigurationManager) {
        this.remotePublishingConfigurationManager = remotePublishingConfigurationManager;
    }
}

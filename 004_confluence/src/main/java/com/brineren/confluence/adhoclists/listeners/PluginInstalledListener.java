/*
 * Keeps the metadata plugin's page-update listener module disabled and sets a global flag telling
 * that plugin not to clear data. The constructor sets the flag, runs the module check once, and
 * only then registers for events; afterwards every PluginEvent repeats the check, so the module is
 * switched off again if an install or enable turns it back on. A failure to disable is logged and
 * swallowed, so construction and event handling continue.
 */
package com.brineren.confluence.adhoclists.listeners;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.event.events.plugin.PluginEvent;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

public class PluginInstalledListener implements DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(PluginInstalledListener.class);

    /**
     * Full module key in plugin-key:module-key form, as the plugin accessor and controller expect.
     */
    private static final String METADATA_LISTENER_MODULE_KEY = "org.andya.confluence.plugins.metadata:metadataPageUpdateListener";
    public static final String UNSAFE_KEY = "org.andya.confluence.plugins.metadata.unsafe";

    private PluginAccessor pluginAccessor;
    private PluginController pluginController;
    private EventPublisher eventPublisher;
    private BandanaManager bandanaManager;

    public PluginInstalledListener(PluginAccessor pluginAccessor, PluginController pluginController,
                                   EventPublisher eventPublisher, BandanaManager bandanaManager) {
        this.pluginAccessor = pluginAccessor;
        this.pluginController = pluginController;
        this.eventPublisher = eventPublisher;
        this.bandanaManager = bandanaManager;
        makeClearingMetadataUnsafe();
        checkMetadataPluginListener();

        eventPublisher.register(this);
    }

    @EventListener
    public void handlePluginEvent(PluginEvent event) {
        checkMetadataPluginListener();
    }

    private void checkMetadataPluginListener() {
        if (pluginAccessor.isPluginModuleEnabled(METADATA_LISTENER_MODULE_KEY)) {
            try {
                // Logged at error level before the attempt, so it appears whenever the module was
                // found enabled, whether or not disabling succeeds.
                log.error("Metadata plugin listener enabled. Disabling. See https://studio.plugins.atlassian.com/browse/APRV-333");
                pluginController.disablePluginModule(METADATA_LISTENER_MODULE_KEY);
            } catch (Exception e) {
                log.error("Could not disable Metadata plugin listener. Please disable Manually", e);
            }
        }
    }

    private void makeClearingMetadataUnsafe() {
        log.info("making sure sure metadata plugin does not clear data...");
        // The no-argument context is the global one, so the flag applies across all spaces; it is
        // written again on every construction.
        bandanaManager.setValue(new ConfluenceBandanaContext(), UNSAFE_KEY, true);
    }

    @Override
    public void destroy() throws Exception {
        eventPublisher.unregister(this);
    }

}

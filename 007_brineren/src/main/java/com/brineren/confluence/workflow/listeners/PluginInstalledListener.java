/*
 * Keeps a named listener module of the metadata plugin disabled. It checks at construction and
 * again on each plugin event, and if the module is enabled it asks the plugin controller to
 * disable it. After every event it also writes Boolean.FALSE to a global Bandana setting under
 * that plugin's key prefix. A thread-local marker set around the disable call makes any nested
 * check on the same thread return at once.
 */
package com.brineren.confluence.workflow.listeners;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.event.events.plugin.PluginEvent;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginController;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.util.WorkflowsListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginInstalledListener extends WorkflowsListener {
    private static final Logger log = LoggerFactory.getLogger(PluginInstalledListener.class);


    private final PluginAccessor pluginAccessor;
    private final PluginController pluginController;

    private final BandanaManager bandanaManager;

    private static final String METADATA_LISTENER_MODULE_KEY = "org.andya.confluence.plugins.metadata:metadataPageUpdateListener";

    // Set while disabling the module, so plugin events fired by that call don't re-enter the check
    private final ThreadLocal<Boolean> threadLocal = new ThreadLocal<>();


    public PluginInstalledListener(@ComponentImport PluginAccessor pluginAccessor, @ComponentImport PluginController pluginController,
                                   @ComponentImport EventPublisher eventPublisher,@ComponentImport BandanaManager bandanaManager) {
        super(eventPublisher);
        this.pluginAccessor = pluginAccessor;
        this.pluginController = pluginController;
        this.bandanaManager = bandanaManager;
        // Checking here handles the module even if no plugin event arrives after this listener is
        // created.
        checkMetadataPluginListener();
    }


    @PluginEventListener
    public void handleEvent(PluginEvent event) {
        checkMetadataPluginListener();

        // The flag is written after every event, whether or not the module was found enabled.
        setMetadataListenerDisabledBandannaFlag();
    }

    private void setMetadataListenerDisabledBandannaFlag() {
        if (log.isDebugEnabled()) {
            log.debug("setting metadata listener bandana flag to false");
        }
        bandanaManager.setValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, "org.andya.confluence.plugins.metadata.unsafe", Boolean.FALSE);
    }


    public void checkMetadataPluginListener() {
        // The marker is non-null only while this thread is inside the disable call below.
        if (threadLocal.get() != null) {
            return;
        }

        if (pluginAccessor.isPluginModuleEnabled(METADATA_LISTENER_MODULE_KEY)) {
            try {
                log.error("Metadata plugin listener enabled. Disabling. See https://studio.plugins.atlassian.com/browse/APRV-333");
                // The marker is set just before disabling, so plugin events raised by that call on
                // this thread skip the check.
                threadLocal.set(true);
                pluginController.disablePluginModule(METADATA_LISTENER_MODULE_KEY);
            } catch (Exception e) {
                log.error("Could not disable Metadata plugin listener. Please disable Manually", e);
            } finally {
                // Clearing the marker in finally keeps a failed disable from leaving this thread
                // skipping every later check.
                threadLocal.remove();
            }
        }
    }
}

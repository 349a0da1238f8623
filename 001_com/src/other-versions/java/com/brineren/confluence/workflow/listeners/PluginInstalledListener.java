/*
 * Keeps one module of another plugin, its page update listener, disabled while this plugin is
 * running. The constructor registers with the event publisher and runs the check once. After that,
 * each plugin event reruns the check and sets a global Bandana flag to false. A per-thread marker
 * stops the check from running again on the same thread while the disable call is in progress, and
 * destroy unregisters the listener when the Spring bean is torn down.
 */
package com.brineren.confluence.workflow.listeners;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.event.events.plugin.PluginEvent;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginController;
import com.atlassian.plugin.event.PluginEventListener;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;

/**
 * Event listener for plugin events that keeps the Metadata plugin's page update listener disabled
 */
public class PluginInstalledListener implements DisposableBean
{

    private static final Logger log = Logger.getLogger(PluginInstalledListener.class);

    private PluginAccessor pluginAccessor;
    private PluginController pluginController;
    private EventPublisher eventPublisher;
    private BandanaManager bandanaManager;

    private static final String METADATA_LISTENER_MODULE_KEY = "org.andya.confluence.plugins.metadata:metadataPageUpdateListener";
    /**
     * Holds a value only while a disable call is running on the current thread; it is empty at all
     * other times.
     */
    private ThreadLocal threadLocal;

    /**
     * Constructor
     * 
     * @param pluginAccessor plugin accessor
     * @param pluginController plugin controller
     * @param eventPublisher event publisher
     * @param bandanaManager bandana manager
     */
    public PluginInstalledListener(PluginAccessor pluginAccessor, 
                                                        PluginController pluginController, 
                                                        EventPublisher eventPublisher, 
                                                        BandanaManager bandanaManager)
    {
        this.pluginAccessor = pluginAccessor;
        this.pluginController = pluginController;
        this.eventPublisher = eventPublisher;
        this.bandanaManager = bandanaManager;
                
        this.threadLocal = new  ThreadLocal();

        // Registering here means every later plugin event reaches handleEvent until destroy
        // unregisters it.
        this.eventPublisher.register(this);

        checkMetadataPluginListener();
    }

    /**
     * Handle any plugin event.
     * 
     * @param event the event fired by the plugin
     */
    @PluginEventListener
    public void handleEvent(PluginEvent event)
    {
        // Any plugin event, whatever its type, reruns the check.
        checkMetadataPluginListener(); // we don't check the event we consider all
 
        // The flag is written on every event, even when the module was already disabled.
        setMetadataListenerDisabledBandannaFlag();
    }

    private void setMetadataListenerDisabledBandannaFlag()
    {
        if (log.isDebugEnabled())
            log.debug("setting metadata listener bandana flag to false");
        
        // The flag is written in the global context, so it is one site-wide value rather than a
        // per-space one.
        bandanaManager.setValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, "org.andya.confluence.plugins.metadata.unsafe", Boolean.FALSE);        
    }

    public void checkMetadataPluginListener()
    {
        // the thread local guards against re-entry while the module is being disabled
        if (threadLocal.get() != null)
            return;

        // Only an enabled module is touched; if it is already disabled, the call does nothing.
        if ( pluginAccessor.isPluginModuleEnabled(METADATA_LISTENER_MODULE_KEY) )
        {
            try 
            {
                log.error("Metadata plugin listener enabled. Disabling. See https://studio.plugins.atlassian.com/browse/APRV-333");
                // The marker is set just before disabling so that a nested call on this thread
                // during the disable returns at once instead of disabling again.
                threadLocal.set(Boolean.TRUE);
                pluginController.disablePluginModule(METADATA_LISTENER_MODULE_KEY);
            }
            catch(Exception e)
            {
                // Any failure is logged and swallowed, so construction and event handling go on
                // with the module still enabled.
                log.error("Could not disable Metadata plugin listener. Please disable Manually", e);
            }
            finally
            {
                // The marker is cleared in finally so it never stays set on the thread, after
                // either success or failure.
                threadLocal.remove();
            }
        }        
    }
    
	@Override
	public void destroy() throws Exception {
        // Unregistering stops further plugin events from reaching this instance once the bean is
        // destroyed.
        this.eventPublisher.unregister(this);
 
	}
}

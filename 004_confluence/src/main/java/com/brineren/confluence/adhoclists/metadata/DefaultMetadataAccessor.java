/*
 * Picks one concrete MetadataAccessor from the global configuration and forwards every read and
 * write to it. The chosen delegate is cached in a field the first time it is resolved and reused
 * afterwards, so a later change to the configured type does not switch it;
 * setMetadataAccessorDelegate replaces it directly. Each resolution still reloads the global
 * config. For any type other than Default it publishes a MetadataKeySentEvent before the cache is
 * checked.
 */
package com.brineren.confluence.adhoclists.metadata;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.event.api.EventPublisher;
import com.brineren.confluence.adhoclists.boards.events.MetadataKeySentEvent;
import com.brineren.confluence.adhoclists.model.GlobalConfig;
import com.brineren.confluence.adhoclists.module.GlobalConfigManager;

public class DefaultMetadataAccessor implements MetadataAccessor
{
    private final GlobalConfigManager globalConfigManager;
    private final EventPublisher eventPublisher;
    private final MetadataManagerAccessor metadataManagerAccessor;

    /**
     * Null until first resolved or set; once non-null, getMetadataAccessorDelegate returns it
     * without looking at the configured type.
     */
    private MetadataAccessor metadataAccessorDelegate;

    public DefaultMetadataAccessor(GlobalConfigManager globalConfigManager, EventPublisher eventPublisher, MetadataManagerAccessor metadataManagerAccessor)
    {
        this.globalConfigManager = globalConfigManager;
        this.eventPublisher = eventPublisher;
        this.metadataManagerAccessor = metadataManagerAccessor;
    }

    @Override
    public String getValue(AbstractPage page, String valueName)
    {
        return getMetadataAccessorDelegate().getValue(page, valueName);
    }

    @Override
    public void setValue(AbstractPage page, String key, String value)
    {
        getMetadataAccessorDelegate().setValue(page, key, value);
    }

    public MetadataAccessor getMetadataAccessorDelegate()
    {
        GlobalConfig globalConfig = globalConfigManager.loadGlobalConfig();
        if(globalConfig.getMetadataAccessorType() != GlobalConfig.MetadataAccessorType.Default)
        {
            eventPublisher.publish(new MetadataKeySentEvent());
        }

        if(metadataAccessorDelegate != null)
        {
            return metadataAccessorDelegate;
        }

        // Scaffold gets a new CustomwareMetaDataAccessor and Tabular gets the shared
        // TabularMetadataAccessor singleton. Default, and any other type value, falls through to
        // the MetadataMetadataAccessor singleton.
        if(globalConfig.getMetadataAccessorType() == GlobalConfig.MetadataAccessorType.Scaffold)
        {
            metadataAccessorDelegate = new CustomwareMetaDataAccessor(metadataManagerAccessor);
            return metadataAccessorDelegate;
        }
        else if(globalConfig.getMetadataAccessorType() == GlobalConfig.MetadataAccessorType.Tabular)
        {
            metadataAccessorDelegate = TabularMetadataAccessor.getInstance();
            return metadataAccessorDelegate;
        }

        metadataAccessorDelegate = MetadataMetadataAccessor.getInstance();
        return metadataAccessorDelegate;
    }

    /**
     * This uses the cached delegate, and resolves one from the config if none is cached yet.
     */
    @Override
    public boolean isReadOnly() {
        // the default accessor is only read-only, if the chosen delegate is read-only.
        MetadataAccessor delegate = metadataAccessorDelegate != null ? metadataAccessorDelegate : getMetadataAccessorDelegate();
        return delegate.isReadOnly();
    }

    /**
     * Installs a delegate directly; passing null makes the next call resolve one from the config
     * again.
     */
    public void setMetadataAccessorDelegate(MetadataAccessor metadataAccessorDelegate){
        this.metadataAccessorDelegate = metadataAccessorDelegate;
    }
}

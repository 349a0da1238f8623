package com.brineren.confluence.documentActivity.service.provider;

import com.brineren.confluence.documentActivity.util.ActorUtils;

/**
 * This is the superclass of all the activity providers within the plugin
 * 
 */
public abstract class AbstractActivityProvider implements ActivityProvider {
    /**
     * Shared by all providers to turn Confluence users into Actor entries.
     */
    protected final ActorUtils actorUtils;

    public AbstractActivityProvider(ActorUtils actorUtils) {
        this.actorUtils = actorUtils;
    }

}

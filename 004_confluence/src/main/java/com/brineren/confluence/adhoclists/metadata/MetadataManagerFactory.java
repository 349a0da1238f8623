/*
 * Wraps whatever MetadataManager the OptionalService superclass's getService returns in a new
 * MetadataManagerHolder on each get() call.
 */
package com.brineren.confluence.adhoclists.metadata;

import com.brineren.confluence.ipc.OptionalService;
import com.servicerocket.confluence.randombits.metadata.MetadataManager;

public class MetadataManagerFactory extends OptionalService<MetadataManager> {

    public MetadataManagerFactory() {
        super(MetadataManager.class);
    }

    public MetadataManagerHolder get() {
        MetadataManager metadataManager = getService();
        return new MetadataManagerHolder(metadataManager);
    }

}

package com.brineren.confluence.adhoclists.metadata;

import com.servicerocket.confluence.randombits.metadata.MetadataManager;

/***
 *  This class exists purely as a conditional holder for the MetadataManager.
 *
 */
public class MetadataManagerHolder {
    private final MetadataManager metadataManager;


    public MetadataManagerHolder(MetadataManager metadataManager) {
        this.metadataManager = metadataManager;
    }

    /**
     * Returns Object so that callers' signatures do not reference MetadataManager. Callers cast
     * only where the class is known to be present.
     */
    public Object getMetadataManager() {
        return metadataManager;
    }
}

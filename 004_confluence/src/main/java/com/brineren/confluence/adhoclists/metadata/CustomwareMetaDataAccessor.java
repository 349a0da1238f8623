/*
 * Reads and writes page metadata through a MetadataManager that is fetched from the injected
 * MetadataManagerAccessor on every call, so no manager is cached here. Reads load the page's
 * writable storage and fall back to an empty string. Writes load the same storage, set one string
 * and save it back.
 */
package com.brineren.confluence.adhoclists.metadata;

import com.atlassian.confluence.pages.AbstractPage;
import com.servicerocket.confluence.randombits.metadata.MetadataManager;
import com.servicerocket.confluence.randombits.metadata.MetadataStorage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomwareMetaDataAccessor implements MetadataAccessor {
    private static final Logger log = LoggerFactory.getLogger(CustomwareMetaDataAccessor.class);

    private final MetadataManagerAccessor metadataManagerAccessor;

    // package local
    CustomwareMetaDataAccessor(MetadataManagerAccessor metadataManagerAccessor) {
        this.metadataManagerAccessor = metadataManagerAccessor;
    }

    public MetadataStorage getStorage(AbstractPage page) {
        return getInstance().loadWritableData(page);
    }

    @Override
    public String getValue(AbstractPage page, String valueName) {
        MetadataStorage data = getStorage(page);
        return data.getString(valueName, "");
    }

    @Override
    public void setValue(AbstractPage page, String valueName, String value) {
        MetadataStorage data = getStorage(page);
        data.setString(valueName, value);
        // The storage is saved right after the single setString, so each setValue call does one
        // load and one save.
        getInstance().saveData(data, true);
    }

    /**
     * Any exception becomes an IllegalStateException, including the NullPointerException raised
     * when the accessor yields a null holder, so getStorage, getValue and setValue all fail the
     * same way when no manager can be had.
     */
    private MetadataManager getInstance() {
        try {
            return (MetadataManager)metadataManagerAccessor.getMetadataManager().getMetadataManager();
        }
        catch(Exception e) {
            // The failure is logged and passed to the caller with its cause.
            log.error("Error getting MetadataManager", e);
            throw new IllegalStateException("Error getting MetadataManager", e);
        }
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }
}

/*
 * Registers the publishing supplier with the intercom framework at startup by wrapping it in a
 * local supplier bundle. It provides no local listener.
 */
package com.brineren.confluence.publishing.ipc;

import org.randombits.confluence.intercom.ConnectionBundle;
import org.randombits.confluence.intercom.IntercomStartup;
import org.randombits.confluence.intercom.LocalIntercomListener;
import org.randombits.confluence.supplier.LocalSupplierBundle;
import org.randombits.confluence.supplier.Supplier;

/**
 * Adds the {@link ContentPublishingSupplier} to the list of suppliers.
 */
public class ContentPublishingSupplierStartup extends IntercomStartup {

    private ContentPublishingSupplier contentPublishingSupplier;

    public ContentPublishingSupplierStartup(final ContentPublishingSupplier contentPublishingSupplier) {
        this.contentPublishingSupplier = contentPublishingSupplier;
    }

    @Override
    protected LocalIntercomListener createLocalIntercomListener() {
        // Returning null means this startup provides no local intercom listener.
        return null;
    }

    @Override
    protected ConnectionBundle createConnectionBundle() {
        // Bundles exactly one supplier, the same instance the plugins-changed listener resets, so
        // cache resets affect the registered supplier.
        return new LocalSupplierBundle(new Supplier[] { contentPublishingSupplier });
    }
}

// Stand-in for the vendor type com.servicerocket.confluence.randombits.metadata.MetadataManager: the metadata app's
// service that loads and saves the metadata of a page.
package com.servicerocket.confluence.randombits.metadata;

import com.atlassian.confluence.pages.AbstractPage;

public interface MetadataManager {
    MetadataStorage loadWritableData(AbstractPage page);

    void saveData(MetadataStorage storage, boolean overwrite);
}

package com.brineren.confluence.ipc;

import com.atlassian.confluence.pages.AbstractPage;

/**
 * The workflow parameters of a page, as the value of the supplier key "metadata"; its keys name the
 * parameters.
 */
public class MetadataLookup {
    final AbstractPage page;

    MetadataLookup(AbstractPage page) {
        this.page = page;
    }
}

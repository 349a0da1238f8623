/*
 * Confluence action whose view method does no work and always returns SUCCESS.
 */
package com.brineren.confluence.documentActions.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;

public class DocumentActionsDashboardAction extends ConfluenceActionSupport {

    public String view() {
        return SUCCESS;
    }
}

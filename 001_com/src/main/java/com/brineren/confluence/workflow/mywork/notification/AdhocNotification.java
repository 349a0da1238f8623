/*
 * Contract for one notification item: its display text, links, icon, labels, identifiers and
 * per-recipient metadata.
 */
package com.brineren.confluence.workflow.mywork.notification;

import com.brineren.confluence.workflow.mywork.model.MyworkWorkflowMetadata;

public interface AdhocNotification {
    String getItemTitle();

    /**
     * Takes the recipient's name because some links are built per recipient.
     */
    String getItemUrlPath(String user);

    default String getEmptyTitle() {
        return "";
    }

    String getIconUrlPath();

    String getDescription();

    String getEntity();

    String getAction();

    String globalId();

    String getGroupingId();

    /**
     * The recipient's name decides how the acting user is described.
     */
    MyworkWorkflowMetadata getMetadata(String user);

}

/*
 * Lombok data holder that pairs one page and an assigned user with the pending approvals and tasks
 * found for it; both lists start empty rather than null.
 */
package com.brineren.confluence.documentActions.services.model;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

@Data
public class ActionsSearchResult {

    private AbstractPage content;
    private ConfluenceUser assignedUser;
    private List<PendingApprovals> pendingApprovals = new ArrayList<>();
    private List<PendingTasks> pendingTasks = new ArrayList<>();
}

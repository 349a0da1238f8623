/*
 * Profile-page action whose view method only returns SUCCESS and does no work of its own.
 */
package com.brineren.confluence.documentActions.actions;

import com.atlassian.confluence.user.actions.AbstractUserProfileAction;

public class DocumentActionsProfileAction extends AbstractUserProfileAction {
    public String view() {
        return SUCCESS;
    }

}

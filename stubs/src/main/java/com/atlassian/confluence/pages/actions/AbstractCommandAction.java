// Stand-in for the host type com.atlassian.confluence.pages.actions.AbstractCommandAction: an action that
// runs one service command: "error" when the user may not run it, "input" when it is not valid,
// else it is executed and the action answers "success".
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.service.ServiceCommand;
import com.atlassian.confluence.core.service.ValidationError;

public abstract class AbstractCommandAction extends ConfluenceActionSupport {
    private ServiceCommand command;

    protected abstract ServiceCommand createCommand();

    protected ServiceCommand getCommand() {
        if (command == null) {
            command = createCommand();
        }
        return command;
    }

    @Override
    public boolean isPermitted() {
        return getCommand().isAuthorized();
    }

    @Override
    public String execute() throws Exception {
        if (!getCommand().isAuthorized()) {
            return ERROR;
        }
        if (!getCommand().isValid()) {
            for (ValidationError error : getCommand().getValidationErrors()) {
                addActionError(getText(error.getMessageKey(), error.getArgs()));
            }
            return INPUT;
        }
        getCommand().execute();
        return SUCCESS;
    }
}

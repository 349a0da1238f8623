// Stand-in for the host type com.atlassian.confluence.core.service.ServiceCommand: a change that is
// validated, authorised and then executed.
package com.atlassian.confluence.core.service;

import java.util.Collection;

public interface ServiceCommand {
    boolean isValid();

    Collection<ValidationError> getValidationErrors();

    boolean isAuthorized();

    void execute();
}

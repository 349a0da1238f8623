// Stand-in for the host type com.atlassian.confluence.api.service.audit.AuditService: Confluence's own audit log.
package com.atlassian.confluence.api.service.audit;

import com.atlassian.confluence.api.model.audit.AuditRecord;
import com.atlassian.confluence.api.model.validation.ValidationResult;

public interface AuditService {

    AuditRecord storeRecord(AuditRecord record);

    Validator validator();

    interface Validator {
        ValidationResult validateCreate(AuditRecord record);
    }
}

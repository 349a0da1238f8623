// Stand-in for Confluence's audit log (behind the API AuditService): records in memory; a record needs a summary
// and a date.
package com.atlassian.confluence.api.service.audit;

import com.atlassian.confluence.api.model.audit.AuditRecord;
import com.atlassian.confluence.api.model.validation.ValidationError;
import com.atlassian.confluence.api.model.validation.ValidationResult;

import java.util.ArrayList;
import java.util.List;

@standin.HostService({"confluenceAuditService", "apiAuditService"})
public class DefaultAuditService implements AuditService {

    // Records live only in memory here, so they are lost on restart, unlike Confluence's audit
    // log, which persists them.
    private final List<AuditRecord> records = new ArrayList<>();

    @Override
    public synchronized AuditRecord storeRecord(AuditRecord record) {
        records.add(record);
        return record;
    }

    public synchronized List<AuditRecord> getRecords() {
        return new ArrayList<>(records);
    }

    @Override
    public Validator validator() {
        return record -> {
            List<ValidationError> errors = new ArrayList<>();
            if (record.getSummary() == null) errors.add(new ValidationError("An audit record needs a summary"));
            if (record.getCreatedDate() == null) errors.add(new ValidationError("An audit record needs a date"));
            return new ValidationResult(errors);
        };
    }
}

// Stand-in for the host's audit log (behind com.atlassian.audit.api.AuditService): keeps the events in
// memory, oldest first, for the admin to list.
package com.atlassian.audit.api;

import com.atlassian.audit.entity.AuditEvent;

import java.util.ArrayList;
import java.util.List;

@standin.HostService({"auditService"})
public class DefaultAuditService implements AuditService {

    private final List<AuditEvent> events = new ArrayList<>();

    @Override
    public synchronized void audit(AuditEvent event) {
        events.add(event);
    }

    public synchronized List<AuditEvent> getEvents() {
        return new ArrayList<>(events);
    }
}

// Stand-in for the host type com.atlassian.audit.api.AuditService: writes events to the site's audit log.
package com.atlassian.audit.api;

import com.atlassian.audit.entity.AuditEvent;

public interface AuditService {

    void audit(AuditEvent event);
}

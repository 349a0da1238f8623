/*
 * Sends workflow audit records to the Confluence audit service and reads legacy audit entries back
 * through the plugin's own audit log DAO. Each record is first turned into a Confluence audit
 * event by a mapper. The service builds that mapper itself from the global settings manager and
 * the i18n bean, so the mapper is not a shared component. Reads and writes use separate back ends:
 * new records never pass through the DAO.
 */
package com.brineren.confluence.workflow.audit.service;

import com.atlassian.confluence.setup.settings.GlobalSettingsManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.workflow.audit.dao.WorkflowAuditLogDao;
import com.brineren.confluence.workflow.audit.mapper.WorkflowAuditMapper;
import com.brineren.confluence.workflow.audit.model.AuditLegacyRecord;
import com.brineren.confluence.workflow.audit.model.AuditRecord;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class WorkflowAuditService implements AuditService {

  private final WorkflowAuditLogDao workflowAuditLogDao;
  private final com.atlassian.audit.api.AuditService confluenceAuditService;
  private final WorkflowAuditMapper workflowAuditMapper;

  public WorkflowAuditService(
      @ComponentImport final com.atlassian.audit.api.AuditService confluenceAuditService,
      @ComponentImport @Qualifier("globalSettingsManager")
          final GlobalSettingsManager globalSettingsManager,
      final WorkflowAuditLogDao workflowAuditLogDao,
      final ComalaI18nBean comalaI18nBean) {
    this.confluenceAuditService = confluenceAuditService;
    this.workflowAuditLogDao = workflowAuditLogDao;
    // The global settings manager is only handed to the mapper and is not kept as a field of this
    // service.
    this.workflowAuditMapper = new WorkflowAuditMapper(globalSettingsManager, comalaI18nBean);
  }

  /**
   * A record is audited when it has no new values, has no "value" key, or has a non-blank "value".
   * A present but null value counts as blank: {"value": null} and {"value": "  "} are dropped,
   * while {"other": ""} is audited.
   */
  @Override
  public void addRecord(final AuditRecord record) {
    // records whose "value" entry is present but blank are not audited
    if (record.getNewValues() == null
        || !record.getNewValues().containsKey("value")
        || (record.getNewValues().containsKey("value")
            && StringUtils.isNotBlank((CharSequence) record.getNewValues().get("value")))) {
      confluenceAuditService.audit(workflowAuditMapper.toAuditEvent(record));
    }
  }

  @Override
  public List<AuditLegacyRecord> getLegacyRecords(@Nullable final String spaceKey) {
    // The space key, null included, is passed straight to the DAO.
    return workflowAuditLogDao.getAuditLogRecords(spaceKey);
  }
}

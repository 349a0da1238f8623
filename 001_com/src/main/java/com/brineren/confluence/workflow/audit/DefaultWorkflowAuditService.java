/*
 * Records workflow audit entries, either in the platform's audit service when one was injected, or
 * else in the plugin's own DAO-backed log when audit logging is switched on in configuration. On
 * the platform path, addRecord drops records whose new "value" entry is blank. Each remaining
 * record is converted by AuditLogRecordConverter, copied onto the platform record builder along
 * with the caller's address, validated and stored. Reading and clearing records always go through
 * the DAO, and clearing then publishes a space-level or a global "history cleared" event.
 */
package com.brineren.confluence.workflow.audit;

import com.atlassian.confluence.api.model.audit.AffectedObject;
import com.atlassian.confluence.api.model.audit.ChangedValue;
import com.atlassian.confluence.api.model.people.User;
import com.atlassian.confluence.api.model.validation.ValidationResult;
import com.atlassian.confluence.api.service.audit.AuditService;
import com.atlassian.confluence.api.service.exceptions.ServiceException;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.RequestCacheThreadLocal;
import com.atlassian.event.api.EventPublisher;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.audit.dao.WorkflowAuditLogDao;
import com.brineren.confluence.workflow.audit.events.GlobalAuditHistoryCleardImpl;
import com.brineren.confluence.workflow.audit.events.SpaceAuditHistoryClearedImpl;
import com.brineren.confluence.workflow.audit.model.WorkflowAffectedObject;
import com.brineren.confluence.workflow.audit.model.WorkflowAuditRecord;
import com.brineren.confluence.workflow.audit.model.WorkflowChangedValue;
import com.brineren.workflow.audit.AuditRecord;
import com.brineren.workflow.audit.WorkflowAuditService;
import com.google.common.base.Joiner;
import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DefaultWorkflowAuditService implements WorkflowAuditService {
    private static final Logger log = Logger.getLogger(DefaultWorkflowAuditService.class);

    /**
     * A message key, not a literal category: createAuditRecordFrom resolves it to localized text
     * through getTextStatic.
     */
    private static final String WORKFLOW_CATEGORY = "audit.logging.category.comala.workflows";

    protected final WorkflowConfigurationManager configurationManager;
    protected final EventPublisher eventPublisher;
    protected final SpaceManager spaceManager;
    protected final BootstrapManager bootstrapManager;
    protected final UserAccessor userAccessor;
    protected final AuditService auditService;

    protected final WorkflowAuditLogDao workflowAuditLogDao;

    public DefaultWorkflowAuditService(final WorkflowConfigurationManager configurationManager,
                                       final EventPublisher eventPublisher, final SpaceManager spaceManager,
                                       final BootstrapManager bootstrapManager, final UserAccessor userAccessor,
                                       final AuditService auditService, final WorkflowAuditLogDao workflowAuditLogDao) {
        this.configurationManager = configurationManager;
        this.eventPublisher = eventPublisher;
        this.spaceManager = spaceManager;
        this.bootstrapManager = bootstrapManager;
        this.userAccessor = userAccessor;
        this.auditService = auditService;

        this.workflowAuditLogDao = workflowAuditLogDao;
    }

    @Override
    public void addRecord(AuditRecord auditRecord) {
        // Whether auditService is present picks the storage path; when it is present, the DAO is
        // never written and the configuration flag is not consulted.
        if (auditService != null) {
            // The condition reduces to "store unless newValues has a 'value' key whose text is
            // blank". For example, {"value": "  "} is skipped, while {"name": "x"} and a null map
            // are both stored.
            if (auditRecord.getNewValues() == null ||
                    (auditRecord.getNewValues() != null &&
                            (!auditRecord.getNewValues().containsKey("value") ||
                                    (auditRecord.getNewValues().containsKey("value") &&
                                            StringUtils.isNotBlank(auditRecord.getNewValues().get("value")))))) {
                saveAuditRecord(AuditLogRecordConverter.convertToWorkflowAuditRecord(auditRecord, userAccessor));
            }
        } else if (Boolean.TRUE.equals(configurationManager.isAuditLoggingEnabled())) {
            workflowAuditLogDao.saveAuditLogRecord(auditRecord);
        }
    }

    /**
     * Returns false, after logging, when validation fails or storing throws ServiceException, and
     * true otherwise. It uses auditService without a null check; addRecord calls it only after
     * confirming the service exists.
     */
    public boolean saveAuditRecord(final WorkflowAuditRecord workflowAuditRecord) {

        final com.atlassian.confluence.api.model.audit.AuditRecord auditRecord = createAuditRecordFrom(workflowAuditRecord);

        // Validation runs before storeRecord, so an invalid record is logged and never handed to
        // the store.
        final ValidationResult validationResult = auditService.validator().validateCreate(auditRecord);
        if (validationResult.isValid()) {
            try {
                auditService.storeRecord(auditRecord);
            } catch (ServiceException e) {
                log.error("saveAuditRecord failed: " + e.getMessage());
                return false;
            }
        } else {
            log.error("saveAuditRecord failed: " + validationResult.getErrors());
            return false;
        }

        return true;
    }

    private com.atlassian.confluence.api.model.audit.AuditRecord createAuditRecordFrom(WorkflowAuditRecord workflowAuditRecord) {
        ConfluenceUser user = workflowAuditRecord.getAuthor();
        // A missing author stays null, so the stored record carries no author.
        User author = user == null ? null : new User(null, user.getName(), user.getFullName(), user.getKey());

        com.atlassian.confluence.api.model.audit.AuditRecord.Builder auditRecordBuilder =
                com.atlassian.confluence.api.model.audit.AuditRecord.builder()
                        .author(author)
                        .category(ConfluenceActionSupport.getTextStatic(WORKFLOW_CATEGORY))
                        .createdDate(workflowAuditRecord.getCreationDate())
                        .description(workflowAuditRecord.getDescription())
                        .summary(workflowAuditRecord.getSummary())
                        .remoteAddress(getRemoteAddress())
                        .isSysAdmin(true);

        List<WorkflowChangedValue> workflowChangedValues = workflowAuditRecord.getChangedValues();
        // Changed values are set only when there is at least one, so an empty or null list leaves
        // the builder's default untouched.
        if (workflowChangedValues != null && !workflowChangedValues.isEmpty()) {

            List<ChangedValue> changedValues = new ArrayList<ChangedValue>();
            for (WorkflowChangedValue workflowChangedValue : workflowChangedValues) {
                ChangedValue changedValue = ChangedValue.builder()
                        .name(workflowChangedValue.getName())
                        .oldValue(workflowChangedValue.getOldValue())
                        .newValue(workflowChangedValue.getNewValue())
                        .build();
                changedValues.add(changedValue);
            }
            auditRecordBuilder.changedValues(changedValues);
        }

        // Affected and associated objects are mapped with buildAffectedObject, which copies only
        // the name and object type.
        WorkflowAffectedObject workflowAffectedObject = workflowAuditRecord.getAffectedObject();
        if (workflowAffectedObject != null) {
            AffectedObject affectedObject = buildAffectedObject(workflowAffectedObject);
            auditRecordBuilder.affectedObject(affectedObject);
        }

        Set<WorkflowAffectedObject> workflowAssociatedObjects = workflowAuditRecord.getAssociatedObjects();
        if (workflowAssociatedObjects != null && !workflowAssociatedObjects.isEmpty()) {

            // The associated objects are gathered into a set, matching the builder's Set
            // parameter.
            Set<AffectedObject> associatedObjects = new HashSet<AffectedObject>();
            for (WorkflowAffectedObject workflowAssociatedObject : workflowAssociatedObjects) {
                AffectedObject affectedObject = buildAffectedObject(workflowAssociatedObject);
                associatedObjects.add(affectedObject);
            }
            auditRecordBuilder.associatedObjects(associatedObjects);
        }

        return auditRecordBuilder.build();
    }

    private AffectedObject buildAffectedObject(WorkflowAffectedObject workflowAffectedObject) {
        AffectedObject affectedObject = AffectedObject.builder()
                .name(workflowAffectedObject.getName())
                .objectType(workflowAffectedObject.getObjectType())
                .build();
        return affectedObject;
    }

    /**
     * Returns the direct address when no forwarded-for header was cached. Otherwise it appends the
     * direct address to the forwarded chain with a comma, so chain "a, b" and remote "c" give "a,
     * b,c".
     */
    private String getRemoteAddress() {
        final String proxyAddresses = RequestCacheThreadLocal.getXForwardedFor();
        final String remoteAddress = RequestCacheThreadLocal.getRemoteAddress();
        if (proxyAddresses == null) {
            return remoteAddress;
        }
        return Joiner.on(',').join(proxyAddresses, remoteAddress);
    }

    @Override
    public List<AuditRecord> getRecords(@Nullable String spaceKey) {
        // The DAO result is copied into a new ArrayList, so the caller's list is independent of
        // the collection the DAO returned.
        return new ArrayList<AuditRecord>(this.workflowAuditLogDao.getAuditLogRecords(spaceKey));
    }

    /**
     * A null or empty spaceKey is passed to the DAO unchanged, and the global cleared event is
     * published instead of a space event. The event is published only after the DAO delete
     * returns.
     */
    public void removeAllRecords(@Nullable String spaceKey) {
        if (log.isInfoEnabled()) log.info("Deleting Workflow Admin Audit Records for space: " + spaceKey);

        this.workflowAuditLogDao.removeAllRecords(spaceKey);

        if (TextUtils.stringSet(spaceKey)) {
            Space space = this.spaceManager.getSpace(spaceKey);
            this.eventPublisher.publish(new SpaceAuditHistoryClearedImpl(space));
        } else {
            this.eventPublisher.publish(new GlobalAuditHistoryCleardImpl());
        }
    }
}

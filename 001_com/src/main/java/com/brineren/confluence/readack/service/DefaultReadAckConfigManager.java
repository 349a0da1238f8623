/*
 * Keeps each page's read confirmation config as one JSON content property and runs its lifecycle.
 * setupReadAckConfig resolves readers from the read ack's user and group conditions, builds a new
 * config with a due date, passes the readers to ReadAckManager and publishes a created event.
 * Completion, overdue, reopen and reset each rewrite the stored JSON and reindex the page. Every
 * write goes through saveReadAckConfig and every read through loadReadAckConfig, both keyed by
 * READ_ACK_CONFIG_KEY. ReadAckManager is looked up after construction, so it is null until
 * afterPropertiesSet has run.
 */
package com.brineren.confluence.readack.service;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.dataextractor.ComalaPropertiesSetManager;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.messaging.Message;
import com.brineren.confluence.messaging.PageMessageManager;
import com.brineren.confluence.readack.ReadAckException;
import com.brineren.confluence.readack.activeObjects.entity.BaseReadAckRecord;
import com.brineren.confluence.readack.events.ReadAckCompletedEventImpl;
import com.brineren.confluence.readack.events.ReadAckCreatedEventImpl;
import com.brineren.confluence.readack.events.ReadAckOverdueEventImpl;
import com.brineren.confluence.readack.events.ReadAckOverdueNotificationEvent;
import com.brineren.confluence.readack.events.stats.ReadAckSupressReadConfirmation;
import com.brineren.confluence.readack.model.ReadAckConfig;
import com.brineren.confluence.readack.model.ReadAckPage;
import com.brineren.confluence.readack.model.ReadAckStatusType;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.timers.TimerUtils;
import com.brineren.confluence.util.RenderUtils;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.model.AbstractUserGroupApproverCondition;
import com.brineren.confluence.workflow.model.Condition;
import com.brineren.confluence.workflow.model.GroupCondition;
import com.brineren.confluence.workflow.model.UserCondition;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component("readAckConfigManager")
public class DefaultReadAckConfigManager implements ReadAckConfigManager, ApplicationContextAware, InitializingBean {
    private static final Logger log = LoggerFactory.getLogger(DefaultReadAckConfigManager.class);

    /**
     * Marks a config that is not tied to a workflow state; buildNewReadAckConfigInstance uses it
     * when the ReadAckPage has no page state.
     */
    public static final Integer STANDALONE_READACK_PAGESTATE_ID = -1;
    /**
     * Content property holding the suppress flag as a string; it is read with
     * BooleanUtils.toBoolean, so a missing value counts as false.
     */
    public static final String SUPPRESS_READ_CONFIRMATION = "supressReadConfirmation";

    private ApplicationContext applicationContext;

    private final EventPublisher eventPublisher;

    private final ComalaPropertiesSetManager contentPropertyManager;
    private final WorkflowAccessor workflowAccessor;
    private final ConfluenceIndexer confluenceIndexer;
    private final PageMessageManager pageMessageManager;
    private final UserAccessor userAccessor;
    private final StateAccessor stateAccessor;
    /**
     * Not final because it is fetched from the context in afterPropertiesSet rather than passed to
     * the constructor.
     */
    private ReadAckManager readAckManager;

    /**
     * Content property key under which the whole config is kept as a single JSON string; every
     * load, save and removal here uses it.
     */
    private final String READ_ACK_CONFIG_KEY;

    public DefaultReadAckConfigManager(@ComponentImport EventPublisher eventPublisher,
                                       ComalaPropertiesSetManager contentPropertyManager,
                                       WorkflowAccessor workflowAccessor,
                                       WorkflowsFeatureManager workflowsFeatureManager,
                                       @ComponentImport ConfluenceIndexer confluenceIndexer,
                                       PageMessageManager pageMessageManager,
                                       @ComponentImport UserAccessor userAccessor, StateAccessor stateAccessor) {
        this.eventPublisher = eventPublisher;
        this.contentPropertyManager = contentPropertyManager;
        this.workflowAccessor = workflowAccessor;
        this.confluenceIndexer = confluenceIndexer;
        this.pageMessageManager = pageMessageManager;
        this.userAccessor = userAccessor;
        this.stateAccessor = stateAccessor;
        this.READ_ACK_CONFIG_KEY = "com.brineren.workflow" + ".read-ack";
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Relies on setApplicationContext having run first, which Spring does for
        // ApplicationContextAware beans before InitializingBean callbacks.
        this.readAckManager = applicationContext.getBean(ReadAckManager.class);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * When suppressed, nothing is created and the stored config, or null, is returned unchanged. A
     * ReadAckException, including a wrapped WorkflowException from user resolution, is logged and
     * shown as a page warning instead of being thrown. The returned value is then whatever
     * readAckConfig held at the failing step: null if loading failed, the old config if building
     * the new one failed, the new one if saving failed.
     */
    @Override
    public ReadAckConfig setupReadAckConfig(ReadAckPage readAckPage) {
        ReadAckConfig readAckConfig = null;
        // Check if "supressReadConfirmation" is saved on the page
        String suppressReadConfirmationAsString = contentPropertyManager.getStringProperty(readAckPage.getPage(), SUPPRESS_READ_CONFIRMATION);
        boolean suppressNotifications = BooleanUtils.toBoolean(suppressReadConfirmationAsString);
        try {
            // Uses the non-initialising overload, so a standalone page without a config does not
            // recurse back into this method.
            readAckConfig = loadReadAckConfig(readAckPage.getPage());
            PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(readAckPage.getPage());

            if (!suppressNotifications) {

                List<Map.Entry<ConfluenceUser, BaseReadAckRecord.ReadAckAssignmentType>> usersSet;
                try {
                    usersSet = resolveUsersFromConditions(readAckPage, pageWorkflows);
                } catch (WorkflowException e) {
                    throw new ReadAckException(e.getMessage());
                }

                // Built before the old config is touched, so a due date error leaves the previous
                // readers and pending acknowledgements as they were.
                ReadAckConfig newReadAckConfig = buildNewReadAckConfigInstance(readAckPage, pageWorkflows);
                // carry the manually added readers over from the previous config and close its pending acknowledgements
                if(readAckConfig != null) {
                    readAckManager.appendManualUsers(readAckConfig, usersSet);
                    readAckManager.closePendingReadAcks(readAckConfig);
                }
                readAckConfig = newReadAckConfig;
                // Saved before setupUsersReadAck and the event, so the stored property already
                // holds the new config when reader records are created and listeners run.
                saveReadAckConfig(readAckPage.getPage(), readAckConfig);
                readAckManager.setupUsersReadAck(usersSet, readAckConfig);
                // Listeners get the distinct users only; the assignment type is dropped.
                eventPublisher.publish(new ReadAckCreatedEventImpl(this, readAckPage.getPage(), usersSet.stream().map(e -> e.getKey()).collect(Collectors.toSet())));
            }
        }
        catch (ReadAckException ex) {
            log.error("There was an error while creating the Read Acknowledgement: " + readAckPage, ex);
            logMessage(readAckPage.getPage(), ex.getMessage());
        }
        return readAckConfig;
    }

    /**
     * Adds some information to the page messages
     * @param page page where we display the message
     * @param message message to display in the error
     */
    private void logMessage(AbstractPage page, String message) {
        // The warning is attributed to the current thread's user, and the exception text is
        // sanitized before being embedded.
        pageMessageManager.setMessage(
                page,
                "Error creating Read Confirmation for the page",
                AuthenticatedUserThreadLocal.get(),
                "Solve the following problem : " + RenderUtils.sanitizeBlock(message) + ", then approve the page again to create the read confirmation.",
                Message.MacroParamStyle.WARNING.param,
                20L);
    }

    @Override
    @Nullable
    public ReadAckConfig loadReadAckConfig(AbstractPage page) throws ReadAckException {
        return loadReadAckConfig(page, false);
    }

    @Override
    @Nullable
    public ReadAckConfig loadReadAckConfig(AbstractPage page, boolean initialise) throws ReadAckException {
        ObjectMapper mapper = new ObjectMapper();
        try {
            String readAckJsonString = contentPropertyManager.getStringProperty(page, READ_ACK_CONFIG_KEY);
            // A null or blank property yields null; malformed JSON makes Jackson throw an
            // IOException, which is caught below.
            ReadAckConfig readAckConfig = StringUtils.isNotBlank(readAckJsonString) ? mapper.readValue(readAckJsonString, ReadAckConfig.class) : null;
            PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(page);
            // Creation happens only when asked to initialise, the page has workflows and its read
            // ack is standalone; the ReadAckPage carries no page state, so the created config gets
            // pageStateId -1.
            if(readAckConfig == null && initialise && pageWorkflows != null) {
                readAckConfig = (pageWorkflows.isStandAloneReadAck()) ? setupReadAckConfig(new ReadAckPage(page, null, pageWorkflows.getReadAck())) : null;
             }
            return readAckConfig;
        }
        catch (IOException e) {
            log.error("There was an error while loading the Read Acknowledgment");
            throw new ReadAckException(e);
        }
    }

    @Override
    public void setReadAckAsCompleted(AbstractPage page, ReadAckConfig readAckConfig, Long ackTimestamp) throws ReadAckException {
        PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(page);
        // Mutates the caller's object, so the caller's copy shows the saved status.
        readAckConfig.status = ReadAckStatusType.PageStatusType.ACKNOWLEDGED;
        saveReadAckConfig(page, readAckConfig);
        eventPublisher.publish(new ReadAckCompletedEventImpl(this, page, ackTimestamp, pageWorkflows.getValueStore().getPageState()));
        // Reindexing comes after the save, so the index is rebuilt once the new status is stored.
        confluenceIndexer.reIndex(page);
    }

    @Override
    public void setReadAckAsOverdue(AbstractPage page, ReadAckConfig readAckConfig) throws ReadAckException {
        readAckConfig.status = ReadAckStatusType.PageStatusType.OVERDUE;
        saveReadAckConfig(page, readAckConfig);
        eventPublisher.publish(new ReadAckOverdueEventImpl(this, page));
        confluenceIndexer.reIndex(page);
    }


    @Override
    public void sendNotificationOverdue(AbstractPage page) {
       // Only publishes the reminder; the config status and the stored property are left
       // unchanged.
       eventPublisher.publish(new ReadAckOverdueNotificationEvent(this, page));
    }


    @Override
    public void reopenReadAck(AbstractPage page, ReadAckConfig readAckConfig) throws ReadAckException {
        // Unlike completion and overdue, reopening publishes no event.
        readAckConfig.status = ReadAckStatusType.PageStatusType.PENDING;
        saveReadAckConfig(page, readAckConfig);
        confluenceIndexer.reIndex(page);
    }


    @Override
    public ReadAckConfig resetReadAckConfig(AbstractPage page, ReadAckConfig readAckConfig) throws ReadAckException {

        PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(page);

        if(pageWorkflows == null) {
            throw new ReadAckException("No workflows found on page " + page.getId());
        }

        PageState pageState = stateAccessor.getLatestState(page);

        // Reset is allowed for standalone read acks or when the config belongs to the latest
        // state: pageStateId 5 with latest state 5 rebuilds, with latest state 7 it throws below.
        // A null latest state passes only for standalone read acks.
        if(pageWorkflows.isStandAloneReadAck() || (pageState != null && pageState.getId() == readAckConfig.pageStateId.intValue())) {

            if(pageWorkflows.getReadAck() == null) {
                throw new ReadAckException("ReadAck object is null in the Workflows for page "+page.getId());
            }

            // The latest state is passed even for standalone read acks, so the new pageStateId is
            // that state's id when one exists and -1 only when there is none.
            ReadAckPage readAckPage = new ReadAckPage(page,
                    pageState,
                    pageWorkflows.getReadAck());

            // The rebuilt config gets a new creation time and a due date counted from now; no
            // reader records are set up and no event is published here.
            readAckConfig = buildNewReadAckConfigInstance(readAckPage, pageWorkflows);

            saveReadAckConfig(page, readAckConfig);

            confluenceIndexer.reIndex(page);
        }
        else {
            throw new ReadAckException("State " + readAckConfig.pageStateId +" not found for read confirmation on page " + page.getId());
        }
        return readAckConfig;
    }


    @Override
    public void removeReadAckConfig(AbstractPage page) {
        // Removes only the config property; the suppress flag property is kept.
        contentPropertyManager.removeProperty(page, READ_ACK_CONFIG_KEY);
    }

    @Override
    public void updateReadAckConfig(AbstractPage page, ReadAckConfig readAckConfig) throws ReadAckException {
        saveReadAckConfig(page, readAckConfig);
    }

    @Override
    public void setSuppressNotificationValue(AbstractPage page, Boolean suppressNotificationEnabled) {
        // A null argument is stored as the string "null", which getSuppressNotificationValue reads
        // back as false rather than null.
        contentPropertyManager.setStringProperty(page, SUPPRESS_READ_CONFIRMATION, String.valueOf(suppressNotificationEnabled));
        if(Boolean.TRUE.equals(suppressNotificationEnabled)) {
            // Only turning suppression on is published; turning it off emits nothing.
            eventPublisher.publish(new ReadAckSupressReadConfirmation(this));
        }
    }

    @Override
    public Boolean getSuppressNotificationValue(AbstractPage page) {
        String supressNotificationValue = contentPropertyManager.getStringProperty(page, SUPPRESS_READ_CONFIRMATION);
        // Null means never set, which callers can tell apart from an explicit false.
        if(supressNotificationValue == null) {
            return null;
        }
        return BooleanUtils.toBoolean(supressNotificationValue);

    }


    private void saveReadAckConfig(AbstractPage page, ReadAckConfig readAckConfig) throws ReadAckException {
        ObjectMapper mapper = new ObjectMapper();
        try {
            // Serializes the whole config and overwrites the previous value; Jackson's
            // JsonProcessingException is an IOException and ends up wrapped.
            contentPropertyManager.setStringProperty(page, READ_ACK_CONFIG_KEY, mapper.writeValueAsString(readAckConfig));
        }
        catch (IOException e) {
            throw new ReadAckException(e);
        }
    }

    /**
     * Builds a new config for the current version of the page, with the due date resolved from the read ack settings
     */
    private ReadAckConfig buildNewReadAckConfigInstance(ReadAckPage readAckPage, PageWorkflows pageWorkflows) throws ReadAckException {
        try {
            // Resolves the read ack's due date reference through the workflow value store to a
            // period string.
            String dueDateStr = pageWorkflows.getValueStore().getValue(readAckPage.getReadAck().getDueDate());
            // One instant serves as both creation time and due date base, so the two are exactly
            // one period apart.
            DateTime now = DateTime.now();
            Long dueDate = null;

            // A blank period means no deadline, so dueDate stays null; a period of seven days
            // gives now's millis plus 604,800,000.
            if (StringUtils.isNoneBlank(dueDateStr)) {
                dueDate = now.plus(TimerUtils.parsePeriod(dueDateStr)).getMillis();
            }

            Integer pageStateId = readAckPage.getPageState() != null ? readAckPage.getPageState().getId() : STANDALONE_READACK_PAGESTATE_ID;
            // Records the page version current at build time.
            return new ReadAckConfig(readAckPage.getPage().getId(),
                    readAckPage.getPage().getVersion(),
                    pageStateId,
                    now.getMillis(),
                    dueDate,
                    pageWorkflows.getReadAck().isChangeDueDate());
        }
        catch (WorkflowException e) {
            // Covers a WorkflowException from resolving or parsing the reference; the message
            // names the reference so the page warning shows which one failed.
            String errMsg = "Value of the value reference used to set the due date into the read confirmation is not valid: " + readAckPage.getReadAck().getDueDate();
            log.error(errMsg, e);
            throw new ReadAckException(errMsg, e);
        }
    }

    /**
     * Get the active users that will have to read the page, from the user and group conditions of the readack
     */
    private List<Map.Entry<ConfluenceUser, BaseReadAckRecord.ReadAckAssignmentType>> resolveUsersFromConditions(ReadAckPage readAckPage, PageWorkflows pageWorkflows) throws WorkflowException {

        // The set removes duplicates: SimpleEntry equality compares user and assignment type, and
        // every entry here uses PARAMETER, so a user named by both a user and a group condition is
        // kept once.
        Set<Map.Entry<ConfluenceUser, BaseReadAckRecord.ReadAckAssignmentType>> usersSet = new HashSet<>();

        for (Condition condition : readAckPage.getReadAck().getConditions()) {

            // Other condition kinds add no readers.
            if(condition instanceof UserCondition || condition instanceof GroupCondition) {
                ConfluenceUser[] users = ((AbstractUserGroupApproverCondition)condition).getSelectableUsers(pageWorkflows.getValueStore(), null, true);
                for (ConfluenceUser user : users) {
                    // Deactivated users are not assigned.
                    if(!userAccessor.isDeactivated(user)) {
                        usersSet.add(new AbstractMap.SimpleEntry<ConfluenceUser, BaseReadAckRecord.ReadAckAssignmentType>(user, BaseReadAckRecord.ReadAckAssignmentType.PARAMETER) {});
                    }
                }
            }
        }

        // List order follows the HashSet and is not defined.
        return new ArrayList<>(usersSet);
    }
}

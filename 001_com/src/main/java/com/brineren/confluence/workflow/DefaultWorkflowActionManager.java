/*
 * Runs workflow trigger actions, which are wiki markup containing macros, either at once or by
 * queuing them as background jobs. executeAction sanitizes the plain text around macros and
 * renders the markup with the value store in the render context. It then reads error and
 * user-message parameters left in that context to record failure, post a page warning and
 * optionally publish a follow-up custom event. doAction guards execution with a loop watchdog that
 * exists only when the workflows app feature is on. The queueAction overloads package the action
 * with the current username and properties for the queued job manager.
 */
package com.brineren.confluence.workflow;

import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.WikiStyleRenderer;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.messaging.Message;
import com.brineren.confluence.messaging.PageMessageManager;
import com.brineren.confluence.util.RenderUtils;
import com.brineren.confluence.workflow.activeobjects.accessor.QueuedJobEntityAccessor;
import com.brineren.confluence.workflow.events.WorkflowCustomEvent;
import com.brineren.confluence.workflow.model.Trigger;
import com.brineren.confluence.workflow.tasks.manager.QueuedJobManager;
import com.brineren.confluence.workflow.tasks.model.WorkflowActionModel;
import com.brineren.confluence.workflow.user.WorkflowAuthenticatedUserThreadLocal;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class DefaultWorkflowActionManager implements WorkflowActionManager, InitializingBean, ApplicationContextAware {
    private static final Logger log = LoggerFactory.getLogger(DefaultWorkflowActionManager.class);

    private ApplicationContext applicationContext;
    private final WikiStyleRenderer wikiStyleRenderer;
    private final PageMessageManager pageMessageManager;
    private final EventPublisher eventPublisher;
    private final WorkflowConfigurationManager workflowConfigurationManager;
    private final CacheManager cacheManager;
    private final WorkflowsFeatureManager workflowsFeatureManager;
    /**
     * Null when the workflows app feature is off, in which case disableWorkflowIfExceededThreshold
     * always returns false.
     */
    private InfiniteLoopWatchdog infiniteLoopWatchdog;
    private QueuedJobManager queuedJobManager;
    /**
     * Compared with the whole text inside the braces, so "{send-email}" is exempt but
     * "{send-email:to=x}" is not.
     */
    private static final List<String> SANITIZE_SKIP_MACROS = List.of(
            "add-comment",
            "set-message",
            "send-email"
    );

    public DefaultWorkflowActionManager(@ComponentImport WikiStyleRenderer wikiStyleRenderer, PageMessageManager pageMessageManager, @ComponentImport EventPublisher eventPublisher, WorkflowConfigurationManager workflowConfigurationManager, @ComponentImport CacheManager cacheManager, WorkflowsFeatureManager workflowsFeatureManager) {
        this.wikiStyleRenderer = wikiStyleRenderer;
        this.pageMessageManager = pageMessageManager;
        this.eventPublisher = eventPublisher;
        this.workflowConfigurationManager = workflowConfigurationManager;
        this.cacheManager = cacheManager;
        this.workflowsFeatureManager = workflowsFeatureManager;
    }

    public void afterPropertiesSet() throws Exception {
        if (this.workflowsFeatureManager.isWorkflowsApp()) {
            this.infiniteLoopWatchdog = new InfiniteLoopWatchdog(this.cacheManager, this.workflowConfigurationManager);
        }
        // Fetched from the context after construction; queueTask needs it, so queuing works only
        // after this has run.
        this.queuedJobManager = this.applicationContext.getBean(QueuedJobManager.class);
    }

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public void executeAction(ValueStore valueStore, String action, String newEventName, RenderContext renderContext) {
        if (log.isDebugEnabled()) {
            log.debug(valueStore.getPage() + " action " + action.trim().replace("\n", " "));
        }

        // The same render context carries the execution flag and value store into rendering and is
        // read back afterwards for the log and user-message parameters, so it must be one instance
        // throughout.
        renderContext.addParam("com.brineren.execute", "yes");
        renderContext.addParam("valueStore", valueStore);
        String sanitizedActions = this.processActions(action);
        boolean success = true;
        // The rendered output becomes the event message unless rendering leaves a non-blank
        // "com.brineren.log" parameter; in that case the error text replaces the output and
        // success becomes false.
        String msgBuffer = this.wikiStyleRenderer.convertWikiToXHtml(renderContext, sanitizedActions);
        String msgBuffer_log = (String)renderContext.getParam("com.brineren.log");
        if (StringUtils.isNotBlank(msgBuffer_log)) {
            log.error("Error Processing Workflow Trigger action page: " + valueStore.getPage() + "   trigger action: " + action + "   Error Message: " + msgBuffer_log);
            // The error is stored on the value store as well as logged.
            valueStore.setErrorMessage(msgBuffer_log);
            msgBuffer = msgBuffer_log;
            success = false;
        }

        String pageMessageText = (String)renderContext.getParam("com.brineren.user.message");
        if (StringUtils.isNotBlank(pageMessageText)) {
            // A non-blank user message is posted as a warning page message for the current
            // authenticated user, whether or not the action succeeded.
            this.pageMessageManager.setMessage(valueStore.getPage(), null, AuthenticatedUserThreadLocal.get(), pageMessageText, Message.MacroParamStyle.WARNING.toString(), 0L);
        }

        // The custom event is published on failure as well as success, carrying the flag together
        // with either the rendered output or the error text.
        if (newEventName != null) {
            this.eventPublisher.publish(new WorkflowCustomEvent(this, valueStore.getPage(), newEventName, success, msgBuffer));
        }

    }

    /**
     * Finds brace-delimited macros non-greedily and sanitizes the non-blank text before each one,
     * unless that macro's brace content is in SANITIZE_SKIP_MACROS, and the non-blank text after the
     * last one. Example: for "hi{add-comment}x{foo}y", "hi" is kept as is and "x" and "y" are
     * sanitized.
     */
    protected String processActions(String input) {
        String sanitizedOutput = input; // Start with the original input
        // Non-greedy, so "{a}x{b}" yields two matches, "a" and "b", rather than one spanning
        // "a}x{b".
        Pattern pattern = Pattern.compile("\\{(.*?)\\}");
        Matcher matcher = pattern.matcher(input);

        int previousEnd = 0;
        // The offset is how much longer sanitizedOutput has become than input so far, so an index
        // into input plus the offset finds the same text. For example, if "x" sanitizes to 5
        // characters, the offset grows by 4.
        int offset = 0;
        while (matcher.find()) {
            String action = matcher.group(1); // Extract the text inside the braces
            int currentStart = matcher.start();

            // Extract the content between previousEnd and the current match start
            String betweenMatchesContent = input.substring(previousEnd, currentStart);

            // Sanitize the content between tags if it's neither empty nor whitespace-only
            if (!betweenMatchesContent.trim().isEmpty()) {
                log.debug("Content between actions: " + betweenMatchesContent);
                if (!SANITIZE_SKIP_MACROS.contains(action)) {
                    String sanitizedContent = RenderUtils.sanitizeBlock(betweenMatchesContent);
                    // Replaces the stretch from previousEnd to currentStart, shifted by the
                    // offset, with its sanitized form inside the partly rewritten string.
                    sanitizedOutput = sanitizedOutput.substring(0, previousEnd + offset) + sanitizedContent + sanitizedOutput.substring(currentStart + offset);
                    offset += sanitizedContent.length() - betweenMatchesContent.length();
                }
            }

            log.debug("Action: " + action);

            // Update the end of the last match
            previousEnd = matcher.end();
        }

        // The text after the last macro, or the whole input when it has none, is sanitized the same way
        if (!input.substring(previousEnd).trim().isEmpty()) {
            // Everything from previousEnd plus the offset onward is cut off and replaced by the
            // sanitized tail.
            sanitizedOutput = sanitizedOutput.substring(0, previousEnd + offset) + RenderUtils.sanitizeBlock(input.substring(previousEnd));
        }

        return sanitizedOutput;
    }

    @Override
    public void doAction(Workflow workflow, ValueStore valueStore, Trigger trigger) throws WorkflowException {
        // The render context comes from the page; executeAction adds its parameters to it.
        RenderContext renderContext = valueStore.getPage().toPageContext();
        // When the watchdog reports a loop for this user and page, the action does not run; the
        // exception message is wiki markup holding the page title and the action in a code block.
        if (this.disableWorkflowIfExceededThreshold(valueStore.getPage())) {
            String unrenderedMessage = "Disabling workflow:  detected a loop while processing the following action on page [" + valueStore.getPage().getTitle() + "]:\n{code}" + trigger.getTrimmedAction(valueStore.getEvent()) + "{code}";
            throw new WorkflowException(unrenderedMessage);
        } else {
            this.executeAction(valueStore, trigger.getTrimmedAction(valueStore.getEvent()), trigger.getNewEvent(), renderContext);
        }
    }

    @Override
    public void queueAction(Workflow workflow, ValueStore valueStore, Trigger trigger) {
        if (log.isDebugEnabled()) {
            log.debug(valueStore.getPage() + " action " + trigger.getAction(null).trim().replaceAll("\n", " "));
        }

        // Queues the raw action from getAction(null), not the event-trimmed one that doAction
        // runs, together with the current username, both property maps and the expiry-job flag.
        this.queueTask(trigger.getAction(null), trigger.getNewEvent(), valueStore.getPage().getId(), WorkflowAuthenticatedUserThreadLocal.getUsername(), valueStore.getPropertiesMap(), workflow.getProperties(), WorkflowAuthenticatedUserThreadLocal.isInExpiryJob());
    }

    private void queueTask(String action, String newEventName, long pageId, String username, Map valueStoreProperties, Map workflowProperties, Boolean isInExpiryJob) {
        this.queuedJobManager.addToQueue(QueuedJobEntityAccessor.JobType.WORKFLOW_ACTION, new WorkflowActionModel(pageId, action, username, newEventName, workflowProperties, valueStoreProperties, isInExpiryJob));
    }

    @Override
    public void queueAction(AbstractPage page, String action) {
        // Queued with no follow-up event and empty property maps, so only the page id, action,
        // username and expiry flag travel with the job.
        this.queueTask(action, null, page.getId(), WorkflowAuthenticatedUserThreadLocal.getUsername(), Collections.emptyMap(), Collections.emptyMap(), WorkflowAuthenticatedUserThreadLocal.isInExpiryJob());
    }

    /**
     * The watchdog is keyed by the current user's name and the page id as a string.
     */
    public boolean disableWorkflowIfExceededThreshold(AbstractPage page) {
        return this.infiniteLoopWatchdog != null && this.infiniteLoopWatchdog.hasExceededThreshold(AuthenticatedUserThreadLocal.getUsername(), page.getIdAsString());
    }
}

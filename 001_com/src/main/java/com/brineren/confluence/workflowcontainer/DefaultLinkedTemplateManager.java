/*
 * Manages links between global workflow templates and spaces or space labels, storing them through
 * AdhocWorkflowDao and turning template names into parsed Workflow objects. Linking a template to
 * a space stores the link, parses the template, registers its parameters for the space and
 * publishes a SpaceWorkflowLinkedEvent; unlinking publishes a SpaceWorkflowUnlinkedEvent. Parsed
 * templates sit in a bounded cache that is wiped whenever the DAO's production workflows version
 * differs from the version last seen. The parameter manager is fetched from the Spring context
 * after construction, so setApplicationContext and then afterPropertiesSet must run before
 * addTemplateLink is used.
 */
package com.brineren.confluence.workflowcontainer;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhoc.dao.AdhocWorkflowDao;
import com.brineren.confluence.workflow.InternalWorkflowParameterManager;
import com.brineren.confluence.workflow.WorkflowAdvancedConfigurationManager;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.events.admin.SpaceWorkflowLinkedEventImpl;
import com.brineren.confluence.workflow.events.admin.SpaceWorkflowUnlinkedEventImpl;
import com.brineren.confluence.workflow.parser.WorkflowParser;
import com.brineren.workflow.event.admin.SpaceWorkflowLinkedEvent;
import com.brineren.workflow.event.admin.SpaceWorkflowUnlinkedEvent;
import com.brineren.workflow.model.Workflow;
import com.brineren.workflow.template.LinkedTemplateManager;
import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
@ExportAsService
public class DefaultLinkedTemplateManager implements LinkedTemplateManager, InitializingBean, ApplicationContextAware {
    private final static Logger log = LoggerFactory.getLogger(DefaultLinkedTemplateManager.class);

    protected final AdhocWorkflowDao adhocWorkflowDao;
    protected final WorkflowParser workflowParser;
    protected final WorkflowAdvancedConfigurationManager workflowAdvancedConfigurationManager;
    protected final SpaceManager spaceManager;
    protected final EventPublisher eventPublisher;

    // Global Workflows Cache
    protected Map<String, Workflow> globalWorkflowCache;
    /**
     * The production workflows version that the cache contents belong to; it is volatile so a
     * change made on one thread is seen by others before they compare it.
     */
    protected volatile int globalWorkflowCacheKey;

    private ApplicationContext applicationContext;
    private InternalWorkflowParameterManager workflowParameterManager;

    public DefaultLinkedTemplateManager(final AdhocWorkflowDao adhocWorkflowDao,
                                        final WorkflowParser workflowParser,
                                        final WorkflowAdvancedConfigurationManager workflowAdvancedConfigurationManager,
                                        final @ComponentImport SpaceManager spaceManager,
                                        final @ComponentImport EventPublisher eventPublisher) {
        this.adhocWorkflowDao = adhocWorkflowDao;
        this.workflowParser = workflowParser;
        this.workflowAdvancedConfigurationManager = workflowAdvancedConfigurationManager;
        this.spaceManager = spaceManager;
        this.eventPublisher = eventPublisher;
        // Starting at -1 makes the first lookup, against any other stored version, reset the
        // cache. For example, a stored version of 3 sets this key to 3 on first use.
        this.globalWorkflowCacheKey = -1;
        // Capacity is read from the advanced configuration only here, so a later change to that
        // setting does not resize this cache.
        this.globalWorkflowCache = new ConcurrentLinkedHashMap.Builder<String, Workflow>()
                .maximumWeightedCapacity(workflowAdvancedConfigurationManager.getCacheGlobalWorkflows()).build();
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Looked up from the context instead of taken as a constructor argument; Spring calls
        // setApplicationContext before this method, so the context is already set.
        workflowParameterManager = applicationContext.getBean(InternalWorkflowParameterManager.class);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public void addTemplateLink(final String spaceKey, final String templateName) {
        // The link is stored before parsing, so it stays even when the template fails to parse; in
        // that case the error is only logged and no parameters are registered and no event is
        // published.
        adhocWorkflowDao.setLinkedTemplate(spaceKey, templateName);

        com.brineren.confluence.workflow.Workflow workflow = null;
        try {
            // The template body is read with a null space key and parsed directly from markup,
            // bypassing the global workflow cache.
            workflow = workflowParser.parseWorkflow(adhocWorkflowDao.getWorkflowTemplateBody(null, templateName));
        } catch (WorkflowException e) {
            log.error("Error parsing workflow template: " + templateName + " linked to space: " + spaceKey, e);
        }
        if (workflow != null) {
            workflowParameterManager.registerWorkflowParameters(spaceKey, workflow.getWorkflowParameters());
            final Space space = spaceManager.getSpace(spaceKey);
            SpaceWorkflowLinkedEvent event = new SpaceWorkflowLinkedEventImpl(space, workflow);
            eventPublisher.publish(event);
        }
    }

    @Override
    public void removeTemplateLink(final String spaceKey, final String templateName) {
        // Does nothing unless the space key is among the template's linked spaces, so removing a
        // link that does not exist publishes no event.
        if (isLinked(spaceKey, templateName)) {
            adhocWorkflowDao.unlinkTemplate(spaceKey, templateName);

            // The unlinked event carries a Workflow holding only the template name; the template
            // is not parsed here.
            com.brineren.confluence.workflow.Workflow workflow = new com.brineren.confluence.workflow.Workflow();
            workflow.setName(templateName);

            final Space space = spaceManager.getSpace(spaceKey);

            // A key with no matching space is still unlinked, but no event is published for it.
            if (space != null) {
                SpaceWorkflowUnlinkedEvent event = new SpaceWorkflowUnlinkedEventImpl(space, workflow);
                eventPublisher.publish(event);
            }
        }
    }

    @Override
    public List<String> getLinkedTemplateNames(final String spaceKey) {
        return adhocWorkflowDao.getLinkedTemplates(spaceKey);
    }

    @Override
    public List<String> getLinkedSpaces(final String templateName) {
        return adhocWorkflowDao.getLinkedSpaces(templateName);
    }

    @Override
    public List<Space> getLinkedSpacesList(final String templateName) {
        final List<String> spaceLabelLinkKeys = this.getLinkedSpaces(templateName);

        // Keys whose space no longer exists come back null from getSpace and are dropped, so the
        // result can be shorter than the list of linked keys.
        return spaceLabelLinkKeys.stream()
                .map(this::getSpace)
                .filter(n -> n != null)
                .collect(Collectors.toList());
    }

    @Override
    public boolean isLinked(final String spaceKey, final String templateName) {
        // Decided from the template side: true only when spaceKey appears in the template's list
        // of linked space keys.
        final List<String> linkedSpaces = getLinkedSpaces(templateName);
        return linkedSpaces.contains(spaceKey);
    }

    @Override
    public List<Workflow> getLinkedTemplates(final String spaceKey) {
        return getWorkflowsFromTemplateNames(getLinkedTemplateNames(spaceKey));
    }

    @Override
    public void addSpaceLabelLink(final String label, final String templateName) {
        adhocWorkflowDao.setSpaceLabelLink(label, templateName);
    }

    @Override
    public void removeSpaceLabelLink(final String label, final String templateName) {
        adhocWorkflowDao.unlinkSpaceLabel(label, templateName);
    }

    @Override
    public List<String> getLinkedSpaceLabels(final String templateName) {
        return adhocWorkflowDao.getLinkedLabels(templateName);
    }

    @Override
    public List<String> getLinkedLabelTemplateNames(final String label) {
        return adhocWorkflowDao.getLinkedLabelTemplates(label);
    }

    @Override
    public List<Workflow> getLinkedLabelTemplates(final String label) {
        return getWorkflowsFromTemplateNames(getLinkedLabelTemplateNames(label));
    }

    /**
     * Returns parsed workflows in the order of the given names. Names whose markup fails to parse
     * are logged and left out, so the result can be shorter than the input.
     */
    protected List<Workflow> getWorkflowsFromTemplateNames(final List<String> globalWorkflowNames) {
        List<Workflow> appliedWorkflows = new ArrayList<>();

        // The stored production workflows version decides whether cached entries are still
        // current. For example, cache key 3 with stored version 4 clears the cache and sets the
        // key to 4, while matching versions keep every cached entry.
        int persistedCacheKey = adhocWorkflowDao.getProductionWorkflowsVersion(null);

        if (persistedCacheKey != globalWorkflowCacheKey) {
            if (log.isDebugEnabled()) {
                log.debug("globalWorkflowCacheKey: " + globalWorkflowCacheKey + "  persistedCacheKey: " + persistedCacheKey);
                log.debug("clearing global workflow cache");
            }

            globalWorkflowCache.clear();
            globalWorkflowCacheKey = persistedCacheKey;
        }

        for (String workflowName : globalWorkflowNames) {
            // A miss, including an entry evicted by the capacity limit, falls through to loading
            // and parsing the markup, and the result is cached under the template name.
            Workflow cachedWorkflow = globalWorkflowCache.get(workflowName);
            if (cachedWorkflow != null) {
                if (log.isDebugEnabled()) {
                    log.debug("getting global workflow template: " + workflowName + " from cache");
                }
                appliedWorkflows.add(cachedWorkflow);
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("global workflow template not in cache, loading from markup: " + workflowName);
                }
                try {
                    String markup = adhocWorkflowDao.getWorkflowTemplateBody(null, workflowName);
                    if (log.isDebugEnabled()) {
                        log.debug("workflow markup:\n" + markup);
                    }
                    Workflow workflow = workflowParser.parseWorkflow(markup);
                    appliedWorkflows.add(workflow);
                    globalWorkflowCache.put(workflowName, workflow);
                } catch (WorkflowException e) {
                    log.error("Error parsing global workflow template: " + workflowName, e);
                }
            }
        }

        return appliedWorkflows;
    }

    private Space getSpace(final String spaceKey) {
        // Builds a detached Space that holds only a key and a name, rather than returning the
        // instance SpaceManager provides.
        final Space newSpace = new Space();

        // Each call loads all spaces to test the key, so mapping k linked keys loads the full
        // space list k times.
        final List<String> allSpaceKeysInConfluence = spaceManager.getAllSpaces()
                .stream()
                .map(s -> s.getKey())
                .collect(Collectors.toList());

        if (!allSpaceKeysInConfluence.contains(spaceKey)) {
            return null;
        }

        newSpace.setKey(spaceKey);
        newSpace.setName(spaceManager.getSpace(spaceKey).getName());

        return newSpace;
    }
}

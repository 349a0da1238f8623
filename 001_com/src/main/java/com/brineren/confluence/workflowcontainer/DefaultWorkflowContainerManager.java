/*
 * Stores, parses and publishes changes to workflow definitions: global and per-space templates,
 * per-space production workflows, their single backups, sample workflows read from the plugin's
 * own resources, and a listing of a remote workflow repository. Stored bodies go through
 * AdhocWorkflowDao as markup strings; makeWorkflow parses them into Workflow objects, and each
 * save serialises a Workflow back with toMacro, registers its parameters and publishes a change
 * event. Shared state lives in three places: the global Bandana context (dataset version and
 * sample statuses), a per-space cache of active production workflows checked against a version the
 * DAO keeps, and a production-workflow count that is recounted on a timer and reset by writes.
 * Spring must call setApplicationContext and then afterPropertiesSet before any stored body is
 * parsed. Sample workflows are registered lazily, the first time templates are listed or
 * registerSampleWorkflowsIfRequired is called.
 */
package com.brineren.confluence.workflowcontainer;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.renderer.v2.RenderMode;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.adhoc.dao.AdhocWorkflowDao;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.DefaultWorkflowService;
import com.brineren.confluence.workflow.InternalWorkflowParameterManager;
import com.brineren.confluence.workflow.InvalidWorkflow;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowAdvancedConfigurationManager;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.analytics.usecases.workflowsmarkup.StoreWorkflowsUseCase;
import com.brineren.confluence.workflow.events.admin.SpaceWorkflowDeletedEventImpl;
import com.brineren.confluence.workflow.events.admin.SpaceWorkflowDisabledEventImpl;
import com.brineren.confluence.workflow.events.admin.SpaceWorkflowEditedEventImpl;
import com.brineren.confluence.workflow.events.admin.SpaceWorkflowEnabledEventImpl;
import com.brineren.confluence.workflow.events.admin.SpaceWorkflowTemplateDeletedEventImpl;
import com.brineren.confluence.workflow.events.admin.SpaceWorkflowTemplateEditedEventImpl;
import com.brineren.confluence.workflow.events.admin.WorkflowTemplateDeletedEventImpl;
import com.brineren.confluence.workflow.events.admin.WorkflowTemplateDisabledEventImpl;
import com.brineren.confluence.workflow.events.admin.WorkflowTemplateEditedEventImpl;
import com.brineren.confluence.workflow.events.admin.WorkflowTemplateEnabledEventImpl;
import com.brineren.confluence.workflow.parser.WorkflowParser;
import com.brineren.confluence.workflow.rest.model.RestRemoteWorkflow;
import com.brineren.confluence.workflow.rest.model.RestRemoteWorkflowsRepository;
import com.brineren.confluence.workflow.rest.model.mapper.RemoteWorkflowsRepositoryMapper;
import com.brineren.confluence.workflowcontainer.model.RemoteWorkflowsRepository;
import com.brineren.confluence.workflowcontainer.remote.RemoteRepositoryProxy;
import com.brineren.workflow.event.admin.WorkflowChangeEvent;
import com.brineren.workflow.template.LinkedTemplateManager;
import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class DefaultWorkflowContainerManager implements WorkflowContainerManager, InitializingBean, ApplicationContextAware {
    private static final Logger log = LoggerFactory.getLogger(DefaultWorkflowContainerManager.class);
    /**
     * Plugin version that the sample workflows are tied to; it is read once from the configuration
     * in registerSampleWorkflows and compared with the value stored under VERSION_KEY.
     */
    private String DATASET_VERSION;
    /**
     * Bandana key holding the dataset version for which the samples were last registered; samples
     * are loaded again only when this value differs from DATASET_VERSION.
     */
    private final static String VERSION_KEY = "com.brineren.workflows.repository.version";
    /**
     * A no-argument ConfluenceBandanaContext is the global context, so the version key and the
     * sample statuses are shared by the whole instance rather than kept per space.
     */
    private final ConfluenceBandanaContext context = new ConfluenceBandanaContext();

    /**
     * Samples for the full app. Each path is resolved against the enabled plugin's resources, and
     * only the first entry is flagged as the global default approval workflow.
     */
    private final SampleWorkflow[] WORKFLOWS = {
            new SampleWorkflow("workflows/sample.simple.workflow", "1", true),
            new SampleWorkflow("workflows/sample.advanced.workflow", "1", false),
            new SampleWorkflow("workflows/sample.review.workflow", "1", false),
            new SampleWorkflow("workflows/sample.documentation.workflow", "1", false),
            new SampleWorkflow("workflows/sample.read.ack.workflow", "1", false)
    };

    /**
     * Samples for the lite app; getWorkflowTemplates chooses this set whenever the full app is not
     * detected.
     */
    private final SampleWorkflow[] WORKFLOWS_LITE = {
            new SampleWorkflow("workflows_lite/sample.simple.workflow", "1", true),
            new SampleWorkflow("workflows_lite/sample.qms.workflow", "1", false),
            new SampleWorkflow("workflows_lite/sample.expiry.workflow", "1", false)
    };

    /**
     * Prefix for each sample's status key in Bandana; makeSampleWorkflowsStatusKey appends the
     * trimmed workflow name, or its hash when the key would be too long.
     */
    private final static String SAMPLE_WORKFLOW_STATUS_KEY = "com.brineren.sample.workflow.status.";
    /**
     * Filled in memory during registerSampleWorkflows with the name of each sample it loads, so it
     * stays empty in any instance where registration was skipped because the stored version
     * already matched.
     */
    private final ArrayList<String> SAMPLE_WORKFLOW_NAMES = new ArrayList<>();

    /**
     * 1000 × 60 × 60 × 2 = 7,200,000 ms, the longest a cached production-workflow count is reused
     * before it is recounted.
     */
    private final static long COUNTCHECKPERIOD = 1000L * 60L * 60L * 2; // 2 hour

    private ApplicationContext applicationContext;

    private final RemoteRepositoryProxy remoteRepositoryProxy;
    private final PluginAccessor pluginAccessor;
    private final WorkflowParser workflowParser;
    private final AdhocWorkflowDao adhocWorkflowDao;
    private final InternalWorkflowParameterManager workflowParameterManager;
    private final WorkflowConfigurationManager workflowConfigurationManager;
    private final WorkflowAdvancedConfigurationManager workflowAdvancedConfigurationManager;
    private final BandanaManager bandanaManager;
    private final LinkedTemplateManager linkedTemplateManager;
    private final EventPublisher eventPublisher;
    private final WorkflowsFeatureManager workflowsFeatureManager;
    private final WikiStyleRenderer wikiStyleRenderer;
    private AdhocWorkflowManager adhocWorkflowManager;
    private StoreWorkflowsUseCase storeWorkflowsUseCase;

    // cached count of production workflows
    private int cachedNumberOrWorkflows;
    /**
     * Time in milliseconds after which the count is stale. Writers set it to 0, which is always
     * earlier than the current time, so the next read recounts.
     */
    private long nextRecalculateNumberOfWorkflows = 0;

    // This map will keep the necessary data to obtain possible cached 'production' workflows in the space
    Map<String, ProductionWorkflowsCache> productionWorkflowsCache;


    /**
     * Set only after one registration pass finishes its loop; until then every template listing
     * goes back into registerSampleWorkflows.
     */
    private boolean registeredSystemWorkflows = false;
    private final SpaceManager spaceManager;

    /**
     * Dependencies are injected here, but AdhocWorkflowManager and StoreWorkflowsUseCase are
     * fetched in afterPropertiesSet, so those two fields stay null until that point.
     */
    public DefaultWorkflowContainerManager(RemoteRepositoryProxy remoteRepositoryProxy,
                                           @ComponentImport PluginAccessor pluginAccessor,
                                           WorkflowParser workflowParser,
                                           AdhocWorkflowDao adhocWorkflowDao,
                                           InternalWorkflowParameterManager workflowParameterManager,
                                           WorkflowConfigurationManager workflowConfigurationManager,
                                           WorkflowAdvancedConfigurationManager workflowAdvancedConfigurationManager,
                                           @ComponentImport BandanaManager bandanaManager,
                                           LinkedTemplateManager linkedTemplateManager,
                                           @ComponentImport EventPublisher eventPublisher,
                                           WorkflowsFeatureManager workflowsFeatureManager,
                                           @ComponentImport WikiStyleRenderer wikiStyleRenderer,
                                           @ComponentImport SpaceManager spaceManager) {
        this.remoteRepositoryProxy = remoteRepositoryProxy;
        this.pluginAccessor = pluginAccessor;
        this.workflowParser = workflowParser;
        this.adhocWorkflowDao = adhocWorkflowDao;
        this.workflowParameterManager = workflowParameterManager;
        this.workflowConfigurationManager = workflowConfigurationManager;
        this.workflowAdvancedConfigurationManager = workflowAdvancedConfigurationManager;
        this.bandanaManager = bandanaManager;
        this.linkedTemplateManager = linkedTemplateManager;
        this.eventPublisher = eventPublisher;
        this.workflowsFeatureManager = workflowsFeatureManager;
        this.wikiStyleRenderer = wikiStyleRenderer;
        this.spaceManager = spaceManager;

        // The capacity is read once, at construction. With the library's default weigher each
        // space entry weighs 1, so at most that many spaces stay cached and the least recently
        // used are evicted first.
        this.productionWorkflowsCache = new ConcurrentLinkedHashMap.Builder<String, ProductionWorkflowsCache>()
                .maximumWeightedCapacity(workflowAdvancedConfigurationManager.getCacheProductionWorkflows())
                .build();
    }

    /**
     * Spring calls this after setApplicationContext. makeWorkflow calls storeWorkflowsUseCase and
     * removeWorkflowTemplate calls adhocWorkflowManager, so both fail if used before this has run.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        this.adhocWorkflowManager = applicationContext.getBean(AdhocWorkflowManager.class);
        this.storeWorkflowsUseCase = applicationContext.getBean(StoreWorkflowsUseCase.class);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * Reads a resource bundled in this plugin, found by the key the feature manager reports, and
     * returns it as text with a newline after each line read.
     */
    @Override
    public String loadSystemWorkflow(String workflowPath) throws WorkflowException {
        Plugin plugin = pluginAccessor.getEnabledPlugin(workflowsFeatureManager.getPluginKey());
        InputStream stream = plugin.getResourceAsStream(workflowPath);
        // A missing resource is reported as a WorkflowException naming the path, which
        // registerSampleWorkflows logs before moving on to the next sample.
        if (stream == null)
            throw new WorkflowException(workflowPath + " not found");
        // InputStreamReader without a charset decodes with the platform default.
        // Try-with-resources closes the reader and, through it, the plugin stream.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(stream))) {
            StringBuffer workflow = new StringBuffer();
            String line;
            // readLine strips any line terminator, so "a\r\nb" comes back as "a\nb\n": endings are
            // normalised and a final newline is always added.
            while ((line = br.readLine()) != null)
                workflow.append(line).append("\n");
            return workflow.toString();
        } catch (Exception e) {
            // Only the message is kept; the original exception is not chained as the cause.
            throw new WorkflowException(e.getMessage());
        }
    }

    /**
     * Parses only. Unlike makeWorkflow, it sets no container space key and records nothing for
     * analytics.
     */
    @Override
    public Workflow renderWorkflow(String workflowBody) throws WorkflowException {
        return workflowParser.parseWorkflow(workflowBody);
    }

    @Override
    public Workflow getSystemWorkflow(String path) throws WorkflowException {
        String rawWorkflow = loadSystemWorkflow(path);
        return renderWorkflow(rawWorkflow);
    }

    /**
     * Picks the sample set from the app type; when neither app type is detected, nothing is
     * registered.
     */
    @Override
    public void registerSampleWorkflowsIfRequired() {
        if (!registeredSystemWorkflows) {
            if (workflowsFeatureManager.isWorkflowsApp())
                registerSampleWorkflows(WORKFLOWS);
            else if (workflowsFeatureManager.isWorkflowsLiteApp())
                registerSampleWorkflows(WORKFLOWS_LITE);
        }
    }

    /**
     * A null space inspects the global templates. A template is reported when parsing throws, or
     * when parsing succeeds but the Workflow carries a non-blank error message.
     */
    @Override
    public List<InvalidWorkflow> getInvalidWorkflowTemplates(Space space) {
        String spaceKey = space != null ? space.getKey() : null;
        List<InvalidWorkflow> invalidWorkflows = new ArrayList<>();
        List<String> globalTemplateNames = adhocWorkflowDao.getWorkflowTemplatesNames(spaceKey);
        for (String globalTemplateName : globalTemplateNames) {
            try {
                Workflow workflow = getWorkflowTemplate(spaceKey, globalTemplateName);
                // The error message is turned into an exception so both kinds of failure share the
                // catch block below, which stores the raw body, the name and the message.
                if (workflow != null && StringUtils.isNotBlank(workflow.getErrorMessage())) {
                    throw new WorkflowException(workflow.getErrorMessage());
                }
            } catch (WorkflowException e) {
                InvalidWorkflow invalidWorkflow = new InvalidWorkflow(adhocWorkflowDao.getWorkflowTemplateBody(spaceKey, globalTemplateName), globalTemplateName, e.getMessage());
                invalidWorkflows.add(invalidWorkflow);
            }
        }
        return invalidWorkflows;
    }

    /**
     * Returns active and inactive templates of the space, or global ones for a null space; global
     * templates enabled for the space are not added.
     */
    @Override
    public List<Workflow> getWorkflowTemplates(Space space) {
        return getWorkflowTemplates(space, false);
    }

    /**
     * Returns only active templates and, for a non-null space, also the active global templates
     * switched on for that space.
     */
    @Override
    public List<Workflow> getAvailableWorkflowTemplates(Space space) {
        return getWorkflowTemplates(space, true);
    }

    /**
     * Sorts in place and returns the same list. Workflows with a key come first, ordered by key;
     * those without a key follow, ordered by name, and two keyless, nameless workflows compare
     * equal.
     */
    private List<Workflow> sortWorkflows(List<Workflow> workflows) {
        workflows.sort((w, w1) -> {
            if (w.getKey() == null) {
                if (w1.getKey() != null) {
                    return 1;
                } else if (w.getName() != null) {
                    return w.getName().compareTo(w1.getName());
                } else {
                    return 0;
                }
            } else if (w1.getKey() == null) {
                return -1;
            } else {
                return w.getKey().compareTo(w1.getKey());
            }
        });
        return workflows;
    }

    /**
     * Lists the templates that back getWorkflowTemplates and getAvailableWorkflowTemplates. For
     * example, space "DOC" with an active global "Review" switched on for DOC and a space template
     * "Draft" returns both, sorted by sortWorkflows.
     */
    private List<Workflow> getWorkflowTemplates(Space space, boolean onlyActive) {
        // Unlike registerSampleWorkflowsIfRequired, any app that is not the full app falls to the
        // lite sample set here.
        if (!registeredSystemWorkflows) {
            if (workflowsFeatureManager.isWorkflowsApp()) registerSampleWorkflows(WORKFLOWS);
            else registerSampleWorkflows(WORKFLOWS_LITE);
        }

        List<Workflow> workflows = new ArrayList<>();
        // A global template is added only if it is switched on for this space and is also active
        // in its own stored body; both checks must pass.
        if (space != null && onlyActive) {
            List<String> globalTemplateNames = adhocWorkflowDao.getWorkflowTemplatesNames(null);
            for (String globalTemplateName : globalTemplateNames) {
                if (adhocWorkflowDao.isGlobalWorkflowTemplateActive(space.getKey(), globalTemplateName)) {
                    Workflow workflow = null;
                    try {
                        workflow = getWorkflowTemplate(null, globalTemplateName);
                    } catch (WorkflowException e) {
                        log.error("error loading global workflow " + e.getMessage());
                    }
                    // A global template that failed to parse is left as null and skipped here
                    // after its error was logged.
                    if (workflow != null && workflow.isActive()) {
                        workflow.setHandle(DefaultWorkflowService.createHandle(Workflow.WorkflowType.GLOBALE_TEMPLATE, workflow));
                        workflows.add(workflow);
                    }
                }
            }
        }

        // A null space lists global templates in this loop. In that case the earlier block did not
        // run, so no template is added twice.
        String spaceKey = space != null ? space.getKey() : null;
        List<String> templateNames = adhocWorkflowDao.getWorkflowTemplatesNames(spaceKey);
        for (String templateName : templateNames) {
            Workflow workflow = null;
            try {
                workflow = getWorkflowTemplate(spaceKey, templateName);
            } catch (WorkflowException e) {
                log.error("error loading template " + templateName + " from space " + spaceKey, e);
            }
            // With onlyActive false, inactive templates are kept too. Each template gets the space
            // key as its container, which is null for global ones.
            if (workflow != null && (!onlyActive || workflow.isActive())) {
                workflow.setHandle(DefaultWorkflowService.createHandle(Workflow.WorkflowType.GLOBALE_TEMPLATE, workflow));
                workflow.setContainerSpaceKey(spaceKey);
                workflows.add(workflow);
            }
        }

        return sortWorkflows(workflows);
    }

    /**
     * Registers one sample set when the plugin version differs from the stored one. If they
     * already match, the flag stays false, so later calls repeat only this version comparison.
     */
    private void registerSampleWorkflows(SampleWorkflow[] workflows) {
        // Loaded lazily because the configuration is read through another component; once set, the
        // value is kept for the life of this bean.
        if (DATASET_VERSION == null) {
            DATASET_VERSION = workflowConfigurationManager.getConfiguration().getPluginVersion();
        }

        // We compare the current version register in bandana with the Dataset Version to determine if is necessary to activate the sample workflows
        if (!DATASET_VERSION.equals(getValue(VERSION_KEY))) {
            try {
                // A failure on one sample is caught inside the loop, so the remaining samples are
                // still processed and the version is still written.
                for (SampleWorkflow sampleWorkflow : workflows) {
                    try {
                        Workflow workflow = getSystemWorkflow(sampleWorkflow.path);
                        // A global template with the sample's name that is not marked as a sample
                        // is treated as the user's own and left untouched. Templates marked as
                        // samples are overwritten with the bundled body.
                        if (getWorkflowTemplate(null, workflow.getName()) != null && !isSampleWorkflow(workflow.getName())) {
                            if (log.isInfoEnabled())
                                log.info("workflow " + workflow.getName() + " has been modified, it will not be overriden");
                        } else {
                            if (log.isInfoEnabled())
                                log.info("loading sample workflow " + workflow.getName());
                            SAMPLE_WORKFLOW_NAMES.add(workflow.getName());
                            // With no stored status, getSampleWorkflowStatus reports ENABLED. A
                            // stored status overrides the active flag in the bundled body, while
                            // REMOVED stops the sample from being saved at all.
                            SampleWorkflowStatusEnum prevStatus = getSampleWorkflowStatus(workflow);
                            if (prevStatus != SampleWorkflowStatusEnum.REMOVED) {
                                if (prevStatus == SampleWorkflowStatusEnum.ENABLED) {
                                    workflow.setActive(true);
                                } else if (prevStatus == SampleWorkflowStatusEnum.DISABLED) {
                                    workflow.setActive(false);
                                }
                                // Saved globally with the sample marker set, so a later
                                // registration can recognise it and overwrite it.
                                saveWorkflowTemplate(null, workflow, true, null);
                                // Only the flagged sample becomes the default approval workflow
                                // for the global scope (null space key).
                                if (sampleWorkflow.defaultApprovalWorkflow) {
                                    workflowConfigurationManager.setDefaultApprovalWorkflow(null, workflow.getName());
                                }
                            }
                        }
                    } catch (WorkflowException e) {
                        log.error(e.getMessage());
                    }
                }

                // The flag and the stored version are written only after the loop; an exception
                // escaping it is logged below and leaves both unset, so the next call tries again.
                registeredSystemWorkflows = true;
                setValue(VERSION_KEY, DATASET_VERSION);
            } catch (Exception e) {
                log.error("", e);
            }
        }
    }

    /**
     * Writes a string under a key in the global Bandana context; registerSampleWorkflows uses it
     * to store the dataset version.
     */
    public void setValue(String key, String value) {
        bandanaManager.setValue(context, key, value);
    }

    /**
     * The cast expects a String; the stored version is null until the first successful
     * registration.
     */
    private String getValue(String key) {
        return (String) bandanaManager.getValue(
                context,
                key
        );
    }

    /**
     * Delegates to the proxy; forceLoad is passed through unchanged.
     */
    @Override
    public RemoteWorkflowsRepository getRemoteWorkflows(boolean forceLoad) {
        return remoteRepositoryProxy.getRemoteRepository(forceLoad);
    }

    /**
     * This method will return a RestRemoteWorkflowsRepository with a filtered list of workflows according to the specified category among other modifications (like HTML conversions) that are required by the frontent
     *
     * @param forceLoad
     * @param categoryId
     * @param spaceKey
     * @return RestRemoteWorkflowsRepository
     */
    @Override
    public RestRemoteWorkflowsRepository getRestRemoteWorkflows(boolean forceLoad, String categoryId, String spaceKey) {
        // Filters the repository to the category, maps it to the REST model, then renders each
        // description from wiki markup to XHTML in the page context of the given space.
        RemoteWorkflowsRepository remoteWorkflowsRepository = getRemoteWorkflows(forceLoad);
        RestRemoteWorkflowsRepository restRemoteWorkflowsRepository = new RemoteWorkflowsRepositoryMapper().toRest(remoteWorkflowsRepository.removeIfNotInCategory(categoryId));
        PageContext context = new PageContext(spaceKey);
        // RenderMode.ALL lets every wiki feature be rendered in the descriptions.
        context.pushRenderMode(RenderMode.ALL);
        for (RestRemoteWorkflow restRemoteWorkflow : restRemoteWorkflowsRepository.getWorkflows()) {
            restRemoteWorkflow.setDescription(wikiStyleRenderer.convertWikiToXHtml(context, restRemoteWorkflow.getDescription()));
            // With a space key, two flags are set per workflow: whether a template of that name
            // exists in the space, and whether a production workflow of that name exists there.
            if (StringUtils.isNotBlank(spaceKey)) {
                restRemoteWorkflow.setImportedInPage(isWorkflowTemplateExists(spaceKey, restRemoteWorkflow.getName()));
                restRemoteWorkflow.setImportedInSpace(isProductionWorkflowExists(spaceKey, restRemoteWorkflow.getName()));
            } else {
                // A blank space key checks the template store with that same blank key, and the
                // result is reported as imported at global level.
                restRemoteWorkflow.setImportedInGlobal(isWorkflowTemplateExists(spaceKey, restRemoteWorkflow.getName()));
            }
        }
        return restRemoteWorkflowsRepository;
    }

    /**
     * Returns null when no body is stored under that name, since makeWorkflow maps a blank body to
     * null.
     */
    @Override
    public Workflow getWorkflowTemplate(String spaceKey, String name) throws WorkflowException {
        String rawWorkflow = adhocWorkflowDao.getWorkflowTemplateBody(spaceKey, name);
        return makeWorkflow(spaceKey, rawWorkflow);
    }

    /**
     * Shared by every path that reads a stored body: templates, production workflows and backups.
     */
    private Workflow makeWorkflow(String spaceKey, String rawWorkflow) throws WorkflowException {
        // A null, empty or whitespace-only body yields null rather than a parse error, and callers
        // check for that null.
        if (!StringUtils.isNotBlank(rawWorkflow)) return null;
        Workflow workflow = renderWorkflow(rawWorkflow);
        // The container space key records which scope the body came from, with null for global.
        workflow.setContainerSpaceKey(spaceKey);
        // kept for the workflow markup analytics
        storeWorkflowsUseCase.create(workflow);
        return workflow;
    }

    /**
     * Writes a template into the space, or into the global scope when spaceKey is null, and
     * publishes an edited event.
     */
    @Override
    public void saveWorkflowTemplate(String spaceKey, Workflow workflow, boolean sampleWorkflow, String oldWorkflowName) {
        // A null workflow, or one whose name is null or whitespace, is ignored and no event is
        // published.
        if (workflow == null || workflow.getName() == null || workflow.getName().trim().length() == 0)
            return;
        // On a rename, the old template body is cleared and the production active flag under the
        // old name is set to false before the new body is written.
        if (workflowRenamed(workflow.getName(), oldWorkflowName)) {
            adhocWorkflowDao.setWorkflowTemplateBody(spaceKey, oldWorkflowName, null);
            adhocWorkflowDao.setProductionWorkflowActive(spaceKey, oldWorkflowName, false);
        }
        // The body is stored as the workflow's macro serialisation under its current name,
        // replacing any body already stored there.
        adhocWorkflowDao.setWorkflowTemplateBody(spaceKey, workflow.getName(), workflow.toMacro().toString());
        // A blank space key means a global template, so its parameters are registered in every
        // space linked to that template rather than in one space.
        if (!StringUtils.isNotBlank(spaceKey)) {
            List<String> spaceKeys = linkedTemplateManager.getLinkedSpaces(workflow.getName());
            for (String linkedSpaceKey : spaceKeys) {
                workflowParameterManager.registerWorkflowParameters(linkedSpaceKey, workflow.getWorkflowParameters());
            }
        } else {
            workflowParameterManager.registerWorkflowParameters(spaceKey, workflow.getWorkflowParameters());
        }

        // The sample marker is written only for an exactly null key; a blank but non-null key
        // skips it even though it took the global branch above.
        if (spaceKey == null)
            adhocWorkflowDao.setGlobalSampleWorkflow(workflow.getName(), sampleWorkflow);

        // A key that resolves to no space, including null, produces the global template event
        // instead of the space event.
        Space space = spaceManager.getSpace(spaceKey);
        WorkflowChangeEvent event = space != null ? new SpaceWorkflowTemplateEditedEventImpl(space, workflow) : new WorkflowTemplateEditedEventImpl(workflow);

        eventPublisher.publish(event);
    }

    /**
     * Keeps one backup per name. Example: renaming "A" to "B" looks for a backup of "A"; if there
     * is none, the current body of "A" is stored as the backup under "B".
     */
    @Override
    public void createWorkflowTemplateBackup(final String spaceKey, final String currentWorkflowName, final String newWorkflowName) {
        String workflowMarkupBackup = adhocWorkflowDao.getWorkflowTemplateBackup(spaceKey, currentWorkflowName);

        // Only one backup will be saved.
        if (StringUtils.isBlank(workflowMarkupBackup)) {
            // When the current name is blank, the body is read from the new name instead.
            String workflowMarkup = adhocWorkflowDao.getWorkflowTemplateBody(spaceKey, StringUtils.isNoneBlank(currentWorkflowName) ? currentWorkflowName : newWorkflowName);
            adhocWorkflowDao.setWorkflowTemplateBackup(spaceKey, newWorkflowName, workflowMarkup);
        }
    }

    /**
     * Restores and deletes a backup saved by createWorkflowTemplateBackup or
     * createProductionWorkflowBackup, both of which use the template backup store.
     */
    @Override
    public Workflow restoreWorkflowBackup(@Nullable final String spaceKey, String workflowName) throws WorkflowException {
        String workflowMarkupBackup = adhocWorkflowDao.getWorkflowTemplateBackup(spaceKey, workflowName);
        // A blank or missing backup gives null from makeWorkflow, which is turned into the
        // exception below.
        Workflow workflowBackup = makeWorkflow(spaceKey, workflowMarkupBackup);
        if (workflowBackup == null)
            throw new WorkflowException(workflowName + " backup not found");
        // A backup with no type is treated as a production workflow when a space key is given, and
        // as a global template otherwise.
        workflowBackup.setType(workflowBackup.getType() != null ? workflowBackup.getType() : (spaceKey != null ? Workflow.WorkflowType.SPACE : Workflow.WorkflowType.GLOBALE_TEMPLATE));
        // The old name passed equals the current name, so no rename handling is triggered. Types
        // other than the three listed are not saved, but their backup is still removed below.
        switch (workflowBackup.getType()) {
            case SPACE_TEMPLATE:
            case GLOBALE_TEMPLATE:
                saveWorkflowTemplate(spaceKey, workflowBackup, false, workflowBackup.getName());
                break;
            case SPACE:
                saveProductionWorkflow(spaceKey, workflowBackup, workflowBackup.getName());
                break;
            default:
                break;
        }

        adhocWorkflowDao.removeWorkflowTemplateBackup(spaceKey, workflowName);

        return workflowBackup;
    }

    /**
     * Only a non-null old name that differs exactly from the current name counts as a rename;
     * comparison is case-sensitive.
     */
    private boolean workflowRenamed(String currentWorkflowName, String oldWorkflowName) {
        if (oldWorkflowName == null) return false;
        return !currentWorkflowName.equals(oldWorkflowName);
    }

    /**
     * Reads the marker written by saveWorkflowTemplate when the template was saved as a global
     * sample.
     */
    @Override
    public boolean isSampleWorkflow(String name) {
        return adhocWorkflowDao.isGlobalSampleWorkflow(name);
    }

    /**
     * Existence means a stored body that is not null, so an empty string still counts as existing
     * here.
     */
    @Override
    public boolean isWorkflowTemplateExists(final String spaceKey, String templateName) {
        return adhocWorkflowDao.getWorkflowTemplateBody(spaceKey, templateName) != null;
    }

    /**
     * Same existence rule as for templates, applied to production workflow bodies.
     */
    @Override
    public boolean isProductionWorkflowExists(String spaceKey, String templateName) {
        return adhocWorkflowDao.getProductionWorkflowBody(spaceKey, templateName) != null;
    }

    /**
     * Publishes a deleted event and then removes the template; the removal in the finally block
     * runs even when parsing the stored body fails.
     */
    @Override
    public void removeWorkflowTemplate(String spaceKey, String workflowName) {
        try {
            Space space = spaceManager.getSpace(spaceKey);
            Workflow workflow = getWorkflowTemplate(spaceKey, workflowName);
            // With no stored body, a minimal one-state workflow carrying only the name is parsed
            // so the deleted event still has a workflow to refer to.
            if (workflow == null) {
                workflow = adhocWorkflowManager.parseWorkflowMarkup(String.format("{workflow:name=%s}{state:s1}{state}{workflow}", workflowName));
            }
            WorkflowChangeEvent event = space != null ? new SpaceWorkflowTemplateDeletedEventImpl(space, workflow) : new WorkflowTemplateDeletedEventImpl(workflow);
            eventPublisher.publish(event);
        } catch (WorkflowException e) {
            log.warn(e.getMessage(), e);
        } finally {
            adhocWorkflowDao.removeWorkflowTemplate(spaceKey, workflowName);
        }
    }

    /**
     * Renames the given workflow object in place to a free name in the space and saves it as a new
     * template, with no old name to clear.
     */
    @Override
    public void copyWorkflowTemplate(String spaceKey, Workflow workflow) {
        String newName = adhocWorkflowDao.createUniqueWorkflowTemplateName(spaceKey, workflow.getName());
        workflow.setName(newName);
        saveWorkflowTemplate(spaceKey, workflow, false, null);
    }

    /**
     * Moves a space template to the global scope under a name that is unique among global
     * templates, then clears the space body under the original name.
     */
    @Override
    public void promoteWorkflowTemplate(String spaceKey, Workflow workflow) {
        String oldName = workflow.getName();
        String newName = adhocWorkflowDao.createUniqueWorkflowTemplateName(null, oldName);
        workflow.setName(newName);
        saveWorkflowTemplate(null, workflow, false, null);
        // This runs after the global save, so the space copy is cleared only once the global one
        // has been written.
        adhocWorkflowDao.setWorkflowTemplateBody(spaceKey, oldName, null);
    }

    @Override
    public boolean isGlobalWorkflowTemplateActive(String spaceKey, String globalWorkflowName) {
        return adhocWorkflowDao.isGlobalWorkflowTemplateActive(spaceKey, globalWorkflowName);
    }

    /**
     * A null spaceKey switches the template globally and rewrites its stored body; a space key
     * only writes the per-space switch.
     */
    @Override
    public void setGlobalWorkflowActive(String spaceKey, String globalWorkflowName, boolean active) {
        try {
            // The active flag is written into the per-space flag before the event is published;
            // only for the global scope (no space key) is it written into the stored body too.
            Workflow workflow = getWorkflowTemplate(null, globalWorkflowName);
            workflow.setActive(active);
            if (spaceKey == null) adhocWorkflowDao.setWorkflowTemplateBody(null, workflow.getName(), workflow.toMacro().toString());
            adhocWorkflowDao.setGlobalWorkflowTemplateActive(spaceKey, globalWorkflowName, active);
            // The global enabled or disabled event is published whether or not a space key was
            // given.
            WorkflowChangeEvent event = active ? new WorkflowTemplateEnabledEventImpl(workflow) : new WorkflowTemplateDisabledEventImpl(workflow);
            eventPublisher.publish(event);
        } catch (WorkflowException e) {
            log.warn(e.getMessage(), e);
        }
    }

    /**
     * Returns null when no production body is stored under that name.
     */
    @Override
    public Workflow getProductionWorkflow(String spaceKey, String name) throws WorkflowException {
        String rawWorkflow = adhocWorkflowDao.getProductionWorkflowBody(spaceKey, name);
        return makeWorkflow(spaceKey, rawWorkflow);
    }

    /**
     * True only when space workflows are allowed for the page's space and at least one cached
     * production workflow or linked template applies to the page.
     */
    @Override
    public boolean hasProductionWorkflows(AbstractPage page) {
        if (page == null || page.getSpace() == null) return false;

        try {
            // The configuration check runs first, so workflows are not loaded for spaces where
            // they are not allowed.
            return workflowConfigurationManager.getConfiguration().isSpaceWorkflowsAllowed(page.getSpaceKey()) &&
                    (getCachedProductionWorkflows(page, null).size() != 0 || getLinkedWorkflowsAppliedToPage(page).size() != 0);
        } catch (WorkflowException e) {
            log.error("Error determining if the page has production workflows", e);
            return false;
        }
    }

    /**
     * Unlike the page version, this counts linked template names without checking whether any of
     * them applies to a page.
     */
    @Override
    public boolean hasProductionWorkflows(Space space) {
        if (space == null) return false;

        return workflowConfigurationManager.getConfiguration().isSpaceWorkflowsAllowed(space.getKey()) &&
                (getCachedProductionWorkflows(space).size() != 0 || linkedTemplateManager.getLinkedTemplateNames(space.getKey()).size() != 0);

    }

    /**
     * Looks up the name configured as default approval workflow, first as a space template and
     * then as a global template. The result is null when neither holds a body.
     */
    @Override
    public String getDefaultApprovalWorkflowMarkup(String spaceKey) {
        String name = workflowConfigurationManager.getDefaultApprovalWorkflow(spaceKey, true);
        String rawWorkflow = adhocWorkflowDao.getWorkflowTemplateBody(spaceKey, name);
        // fall back to the global template
        if (!StringUtils.isNotBlank(rawWorkflow))
            rawWorkflow = adhocWorkflowDao.getWorkflowTemplateBody(null, name);
        return rawWorkflow;
    }

    /**
     * Turns the workflow into a new, inactive production workflow under a free name, and removes
     * the space template of the old name when one exists.
     */
    @Override
    public void promoteProductionWorkflow(String spaceKey, Workflow workflow) {
        String oldName = workflow.getName();
        String newName = adhocWorkflowDao.createUniqueProductionWorkflowName(spaceKey, workflow.getName());
        workflow.setName(newName);
        workflow.setActive(false);
        if (adhocWorkflowDao.getWorkflowTemplateBody(spaceKey, oldName) != null) {
            adhocWorkflowDao.setWorkflowTemplateBody(spaceKey, oldName, null);
        }
        // Forces the count to be recomputed on the next read; saveProductionWorkflow does the same
        // again.
        nextRecalculateNumberOfWorkflows = 0; // Recalculate next cached
        saveProductionWorkflow(spaceKey, workflow, null);
    }

    /**
     * Saves with an edited event for the space, or with a global template edited event when the
     * key resolves to no space.
     */
    @Override
    public void saveProductionWorkflow(String spaceKey, Workflow workflow, String oldWorkflowName) {
        Space space = spaceManager.getSpace(spaceKey);

        WorkflowChangeEvent event = space != null ? new SpaceWorkflowEditedEventImpl(space, workflow) : new WorkflowTemplateEditedEventImpl(workflow);
        saveProductionWorkflow(spaceKey, workflow, oldWorkflowName, event);
    }

    /**
     * Writes a production workflow and publishes the given event last, after the body and
     * parameters are stored.
     */
    private void saveProductionWorkflow(String spaceKey, Workflow workflow, String oldWorkflowName, WorkflowChangeEvent changeEvent) {
        nextRecalculateNumberOfWorkflows = 0; // Recalculate next cached
        // Stored production workflows are always saved with the adhoc flag off.
        workflow.setAdhoc(false);
        // The active flag is written under the new name before the old name is removed, so a
        // rename carries the flag over.
        adhocWorkflowDao.setProductionWorkflowActive(spaceKey, workflow.getName(), workflow.isActive());
        // On a rename, the entry under the old name is removed before the body is stored under the
        // new name.
        if (workflowRenamed(workflow.getName(), oldWorkflowName)) {
            adhocWorkflowDao.removeProductionWorkflow(spaceKey, oldWorkflowName);
            nextRecalculateNumberOfWorkflows = 0; // Recalculate next cached
        }
        // No entry is evicted from productionWorkflowsCache here; a cached list is replaced only
        // when the version read in getCachedProductionWorkflows no longer matches.
        adhocWorkflowDao.setProductionWorkflowBody(spaceKey, workflow.getName(), workflow.toMacro().toString());
        workflowParameterManager.registerWorkflowParameters(spaceKey, workflow.getWorkflowParameters());

        publishWorkflowEvent(changeEvent);
    }

    /**
     * Unlike the template backup, this overwrites any existing backup. It reads the production
     * body but writes it into the template backup store, which is where restoreWorkflowBackup
     * looks.
     */
    @Override
    public void createProductionWorkflowBackup(String spaceKey, String currentWorkflowName, String newWorkflowName) {
        String workflowMarkup = adhocWorkflowDao.getProductionWorkflowBody(spaceKey, StringUtils.isNoneBlank(currentWorkflowName) ? currentWorkflowName : newWorkflowName);
        adhocWorkflowDao.setWorkflowTemplateBackup(spaceKey, newWorkflowName, workflowMarkup);
    }

    private void publishWorkflowEvent(WorkflowChangeEvent event) {
        eventPublisher.publish(event);
    }

    /**
     * Publishes a deleted event, removes the stored workflow, then resets the count and evicts the
     * space's cached list.
     */
    @Override
    public void removeProductionWorkflow(String spaceKey, String name) {
        Space space = spaceManager.getSpace(spaceKey);
        try {
            // The workflow is read before it is deleted so the event can carry it; a parse failure
            // only skips the event.
            Workflow workflow = getProductionWorkflow(spaceKey, name);
            WorkflowChangeEvent event = space != null ? new SpaceWorkflowDeletedEventImpl(space, workflow) : new WorkflowTemplateDeletedEventImpl(workflow);
            publishWorkflowEvent(event);
        } catch (WorkflowException e) {
            log.warn(e.getMessage(), e);
        }
        // Removal runs whether or not the event was published.
        adhocWorkflowDao.removeProductionWorkflow(spaceKey, name);

        nextRecalculateNumberOfWorkflows = 0; // Recalculate next cached
        // RemoveSpace production workflows cache
        productionWorkflowsCache.remove(spaceKey);
    }

    /**
     * Renames the given object to a free name in the space and saves it as a new, inactive
     * production workflow.
     */
    @Override
    public void copyProductionWorkflow(String spaceKey, Workflow workflow) {
        String newName = adhocWorkflowDao.createUniqueProductionWorkflowName(spaceKey, workflow.getName());
        workflow.setName(newName);
        workflow.setActive(false);
        saveProductionWorkflow(spaceKey, workflow, null);
    }

    /**
     * Sets the flag on the object itself, then saves it with an enabled or disabled event chosen
     * by whether the key resolves to a space.
     */
    @Override
    public void setActiveProductionWorkflow(String spaceKey, Workflow workflow, boolean active) {
        workflow.setActive(active);

        WorkflowChangeEvent changeEvent;

        Space space = spaceManager.getSpace(spaceKey);
        if (space != null) {
            changeEvent = active ? new SpaceWorkflowEnabledEventImpl(space, workflow) : new SpaceWorkflowDisabledEventImpl(space, workflow);
        } else {
            changeEvent = active ? new WorkflowTemplateEnabledEventImpl(workflow) : new WorkflowTemplateDisabledEventImpl(workflow);
        }
        saveProductionWorkflow(spaceKey, workflow, null, changeEvent);
    }

    /**
     * Loads active and inactive workflows straight from the store, bypassing
     * productionWorkflowsCache.
     */
    @Override
    public List<Workflow> getAllProductionWorkflows(String spaceKey) {
        return loadProductionWorkflows(spaceKey, true);
    }

    /**
     * Return the cached number of workflows.
     * If they are not calculated, this will perform it and cache it.
     *
     * @return Number of workflows
     */
    @Override
    public int getCachedNumberOfProductionWorkflows() {
        // Example: a recount at time t sets the next recount for t + 7,200,000, so calls within
        // the next two hours return the stored count unless a write resets it to 0.
        long now = System.currentTimeMillis();
        if (nextRecalculateNumberOfWorkflows < now) {
            cachedNumberOrWorkflows = adhocWorkflowDao.getProductionWorkflowsCount();
            nextRecalculateNumberOfWorkflows = now + COUNTCHECKPERIOD;
        }
        return cachedNumberOrWorkflows;
    }

    /**
     * Retrieve all productive workflows from a space.
     * To improve the performance when it retrieves the information from Bandana, a cache is used
     *
     * @param space the required space
     * @return List with the workflows
     */
    protected List<Workflow> getCachedProductionWorkflows(Space space) {

        // The persisted version is kept with the cached workflows to detect outdated entries
        int persistedVersion = adhocWorkflowDao.getProductionWorkflowsVersion(space.getKey());
        // The version is read before the workflows are loaded, so a change made during loading
        // leaves a mismatch and forces another reload on the next call.
        List<Workflow> workflows;
        if (log.isDebugEnabled())
            log.debug("Space production Workflows request for space: " + space.getKey());

        // If the workflows of the space are not loaded or are outdated, then it brings it from the data repository and cache

        ProductionWorkflowsCache cached = productionWorkflowsCache.get(space.getKey());
        // A missing entry, or an entry whose stored version differs from the persisted one,
        // triggers a reload of the active workflows only.
        if (cached == null || persistedVersion != cached.getLocalCacheKey()) {
            if (log.isDebugEnabled()) {
                if (productionWorkflowsCache.containsKey(space.getKey())) {
                    log.debug("Cached workflows for space '" + space.getKey() + "' outdated, retrieving space workflows from Bandana");
                } else {
                    log.debug("Value doesn't exist on space '" + space.getKey() + "' cache, retrieving space workflows from Bandana");
                }
            }
            // Bring Space Workflows
            workflows = loadProductionWorkflows(space.getKey(), false);

            // Save Space Workflows in the cache
            productionWorkflowsCache.put(space.getKey(), new ProductionWorkflowsCache(persistedVersion, workflows));

        } else {
            if (log.isDebugEnabled()) {
                log.debug("Space workflows for space '" + space.getKey() + "' will be retrieved from cache.");
            }
            workflows = cached.getCachedSpaceWorkflows();
        }

        if (log.isDebugEnabled()) {
            log.debug("Space Workflows for space '" + space.getKey() + "': " + workflows.toString());
        }

        // The cached list itself is shared between callers; they get a read-only view, and the
        // parsed Workflow objects inside are the same instances each time.
        return Collections.unmodifiableList(workflows);
    }

    /**
     * Retrieve the cached production workflows of the page's space that apply to the page.
     *
     * @param page the page
     * @return List with the workflows
     * @throws WorkflowException If an exception occur
     */
    @Override
    public List<Workflow> getCachedProductionWorkflows(AbstractPage page, Label modifiedLabel) throws WorkflowException {
        // Keeps a cached workflow when it applies to the page and either matches the page's
        // current labels or matches modifiedLabel.
        List<Workflow> pageWorkflows = new ArrayList<>();
        for (Workflow workflow : getCachedProductionWorkflows(page.getSpace())) {

            // With a null modifiedLabel only the page's own labels count; otherwise the extra
            // label can qualify a workflow that the page's current labels do not.
            if (workflow.isActiveForAbstractPage(page) && (workflow.isActiveForLabels(page.getLabels()) || (modifiedLabel != null && workflow.isActiveForLabel(modifiedLabel.getName())))) {
                pageWorkflows.add(workflow);
            }
        }
        return pageWorkflows;
    }

    /**
     * Filters the templates linked to the page's space by page and current labels; no extra label
     * is considered.
     */
    public List<Workflow> getLinkedWorkflowsAppliedToPage(AbstractPage page) {
        List<Workflow> appliedWorkflowsToPage = new ArrayList<>();
        List<com.brineren.workflow.model.Workflow> templatesLinkedInTheSpace = linkedTemplateManager.getLinkedTemplates(page.getSpaceKey());

        for (com.brineren.workflow.model.Workflow workflow : templatesLinkedInTheSpace) {
            // The cast requires each linked template to be this Workflow type; any other
            // implementation throws ClassCastException here.
            Workflow workflowImp = (Workflow) workflow;
            if (workflowImp.isActiveForAbstractPage(page) && workflowImp.isActiveForLabels(page.getLabels())) {
                appliedWorkflowsToPage.add(workflowImp);
            }
        }

        return appliedWorkflowsToPage;
    }

    /**
     * Reads the workflows stored under each key of the space; when all is false, keys whose active
     * flag is off are skipped before any body is parsed.
     */
    private List<Workflow> loadProductionWorkflows(String spaceKey, boolean all) {
        List<Workflow> workflows = new ArrayList<>();
        List<String> keys = adhocWorkflowDao.getProductionWorkflowsKeys(spaceKey);
        for (String key : keys) {
            if (!all && !adhocWorkflowDao.isProductionWorkflowActive(spaceKey, key))
                continue;
            try {
                Workflow workflow = getProductionWorkflow(spaceKey, key);
                // Keys with a blank body give null and are left out.
                if (workflow != null)
                    workflows.add(workflow);
            } catch (WorkflowException e) {
                // Parse errors are logged by message only, and other exceptions with their stack
                // trace; in both cases the loop continues with the next key.
                log.error("error loading workflow " + spaceKey + ":" + key + ": " + e.getMessage());
            } catch (Exception e) {
                log.error("error loading workflow " + spaceKey + ":" + key, e);
            }
        }
        return workflows;
    }

    /**
     * Describes one bundled sample: its resource path, a version string, and whether it becomes
     * the global default approval workflow.
     */
    public static class SampleWorkflow {
        String path;
        String version;
        boolean defaultApprovalWorkflow;

        public SampleWorkflow(String path, String version, boolean defaultApprovalWorkflow) {
            this.path = path;
            this.version = version;
            this.defaultApprovalWorkflow = defaultApprovalWorkflow;
        }
    }

    /**
     * Returns the field itself, not a copy, so callers see names added by later registrations.
     */
    @Override
    public ArrayList<String> getSampleWorkflowNames() {
        return SAMPLE_WORKFLOW_NAMES;
    }

    /**
     * Stores ENABLED, which forces the sample active the next time it is registered.
     */
    @Override
    public void setSampleWorkflowEnabled(Workflow workflow) {
        bandanaManager.setValue(
                context,
                makeSampleWorkflowsStatusKey(workflow.getName()),
                SampleWorkflowStatusEnum.ENABLED
        );
    }

    @Override
    public void setSampleWorkflowDisabled(Workflow workflow) {
        bandanaManager.setValue(
                context,
                makeSampleWorkflowsStatusKey(workflow.getName()),
                SampleWorkflowStatusEnum.DISABLED
        );
    }

    /**
     * Stores REMOVED, which makes registration skip saving this sample.
     */
    @Override
    public void setSampleWorkflowRemoved(Workflow workflow) {
        bandanaManager.setValue(
                context,
                makeSampleWorkflowsStatusKey(workflow.getName()),
                SampleWorkflowStatusEnum.REMOVED
        );
    }

    /**
     * Anything other than a stored status enum, including a missing value, reads as ENABLED.
     */
    @Override
    public SampleWorkflowStatusEnum getSampleWorkflowStatus(Workflow workflow) {
        SampleWorkflowStatusEnum sampleWorkflowStatus = SampleWorkflowStatusEnum.ENABLED;
        Object value = bandanaManager.getValue(
                context,
                makeSampleWorkflowsStatusKey(workflow.getName())
        );
        if (value instanceof SampleWorkflowStatusEnum)
            sampleWorkflowStatus = (SampleWorkflowStatusEnum) value;
        return sampleWorkflowStatus;
    }

    /**
     * Reads from the global scope only; no space template is consulted.
     */
    @Override
    public String getWorkflowMarkup(String workflowName) {
        return adhocWorkflowDao.getWorkflowTemplateBody(null, workflowName);
    }

    /**
     * The prefix is 36 characters long, so a trimmed name longer than 64 characters would exceed
     * 100 and is replaced by the untrimmed name's hashCode.
     */
    private String makeSampleWorkflowsStatusKey(final String name) {
        String key = SAMPLE_WORKFLOW_STATUS_KEY + name.trim();

        if (key.length() > 100) {
            key = SAMPLE_WORKFLOW_STATUS_KEY + name.hashCode();
        }

        return key;
    }

    /**
     * This class model a Object that will be saved in the cache associated with a workflows list
     */
    public static class ProductionWorkflowsCache {
        /**
         * Persisted production-workflow version of the space at the moment the list was loaded; a
         * different current version marks the entry stale.
         */
        private final int localCacheKey;
        private final List<Workflow> workflowsList;

        /**
         * Holds the list it is given without copying it; getCachedProductionWorkflows wraps it
         * read-only before returning it.
         */
        public ProductionWorkflowsCache(int localCacheKey, List<Workflow> workflowsList) {
            this.localCacheKey = localCacheKey;
            this.workflowsList = workflowsList;
        }

        public int getLocalCacheKey() {
            return this.localCacheKey;
        }

        public List<Workflow> getCachedSpaceWorkflows() {
            return this.workflowsList;
        }
    }

}

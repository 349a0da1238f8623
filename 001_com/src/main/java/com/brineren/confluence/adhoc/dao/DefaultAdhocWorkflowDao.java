package com.brineren.confluence.adhoc.dao;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.dataextractor.ComalaPropertiesSetManager;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.WorkflowAdvancedConfigurationManager;
import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Store workflows
 */
@Component
public class DefaultAdhocWorkflowDao implements AdhocWorkflowDao {

    /**
     * Class logger.
     */
    private static final Logger log = LoggerFactory.getLogger(DefaultAdhocWorkflowDao.class);

    /**
     * Template Prefix key.
     */
    private static final String CDM_TEMPLATE_KEY_PREFIX = "com.brineren.workflow.template.";

    /**
     * Template Prefix key.
     */
    private static final String CDC_TEMPLATE_KEY_PREFIX = "com.brineren.workflow.lite.template.";

    /**
     * It stores the links with spaces.
     */
    private static final String WORKFLOW_TEMPLATE_LINKED_SPACES_PREFIX = "com.brineren.workflow.linkedspaces.";

    /**
     * It stores the links with labels.
     */
    private static final String WORKFLOW_TEMPLATE_LINKED_LABELS_PREFIX = "com.brineren.workflow.linkedlabels.";

    /**
     * Active flags prefix key.
     */
    private static final String GLOBAL_WORKFLOW_ACTIVE_FLAG_PREFIX = "com.brineren.workflow.active.";

    /**
     * Sample flag prefix key for global workflows.
     */
    private static final String GLOBAL_WORKFLOW_SAMPLE_FLAG_PREFIX = "com.brineren.workflow.global.sample.";

    /**
     * Bandana active.
     */
    private static final String ACTIVE = "active.";

    /**
     * Bandana template.
     */
    private static final String TEMPLATE = "template.";

    /**
     * Bandana key for the version counter of the stored workflows.
     */
    private static final String PRODUCTION_WORKFLOW_VERSION_KEY = "com.brineren.workflow.production.version";

    /**
     * Cache key used for global workflows (any space key = local workflows).
     */
    private final String GLOBAL_WORKFLOW_SPACE_KEY = "com.brineren.global.space.key";

    /**
     * Backup workflow for restore.
     */
    private final String WORKFLOW_TEMPLATE_BACKUP = "com.brineren.worflow.backup.";
    /**
     * Backup workflow for restore, used for global workflows.
     */
    private final String GLOBAL_WORKFLOW_TEMPLATE_BACKUP = "com.brineren.worflow.global.backup.";

    /**
     * The max size for the keys in Bandana.
     */
    public static final int BANDANA_KEY_MAX_LENGTH = 100;

    /**
     * ComalaProperties Manager implementation.
     */
    private final ComalaPropertiesSetManager contentPropertyManager;

    /**
     * Instance of {@link WorkflowAdvancedConfigurationManager}.
     */
    private final WorkflowAdvancedConfigurationManager workflowAdvancedConfigurationManager;

    private final BandanaManager bandanaManager;

    private final WorkflowsFeatureManager workflowsFeatureManager;

    private final ComalaI18nBean comalaI18nBean;

    /**
     * Cache for workflow template names.
     */
    private Map<String, TemplateNamesCache> workflowTemplates;

    /**
     * Shared across all spaces, and never cleared.
     */
    private boolean needToRemoveCDCKeys;

    /**
     * Default constructor for {@link DefaultAdhocWorkflowDao} with spring dependencies.
     *
     * @param contentPropertyManager - {@link ComalaPropertiesSetManager}
     * @param workflowAdvancedConfigurationManager - {@link WorkflowAdvancedConfigurationManager}
     * @param bandanaManager - {@link BandanaManager}
     * @param workflowsFeatureManager - {@link WorkflowsFeatureManager}
     * @param comalaI18nBean - {@link ComalaI18nBean}
     */
    public DefaultAdhocWorkflowDao(final ComalaPropertiesSetManager contentPropertyManager,
                                   final WorkflowAdvancedConfigurationManager workflowAdvancedConfigurationManager,
                                   final @ComponentImport
                                   BandanaManager bandanaManager,
                                   final WorkflowsFeatureManager workflowsFeatureManager,
                                   final ComalaI18nBean comalaI18nBean) {
        this.contentPropertyManager = contentPropertyManager;
        this.workflowAdvancedConfigurationManager = workflowAdvancedConfigurationManager;
        this.bandanaManager = bandanaManager;
        this.workflowsFeatureManager = workflowsFeatureManager;
        this.comalaI18nBean = comalaI18nBean;
        // Starts true so that template-name lookups in the Workflows app remove
        // lite-prefixed names.
        this.needToRemoveCDCKeys = true;
    }

    @Override
    public void setLinkedTemplate(String spaceKey, String templateName){
        // Links are stored in the Brineren global context whatever the space. The TreeSet drops
        // a duplicate space and keeps the stored list sorted.
        String globalTemplateSpacesKey = makeKey(WORKFLOW_TEMPLATE_LINKED_SPACES_PREFIX, templateName);
        Set<String> linkedSpaces = new TreeSet<>(getStringList(globalTemplateSpacesKey, null));
        linkedSpaces.add(spaceKey);
        this.setStringList(globalTemplateSpacesKey, null,new ArrayList<>(linkedSpaces));
    }

    @Override
    public void unlinkTemplate(String spaceKey, String templateName){
        String globalTemplateSpacesKey = makeKey(WORKFLOW_TEMPLATE_LINKED_SPACES_PREFIX, templateName);
        List<String> linkedSpaces = this.getStringList(globalTemplateSpacesKey, null);
        // Only the first occurrence is removed. An unknown space leaves the list unchanged, but it
        // is still written back.
        linkedSpaces.remove(spaceKey);
        this.setStringList(globalTemplateSpacesKey, null,new ArrayList<>(linkedSpaces));
    }

    @Override
    public List<String> getLinkedSpaces(String templateName){
        String globalTemplateSpacesKey = makeKey(WORKFLOW_TEMPLATE_LINKED_SPACES_PREFIX, templateName);
        return this.getStringList(globalTemplateSpacesKey, null);
    }

    @Override
    public List<String> getLinkedTemplates(String spaceKey){
        List<String> linkedTemplates = new ArrayList<>();
        // Outside the Workflows app no links are reported. Each template name costs one Bandana
        // read.
        if (workflowsFeatureManager.isWorkflowsApp()) {
            List<String> templateNames = getWorkflowTemplatesNames(null);
            for (String templateName : templateNames) {
                if(this.getLinkedSpaces(templateName).contains(spaceKey)){
                    linkedTemplates.add(templateName);
                }
            }
        }

        return  linkedTemplates;
    }

    @Override
    public void setSpaceLabelLink(String label, String templateName) {
        String globalTemplateLabelsKey = makeKey(WORKFLOW_TEMPLATE_LINKED_LABELS_PREFIX, templateName);
        // As with spaces, duplicate labels are dropped and the stored list is kept sorted.
        Set<String> linkedLabels = new TreeSet<>(getStringList(globalTemplateLabelsKey, null));
        linkedLabels.add(label);
        setStringList(globalTemplateLabelsKey, null, new ArrayList<>(linkedLabels));
    }

    @Override
    public void unlinkSpaceLabel(String label, String templateName) {
        String globalTemplateLabelsKey = makeKey(WORKFLOW_TEMPLATE_LINKED_LABELS_PREFIX, templateName);
        List<String> linkedLabels = getStringList(globalTemplateLabelsKey, null);
        linkedLabels.remove(label);
        setStringList(globalTemplateLabelsKey, null, new ArrayList<>(linkedLabels));
    }

    @Override
    public List<String> getLinkedLabels(String templateName) {
        String globalTemplateLabelsKey = makeKey(WORKFLOW_TEMPLATE_LINKED_LABELS_PREFIX, templateName);
        return getStringList(globalTemplateLabelsKey, null);
    }

    @Override
    public List<String> getLinkedLabelTemplates(String label) {
        List<String> linkedTemplates = new ArrayList<>();
        List<String> templateNames = getWorkflowTemplatesNames(null);
        for (String templateName : templateNames) {
            if (getLinkedLabels(templateName).contains(label)) {
                linkedTemplates.add(templateName);
            }
        }
        return linkedTemplates;
    }

    /**
     * Returns a list of names from a Bandana key.
     *
     * @param bandanaKey - Bandana key, List
     * @param spaceKey - Space key, String
     * @return List of Strings
     */
    protected List<String> getStringList(String bandanaKey, String spaceKey) {

        BandanaContext context = getBandanaContext(spaceKey);
        // The value is cast to String[], matching what setStringList writes. The returned list is
        // a fresh mutable copy, and an absent key gives an empty one.
        String[] bandanaValue = (String[]) bandanaManager.getValue(context, bandanaKey);
        if (bandanaValue != null){
            return new ArrayList<>(Arrays.asList(bandanaValue));
        }
        else {
            return new ArrayList<>();
        }
    }

    /**
     * Adds a list of names to a Bandana key.
     *
     * @param bandanaKey - Bandana key, String
     * @param spaceKey - Space key, String
     * @param list - List of Strings
     */
    protected void setStringList(String bandanaKey, String spaceKey, List<String> list) {
        BandanaContext context = getBandanaContext(spaceKey);
        bandanaManager.setValue(context, bandanaKey, list.toArray(new String[0]));
    }

    /**
     * Provides a Bandana context, either the global one or a space one if spaceKey is not blank.
     *
     * @param spaceKey
     * @return BandanaContext
     */
    protected BandanaContext getBandanaContext(String spaceKey) {
        BandanaContext context;
        // A null, empty or whitespace-only space key selects the Brineren context, not
        // Confluence's global context.
        if (StringUtils.isNotBlank(spaceKey)) {
            context = new ConfluenceBandanaContext(spaceKey);
        } else {
            context = BrinerenBandanaContext.BRINEREN_CONTEXT;
        }
        return context;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getWorkflowBody(final AbstractPage page) {
        String workflowBody = null;
        final List<String> properties = workflowsFeatureManager.getPageWorkflowPropertyKeys();

        // The first property holding a non-blank body wins. If none does, the value read for the
        // last key is returned, which may be empty rather than null. With no keys at all, null is
        // returned.
        for (String property : properties) {
            workflowBody = contentPropertyManager.getTextProperty(page, property);
            if (StringUtils.isNotBlank(workflowBody)) {
                break;
            }
        }
        return workflowBody;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setWorkflowBody(final AbstractPage page, final String rawWorkflow) {
        final List<String> properties = workflowsFeatureManager.getPageWorkflowPropertyKeys();

        for (int i = 0; i < properties.size(); i++) {
            // Only the first property key receives the body. The others are set to null, so
            // getWorkflowBody, which takes the first non-blank one, cannot return an older body.
            contentPropertyManager.setTextProperty(page, properties.get(i), i == 0 ? rawWorkflow : null);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeWorkflowBody(final AbstractPage page) {
        final List<String> properties = workflowsFeatureManager.getPageWorkflowPropertyKeys();

        for (String property : properties) {
            final String workflowBody = contentPropertyManager.getTextProperty(page, property);
            // Only the first non-blank body is cleared. A body under a later key would then be
            // returned by getWorkflowBody.
            if (StringUtils.isNotBlank(workflowBody)) {
                contentPropertyManager.setTextProperty(page, property, null);
                break;
            }
        }
    }

    /**
     * Return all keys for prefix.
     *
     * @param keyPrefixes String
     * @return list of all keys for prefix.
     */
    private List<String> getKeys(final String spaceKey, final String keyPrefixes) {
        final List<String> keys = new ArrayList<>();
        final BandanaContext brinerenContext = getBandanaContext(spaceKey);
        for (String key : bandanaManager.getKeys(brinerenContext)) {
            // Keys whose value is null are skipped. getKeysNames then strips the prefix and may
            // also migrate keys for the global store.
            if (key.startsWith(keyPrefixes) && bandanaManager.getValue(brinerenContext, key) != null) {
                keys.add(key);
            }
        }
        return this.getKeysNames(keys, spaceKey, keyPrefixes);
    }

    /**
     * Return all valid keys with prefix "template."
     *
     * @param spaceKey The space key from where to retrieve the keys (null if global workflow).
     * @return list of all keys for prefixes.
     */
    private List<String> getKeys(final String spaceKey) {
        final BandanaContext brinerenContext = getBandanaContext(spaceKey);
        final List<String> prefixes = workflowsFeatureManager.getSpaceWorkflowPropertyKeys();
        final Map<String, List<String>> keyMap = new HashMap<>();


        for (String prefix : prefixes) {
            keyMap.put(prefix, new ArrayList<String>());
        }

        // Keys without "template." are skipped before the prefix checks. Each key goes to the
        // first matching prefix only, and keys whose value is null are ignored.
        for (String key : bandanaManager.getKeys(brinerenContext)) {
            if (!key.contains(TEMPLATE)) {
                continue;
            }
            for (String prefix : prefixes) {
                if (key.startsWith(prefix + TEMPLATE) && bandanaManager.getValue(brinerenContext, key) != null) {
                    keyMap.get(prefix).add(key);
                    break;
                }
            }
        }

        // Names come out grouped in the order of getSpaceWorkflowPropertyKeys. A name stored under
        // two prefixes appears twice.
        List<String> names = new ArrayList<>();
        for (String prefix : prefixes) {
            names.addAll(this.getKeysNames(keyMap.get(prefix), spaceKey, prefix + TEMPLATE));
        }

        return names;

    }

    /**
     * Strips the prefix from the keys. For global workflows with no keys found, the keys with the prefix are
     * copied once from the Confluence global context.
     *
     * @param keys List of keys, String
     * @param spaceKey The space key from where to retrieve the keys (null if global workflow).
     * @param prefixes String containing the prefixes.
     * @return List of names
     */
    private List<String> getKeysNames(List<String> keys, String spaceKey, String prefixes) {
        final BandanaContext brinerenContext = getBandanaContext(spaceKey);
        
        // Only the global store is migrated, and only when nothing was found under the prefix.
        // Matching keys are copied once from the Confluence global context into the Brineren
        // context, and are added to the caller's list. The "migrated_" flag is set even when
        // nothing was copied, so later empty results skip the scan.
        if (keys.isEmpty() && spaceKey == null) {
            String migratedKey = "migrated_" + prefixes;
            Object keysMigrated = bandanaManager.getValue(brinerenContext, migratedKey);
            if (keysMigrated == null || !((Boolean) keysMigrated)) {
                BandanaContext globalContext = ConfluenceBandanaContext.GLOBAL_CONTEXT;
                for (String key : bandanaManager.getKeys(globalContext)) {
                    if (key.startsWith(prefixes) && bandanaManager.getValue(globalContext, key) != null) {
                        keys.add(key);
                    }
                }
                for (String key : keys) {
                    bandanaManager.setValue(brinerenContext, key, bandanaManager.getValue(globalContext, key));
                }
                bandanaManager.setValue(brinerenContext, migratedKey, Boolean.TRUE);
            }

        }

        // Names are the keys with the prefix cut off. For a key that makeKey built from a hash,
        // the name returned is the hash text.
        List<String> names = new ArrayList<>(keys.size());

        for (String key : keys) {
            names.add(key.substring(prefixes.length()));
        }

        return names;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getWorkflowTemplateBody(final String spaceKey, final String name) {
        // Reads only this context, with no parent lookup. When the app's own key has no value, the
        // lite-prefixed key is tried, so the Workflows app can still read templates saved by the
        // lite app.
        String workflowContextTemplate =  (String) bandanaManager.getValue(getBandanaContext(spaceKey), makeTemplateKey(name), false);
        if (workflowContextTemplate == null){

          return (String) bandanaManager.getValue(getBandanaContext(spaceKey), makeKey(CDC_TEMPLATE_KEY_PREFIX, name), false);
        }
        return workflowContextTemplate;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void setWorkflowTemplateBody(final String spaceKey, final String name, final String body) {
        if (log.isDebugEnabled()) {
            log.debug("Saving workflow template, spacekey: " + spaceKey + " body: " + body);
        }

        // The key uses the lite prefix in the lite app and the other template prefix otherwise.
        // Bumping the version makes cached name lists reload.
        bandanaManager.setValue(getBandanaContext(spaceKey), makeTemplateKey(name), body);
        this.incrementProductionsVersion(spaceKey);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeWorkflowTemplate(final String spaceKey, final String name) {
        bandanaManager.removeValue(getBandanaContext(spaceKey), makeTemplateKey(name));
        this.incrementProductionsVersion(spaceKey);

        // Sample flags exist only for global workflows, so they are cleared only when no space key
        // is given.
        if (spaceKey == null) {
            bandanaManager.removeValue(getBandanaContext(null), makeKey(GLOBAL_WORKFLOW_SAMPLE_FLAG_PREFIX, name));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String createUniqueWorkflowTemplateName(final String spaceKey, final String name) {
        return createUniqueName(CDM_TEMPLATE_KEY_PREFIX, spaceKey, name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getWorkflowTemplatesNames(final String spaceKey) {
        // The cache is created on first use, with its capacity taken from the advanced
        // configuration. Entries beyond that capacity are evicted least recently used first.
        if (workflowTemplates == null){
            workflowTemplates = new ConcurrentLinkedHashMap.Builder<String, TemplateNamesCache>()
                   .maximumWeightedCapacity(workflowAdvancedConfigurationManager.getCacheGlobalWorkflowNames())
                   .build();
        }

        List<String> retrievedTemplateNames = new ArrayList<>();
        // Global templates share one cache entry under a fixed sentinel key, because the space key
        // is null.
        String mapCustomSpaceKey = (spaceKey != null) ? spaceKey : GLOBAL_WORKFLOW_SPACE_KEY;

        if (log.isDebugEnabled()) {
            log.debug("Workflow template names request for space: " + mapCustomSpaceKey);
        }

        // setWorkflowTemplateBody and setProductionWorkflowActive bump the stored version. A
        // cached entry is reused only while its version equals this value.
        int persistedCacheKey = this.getProductionWorkflowsVersion(spaceKey);
        
        if (workflowTemplates.containsKey(mapCustomSpaceKey)
            && workflowTemplates.get(mapCustomSpaceKey).getLocalCacheKey() == persistedCacheKey) {

            if (log.isDebugEnabled()) {
                log.debug("Workflow template names will be retrieved from cache.");
            }

            // Copying through a HashSet removes duplicates and loses order. It also gives the
            // caller a list separate from the cached one.
            retrievedTemplateNames.addAll(new HashSet<>(workflowTemplates
                                                  .get(mapCustomSpaceKey)
                                                  .getWorkflowTemplateNames()));

            // Lite names are subtracted only while needToRemoveCDCKeys is true. The flag is not
            // cleared, so this runs on every lookup, in either branch.
            if (workflowsFeatureManager.isWorkflowsApp()) {
                if (needToRemoveCDCKeys){
                    retrievedTemplateNames.removeAll(getKeys(spaceKey, CDC_TEMPLATE_KEY_PREFIX));
                }
            }

        } else {
            if (log.isDebugEnabled()) {
                if (workflowTemplates.containsKey(mapCustomSpaceKey)) {
                    log.debug("Cached value outdated, getting workflow template names from Bandana");
                } else {
                    log.debug("Value doesn't exist on cache, getting workflow template names from Bandana");
                }
            }

            List<String> retrievedWorkflowKeys = new ArrayList<>();
            // The lite app lists lite-prefixed templates. The Workflows app lists its own prefix
            // minus any name also stored under the lite prefix. If neither app is active, the
            // empty list is cached.
            if (workflowsFeatureManager.isWorkflowsLiteApp()) {
                retrievedWorkflowKeys = getKeys(spaceKey, CDC_TEMPLATE_KEY_PREFIX);
            } else if (workflowsFeatureManager.isWorkflowsApp()) {
                retrievedWorkflowKeys = getKeys(spaceKey, CDM_TEMPLATE_KEY_PREFIX);
                if (needToRemoveCDCKeys){
                    retrievedWorkflowKeys.removeAll(getKeys(spaceKey, CDC_TEMPLATE_KEY_PREFIX));
                }
            }

            // The same list object is both cached and copied into the result, so it must be fully
            // filtered before this put.
            workflowTemplates.put(mapCustomSpaceKey, new TemplateNamesCache(persistedCacheKey,
                                                             retrievedWorkflowKeys));
            retrievedTemplateNames.addAll(retrievedWorkflowKeys);
        }

        if (log.isDebugEnabled()) {
            log.debug("Template names for space '" + mapCustomSpaceKey + "': " + retrievedTemplateNames);
        }

        return retrievedTemplateNames;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getProductionWorkflowBody(final String spaceKey, final String name) {
        String workflowBody = null;
        final List<String> properties = workflowsFeatureManager.getSpaceWorkflowPropertyKeys();

        for (String property : properties) {
            final String key = makeKey(property + TEMPLATE, name);

            workflowBody = (String) bandanaManager.getValue(getBandanaContext(spaceKey), key, false);
            if (StringUtils.isNotBlank(workflowBody)) {
                break;
            }
        }
        return workflowBody;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setProductionWorkflowBody(final String spaceKey, final String name, final String body) {
        if (log.isDebugEnabled()) {
            log.debug("Saving workflow, spacekey: " + spaceKey + " body: " + body);
        }

        final BandanaContext context = getBandanaContext(spaceKey);
        final List<String> properties = workflowsFeatureManager.getSpaceWorkflowPropertyKeys();

        // The body goes under the first property's template key. For every other property, both
        // the active flag and the template are removed, leaving a single copy. The first
        // property's active flag is kept.
        for (int i = 0; i < properties.size(); i++) {
            if (i == 0) {
                bandanaManager.setValue(context, makeKey(properties.get(i) + TEMPLATE, name), body);
            } else {
                bandanaManager.removeValue(context, makeKey(properties.get(i) + ACTIVE, name));
                bandanaManager.removeValue(context, makeKey(properties.get(i) + TEMPLATE, name));
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isProductionWorkflowActive(final String spaceKey, final String name) {
        final List<String> properties = workflowsFeatureManager.getSpaceWorkflowPropertyKeys();

        for (String property : properties) {
            final String key = makeKey(property + ACTIVE, name);
            final String isActive = (String) bandanaManager.getValue(getBandanaContext(spaceKey), key);

            // The first property with a non-blank flag decides. Boolean.parseBoolean turns
            // anything other than "true" in any case into false.
            if (StringUtils.isNotBlank(isActive)) {
                return Boolean.parseBoolean(isActive);
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setProductionWorkflowActive(final String spaceKey, final String name, final boolean active) {
        // The flag is written under a single property key only. Bumping the version invalidates
        // the cached template names for this context.
        final String key = makeKey(workflowsFeatureManager.getSpaceWorkflowPropertyKey() + ACTIVE, name);
        bandanaManager.setValue(getBandanaContext(spaceKey), key, Boolean.toString(active));
        this.incrementProductionsVersion(spaceKey);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeProductionWorkflow(final String spaceKey, final String workflowName) {
        final BandanaContext context = getBandanaContext(spaceKey);
        final List<String> properties = workflowsFeatureManager.getSpaceWorkflowPropertyKeys();

        for (String property : properties) {
            final String key = makeKey(property + ACTIVE, workflowName);
            final String isActive = (String) bandanaManager.getValue(getBandanaContext(spaceKey), key);

            // Both entries are removed only for the first property with a non-blank active flag. A
            // template with no active flag under any property is left in place.
            if (StringUtils.isNotBlank(isActive)) {
                bandanaManager.removeValue(context, key);
                bandanaManager.removeValue(context, makeKey(property + TEMPLATE, workflowName));

                break;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getProductionWorkflowsCount() {
        final BandanaContext context = getBandanaContext(null);
        final List<String> properties = workflowsFeatureManager.getSpaceWorkflowPropertyKeys();
        int count = 0;

        // Counts only the global context. Each key is matched against the first fitting property.
        // A value counts when its text starts with "true", so "true" counts but "TRUE" and "false"
        // do not.
        for (String key : bandanaManager.getKeys(context)) {
            for (String property : properties) {
                if (key.startsWith(property + ACTIVE)) {
                    final Object value = bandanaManager.getValue(context, key);
                    if (value != null && value.toString().startsWith(Boolean.TRUE.toString())) {
                        count++;
                    }

                    break;
                }
            }
        }
        return count;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String createUniqueProductionWorkflowName(final String spaceKey, final String name) {
        return createUniqueName(workflowsFeatureManager.getSpaceWorkflowPropertyKey() + TEMPLATE, spaceKey, name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getProductionWorkflowsKeys(final String spaceKey) {
        return getKeys(spaceKey);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getProductionWorkflowsVersion(String spaceKey) {
        // A missing or unparsable version reads as 0, the same as one never written.
        final String value = (String) bandanaManager.getValue(getBandanaContext(spaceKey), PRODUCTION_WORKFLOW_VERSION_KEY);
        if (value != null) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        return 0;
    }

    private void incrementProductionsVersion(String spaceKey) {
        int version = 0;
        final BandanaContext bandanaContext = getBandanaContext(spaceKey);
        final String value = (String) bandanaManager.getValue(bandanaContext, PRODUCTION_WORKFLOW_VERSION_KEY);

        if (value != null) {
            try {
                version = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                // unparsable value, start again from 0
            }
        }

        // An unparsable stored value restarts the count at 1. Integer.MAX_VALUE wraps to
        // Integer.MIN_VALUE, which still differs from the cached version.
        ++version;

        if (log.isDebugEnabled()) {
            log.debug("increment workflow cache key for space: " + spaceKey + " value: " + version);
        }

        bandanaManager.setValue(bandanaContext, PRODUCTION_WORKFLOW_VERSION_KEY, Integer.toString(version));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setGlobalSampleWorkflow(final String name, final boolean sample) {
        bandanaManager.setValue(getBandanaContext(null), makeKey(GLOBAL_WORKFLOW_SAMPLE_FLAG_PREFIX, name),
                                Boolean.toString(sample));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isGlobalSampleWorkflow(final String name) {
        // Only the exact string "true" counts. A missing flag means the workflow is not a sample.
        return Boolean.TRUE.toString().equals(
            bandanaManager.getValue(getBandanaContext(null), makeKey(GLOBAL_WORKFLOW_SAMPLE_FLAG_PREFIX, name)));
    }

    /**
     * Returns the prefix key for workflow template depending on the application.
     * @param name, workflow name
     * @return the workflow template key.
     */
    private String makeTemplateKey(final String name) {
        if (workflowsFeatureManager.isWorkflowsLiteApp()) {
            return makeKey(CDC_TEMPLATE_KEY_PREFIX, name);
        }

        return makeKey(CDM_TEMPLATE_KEY_PREFIX, name);
    }

    /**
     * Returns a key to store active flag for global workflow.
     *
     * @param workflowName is the name of the workflow.
     * @return the flag key for the workflow name.
     */
    private String makeWorkflowActiveFlagKey(final String workflowName) {
        return makeKey(GLOBAL_WORKFLOW_ACTIVE_FLAG_PREFIX, workflowName);
    }

    /**
     * Makes a Bandana key name. Because of limitations in Bandana, if key length exceeds {@link #BANDANA_KEY_MAX_LENGTH}
     * key is created off objects hash code.
     *
     * @param prefix is the bandana key prefix.
     * @param name is the name part of the key.
     * @return made Bandana key.
     */
    private String makeKey(final String prefix, final String name) {
        // The trimmed name is joined to the prefix. If the result is over BANDANA_KEY_MAX_LENGTH
        // (100), the name part is replaced by its hash code. For prefixes containing "active." the
        // limit is 98. For example, the 37-character linked-spaces prefix plus a 70-character name
        // gives 107 characters, so the key becomes that prefix followed by the name's hash digits.
        String key = prefix + name.trim();
        if (key.length() > BANDANA_KEY_MAX_LENGTH
            || (prefix.contains(ACTIVE) && (key.length() > BANDANA_KEY_MAX_LENGTH - 2))) {
            key = prefix + name.hashCode();
        }

        return key;
    }

    /**
     * Returns true if global workflow is active.
     *
     * @param spaceKey
     * @param globalWorkflowName is the name of global workflow
     * @return true if global workflow is active.
     */
    @Override
    public boolean isGlobalWorkflowTemplateActive(final String spaceKey, final String globalWorkflowName) {
        final String key = makeWorkflowActiveFlagKey(globalWorkflowName);
        // Passing true lets a space without its own flag take the flag from the parent context.
        final String flag = (String) bandanaManager.getValue(getBandanaContext(spaceKey), key, true);

        // a missing flag counts as active
        return (flag == null) || Boolean.TRUE.toString().equals(flag);
    }

    /**
     * Sets global workflow active.
     *
     * @param spaceKey
     * @param globalWorkflowName is the name of global workflow
     * @param active if true global workflow is active; false otherwise.
     */
    @Override
    public void setGlobalWorkflowTemplateActive(final String spaceKey, final String globalWorkflowName,
                                                final boolean active) {
        final String key = makeWorkflowActiveFlagKey(globalWorkflowName);
        bandanaManager.setValue(getBandanaContext(spaceKey), key, Boolean.toString(active));
    }

    /**
     * Checks if a workflow with this name exists.
     *
     * @param spaceKey
     * @param name is the name of the workflow.
     * @return returns true if a value is stored for the prefix and name.
     */
    private boolean workflowExists(final String prefix, final String spaceKey, final String name) {
        final String key = makeKey(prefix, name);
        return bandanaManager.getValue(getBandanaContext(spaceKey), key) != null;
    }

    /**
     * Creates a unique workflow name for prefix.
     *
     * @param prefix is the prefix to look for in the keys of Bandana.
     * @param name is the current name.
     * @return a unique workflow name.
     */
    private String createUniqueName(final String prefix, final String spaceKey, final String name) {
        // Worked example with a suffix of "Copy": if "Review" is taken, "Review Copy 1", "Review
        // Copy 2" and so on are tried. Given "Review Copy 3", counting resumes at 4 from the base
        // "Review Copy". Given "Review Copy" with no number, the empty tail fails to parse, so the
        // base becomes "Review Copy Copy".
        if (!workflowExists(prefix, spaceKey, name)) {
            return name;
        }

        String newName;
        final String copySuffix = comalaI18nBean.getText("brineren.awp.copy.label");
        int count = 1;
        int ix = name.lastIndexOf(copySuffix);

        // A suffix found at index 0 is treated as absent, so a name that starts with the suffix
        // gets the suffix appended.
        if (ix > 0) {
            if (ix + copySuffix.length() > name.length()) {
                newName = name;
            } else {
                try {
                    final String lastCount = name.substring(ix + copySuffix.length()).trim();
                    count = Integer.parseInt(lastCount) + 1;
                    newName = name.substring(0, ix + copySuffix.length());
                } catch (NumberFormatException e) {
                    newName = name + " " + copySuffix;
                }
            }
        } else {
            newName = name + " " + copySuffix;
        }

        // Existence is checked through makeKey, so for long names the comparison is between
        // hash-based keys.
        while (workflowExists(prefix, spaceKey, newName + " " + count)) {
            count++;
        }

        return newName + " " + count;
    }

    /**
     * Class that stores the names of the global workflow templates and the version of them for caching.
     */
    public static class TemplateNamesCache {

        /**
         * Local cache key.
         */
        private final int localCacheKey;

        /**
         * Template names.
         */
        private final List<String> workflowTemplateNames;

        /**
         * Creates a new instance of names map.
         *
         * @param localCacheKey is the local cache key.
         * @param workflowTemplateNames is the template names to save.
         */
        public TemplateNamesCache(final int localCacheKey, final List<String> workflowTemplateNames) {
            // The list is kept as passed, not copied. getWorkflowTemplatesNames copies it before
            // returning it.
            this.localCacheKey = localCacheKey;
            this.workflowTemplateNames = workflowTemplateNames;
        }


        /**
         * Returns cache key.
         *
         * @return the cache key.
         */
        public int getLocalCacheKey() {
            return localCacheKey;
        }

        /**
         * Returns names of global workflows templates.
         *
         * @return names of global workflows templates.
         */
        public List<String> getWorkflowTemplateNames() {
            return workflowTemplateNames;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setWorkflowTemplateBackup(final String spaceKey, final String workflowName,
                                          final String workflowMarkup) {
        // The global backup prefix is chosen when the space key is null or empty. Space backups
        // are stored in that space's own context.
        bandanaManager.setValue(getBandanaContext(spaceKey),
            makeKey(StringUtils.isEmpty(spaceKey) ? GLOBAL_WORKFLOW_TEMPLATE_BACKUP : WORKFLOW_TEMPLATE_BACKUP,
                workflowName), workflowMarkup);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getWorkflowTemplateBackup(final String spaceKey, final String workflowName) {
        return (String) bandanaManager.getValue(getBandanaContext(spaceKey),
            makeKey(StringUtils.isEmpty(spaceKey) ? GLOBAL_WORKFLOW_TEMPLATE_BACKUP : WORKFLOW_TEMPLATE_BACKUP,
                workflowName), false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeWorkflowTemplateBackup(final String spaceKey, final String workflowName) {
        bandanaManager.removeValue(getBandanaContext(spaceKey),
            makeKey(StringUtils.isEmpty(spaceKey) ? GLOBAL_WORKFLOW_TEMPLATE_BACKUP : WORKFLOW_TEMPLATE_BACKUP,
                workflowName));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getConsolidationStatus(final String spaceKey, final String markup) {
        // The key is the space key, an underscore and the markup's hash code. A null space key
        // gives a key starting with "null_", and a null markup throws.
        return (String) bandanaManager.getValue(getBandanaContext(spaceKey), spaceKey + "_" + markup.hashCode());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setConsolidationStatus(final String spaceKey, final String markup, final String status) {
        bandanaManager.setValue(getBandanaContext(spaceKey), spaceKey + "_" + markup.hashCode(), status);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeConsolidationStatus(final String spaceKey, final String markup) {
        bandanaManager.removeValue(getBandanaContext(spaceKey), spaceKey + "_" + markup.hashCode());
    }

}

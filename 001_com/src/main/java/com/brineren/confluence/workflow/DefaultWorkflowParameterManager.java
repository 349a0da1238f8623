/*
 * Stores workflow parameters for each Confluence space in Bandana under four key prefixes (value,
 * type, description, options), with the space-less context acting as the global fallback, and
 * works out a parameter's effective value for a page. Page values come from getParameterValue,
 * which tries the page's stored value, then a metadata field with the same key, then the space or
 * global value, and finally a built-in page reference such as creator or title, or a supplier
 * lookup. Registering, unregistering and updating space parameters each publish a space event,
 * while setting a page value validates it by type and publishes a page event. The transition
 * methods gather the required parameters of target states and allow a transition only when each
 * one has a value. workflowAccessor is fetched in afterPropertiesSet, so the page and transition
 * methods need the bean fully initialised first.
 */
package com.brineren.confluence.workflow;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Namespace;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.renderer.v2.RenderMode;
import com.brineren.confluence.adhoc.dao.BandanaKeysDao;
import com.brineren.confluence.ipc.ValueAccessor;
import com.brineren.confluence.ipc.supplier.SupplierAssistantAccessor;
import com.brineren.confluence.ipc.supplier.SupplierAssistantHolder;
import com.brineren.confluence.metadata.communardo.MetadataManagerAccessor;
import com.brineren.confluence.metadata.communardo.MetadataManagerHolder;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.states.model.StateSelection;
import com.brineren.confluence.timers.TimerUtils;
import com.brineren.confluence.workflow.events.WorkflowPageParameterUpdatedEventImpl;
import com.brineren.confluence.workflow.events.admin.SpaceWorkflowParameterAddedEventImpl;
import com.brineren.confluence.workflow.events.admin.SpaceWorkflowParameterRemovedEventImpl;
import com.brineren.confluence.workflow.events.admin.SpaceWorkflowParameterUpdatedEventImpl;
import com.brineren.confluence.workflow.model.PageWorkflowParameter;
import com.brineren.confluence.workflow.model.PageWorkflowParameters;
import com.brineren.workflow.WorkflowParameterManager;
import com.brineren.workflow.model.WorkflowParameter;
import com.brineren.workflow.model.WorkflowParameterType;
import com.communardo.confluence.metadata.DataObject;
import com.communardo.confluence.metadata.MetadataField;
import com.communardo.confluence.metadata.MetadataSet;
import com.communardo.confluence.metadata.service.MetadataManager;
import com.servicerocket.confluence.randombits.supplier.core.SupplierAssistant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Allows to store workflow parameter values on space level. Provides getters to access both the values stored for the
 * space and values stored globally (these getters will also return global values if the value on space level is not
 * available).
 */
@Component
@ExportAsService
public class DefaultWorkflowParameterManager implements InternalWorkflowParameterManager, WorkflowParameterManager,
        ApplicationContextAware, InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(DefaultWorkflowParameterManager.class);

    /**
     * Used as prefix for the key when storing the type of a workflow parameter in bandanas.
     */
    public static final String PARAMETER_TYPE_PREFIX = "com.brineren.workflow.parameters.type.";

    /**
     * Used as prefix for the key when storing the value of a workflow parameter in bandanas.
     */
    public static final String PARAMETER_VALUE_PREFIX = "com.brineren.workflow.parameters.value.";

    /**
     * Used as prefix for the key when storing the description of a workflow parameter in bandanas.
     */
    public static final String PARAMETER_DESCRIPTION_PREFIX = "com.brineren.workflow.parameters.description.";

    /**
     * Used as prefix for the key when storing the options of a workflow parameter in bandanas.
     */
    public static final String PARAMETER_OPTIONS_PREFIX = "com.brineren.workflow.parameters.options.";

    /**
     * These names are used twice: wrapped in '@' in PAGE_REFERENCES and unwrapped in
     * getPageRefNameValue. LAST_MODIFIER and MODIFIER share the text "modifier", so both resolve
     * through the MODIFIER branch.
     */
    private static final String POSTER = "poster";
    private static final String POSTED = "posted";
    private static final String CREATED = "created";
    private static final String LAST_MODIFICATION = "modification";
    private static final String LAST_MODIFIER = "modifier";
    private static final String PAGE = "page";
    private static final String PARENT = "parent";
    private static final String SPACE = "space";
    private static final String TITLE = "title";
    private static final String VERSION = "version";
    private static final String LABELS = "labels";
    private static final String ID = "id";
    private static final String CREATOR = "creator";
    private static final String AUTHOR = "author";
    private static final String MODIFIER = "modifier";
    private static final String USER = "user";

    private static final String[] PAGE_REFERENCES = new String[] { //
        "@" + POSTER + "@", "@" + POSTED + "@", //
        "@" + CREATED + "@", "@" + LAST_MODIFICATION + "@", //
        "@" + LAST_MODIFIER + "@", "@" + PAGE + "@", //
        "@" + PARENT + "@", "@" + SPACE + "@", //
        "@" + TITLE + "@", "@" + VERSION + "@", //
        "@" + LABELS + "@", "@" + ID + "@", //
        "@" + CREATOR + "@", "@" + AUTHOR + "@", //
        "@" + MODIFIER + "@", "@" + USER + "@", //
    };

    /**
     * Compared with a metadata field's type name in getCommunardoMetaReference; fields of these
     * two types give their search-index values instead of rendered data.
     */
    protected static final String COMMUNARDO_USERFIELD_NAME = "USER";
    protected static final String COMMUNARDO_LINKFIELD_NAME = "LINK";

    /**
     * Kept only so afterPropertiesSet can fetch WorkflowAccessor from it.
     */
    private ApplicationContext applicationContext;

    private final BandanaManager bandanaManager;
    private final BandanaKeysDao bandanaKeysDao;
    private final ValueAccessor workflowValueAccessor;
    private final ValueStoreManager valueStoreManager;
    private final UsersListResolver usersListResolver;
    private final WikiStyleRenderer wikiStyleRenderer;
    private final SupplierAssistantAccessor supplierAssistantAccessor;
    private final SpaceManager spaceManager;
    private final EventPublisher eventPublisher;
    private final MetadataManagerAccessor metadataManagerAccessor;
    /**
     * Not final because it is assigned in afterPropertiesSet and stays null until then.
     */
    private WorkflowAccessor workflowAccessor;
    private final StateSelectionManager stateSelectionManager;

    /**
     * Only stores the collaborators; WorkflowAccessor is not among them and is resolved after
     * construction.
     */
    public DefaultWorkflowParameterManager(@ComponentImport BandanaManager bandanaManager,
            BandanaKeysDao bandanaKeysDao,
            ValueAccessor workflowValueAccessor,
            ValueStoreManager valueStoreManager,
            UsersListResolver usersListResolver,
            @ComponentImport WikiStyleRenderer wikiStyleRenderer,
            SupplierAssistantAccessor supplierAssistantAccessor,
            @ComponentImport SpaceManager spaceManager,
            @ComponentImport EventPublisher eventPublisher,
            MetadataManagerAccessor metadataManagerAccessor,

            StateSelectionManager stateSelectionManager) {
        this.bandanaManager = bandanaManager;
        this.bandanaKeysDao = bandanaKeysDao;
        this.workflowValueAccessor = workflowValueAccessor;
        this.valueStoreManager = valueStoreManager;
        this.usersListResolver = usersListResolver;
        this.wikiStyleRenderer = wikiStyleRenderer;
        this.supplierAssistantAccessor = supplierAssistantAccessor;
        this.spaceManager = spaceManager;
        this.eventPublisher = eventPublisher;
        this.metadataManagerAccessor = metadataManagerAccessor;
        this.stateSelectionManager = stateSelectionManager;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * Spring calls setApplicationContext before this method, so applicationContext is set here.
     * Every method that reads workflowAccessor depends on this having run.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        // looked up from the application context instead of being injected
        this.workflowAccessor = applicationContext.getBean(WorkflowAccessor.class);
    }

    /**
     * The Bandana key is prefix plus name, in the context of the given space; a null spaceKey
     * targets the global context. Writing a null value is how unRegisterWorkflowParameter clears
     * an entry.
     */
    private void setValue(String spaceKey, String prefix, String name, String value) {
        bandanaManager.setValue(new ConfluenceBandanaContext(spaceKey), prefix + name, value);
    }

    /**
     * The cast holds for entries written through setValue, which only stores strings.
     */
    private String getValue(String spaceKey, String prefix, String name) {
        return (String) bandanaManager.getValue(new ConfluenceBandanaContext(spaceKey), prefix + name);
    }

    /**
     * Parameters are registered in list order, and each one publishes its own added event.
     */
    @Override
    public void registerWorkflowParameters(String spaceKey, List<WorkflowParameter> workflowParameters) {
        for (WorkflowParameter workflowParameter : workflowParameters) {
            registerWorkflowParameter(spaceKey, workflowParameter);
        }
    }

    @Override
    public void registerWorkflowParameter(String spaceKey, WorkflowParameter workflowParameter) {

        // A blank space key makes the call do nothing: nothing is stored globally by this path and
        // no event is published.
        if (StringUtils.isBlank(spaceKey)) {
            return;
        }

        // currentType is null when no type is stored yet. The value is read with the global
        // fallback, so a global value counts as an existing value.
        final WorkflowParameterType currentType = getType(spaceKey, workflowParameter);
        final String value = getSpaceOrGlobalValue(spaceKey, workflowParameter.getName());

        // Example: if the stored type equals the new type and a value exists, the stored value,
        // type and options are kept and only the description is refreshed. A type change, or no
        // value at all, overwrites the value and the type, and also the options for LIST
        // parameters.
        if (workflowParameter.getType() != currentType || value == null) {
            String resolvedValue;
            // Defaults that contain page references stay raw so they can be resolved per page
            // later. Any other default has its references replaced using a value store built on a
            // new, unsaved Page instance.
            if (isPageReference(workflowParameter)) {
                resolvedValue = workflowParameter.getValue();
            } else {
                resolvedValue = valueStoreManager.createValueStore(new Page()).replaceReferences(workflowParameter.getValue());
            }

            setValue(spaceKey, PARAMETER_VALUE_PREFIX, workflowParameter.getName(), resolvedValue);
            setValue(spaceKey, PARAMETER_TYPE_PREFIX, workflowParameter.getName(), workflowParameter.getType().getName());
            if (WorkflowParameterType.LIST.equals(workflowParameter.getType())) {

                // Options are stored comma-joined, so ["low", "high"] becomes "low,high". This
                // entry is written only for LIST parameters.
                final String optionsList = StringUtils.join(workflowParameter.getOptions(), ",");
                setValue(spaceKey, PARAMETER_OPTIONS_PREFIX, workflowParameter.getName(), optionsList);
            }
        }
        // The description is written on every call, even when the value and type were kept.
        setValue(spaceKey, PARAMETER_DESCRIPTION_PREFIX, workflowParameter.getName(), workflowParameter.getDescription());

        // The added event is published on every registration with a non-blank key, including one
        // that changed only the description.
        Space space = spaceManager.getSpace(spaceKey);
        SpaceWorkflowParameterAddedEventImpl event = new SpaceWorkflowParameterAddedEventImpl(space, workflowParameter);
        eventPublisher.publish(event);
    }

    @Override
    public void unRegisterWorkflowParameter(String spaceKey, WorkflowParameter workflowParameter) {
        // Clears the value, type and description entries for this space. Afterwards getParameter
        // returns null for the space, and getSpaceOrGlobalValue falls back to the global value.
        setValue(spaceKey, PARAMETER_VALUE_PREFIX, workflowParameter.getName(), null);
        setValue(spaceKey, PARAMETER_TYPE_PREFIX, workflowParameter.getName(), null);
        setValue(spaceKey, PARAMETER_DESCRIPTION_PREFIX, workflowParameter.getName(), null);

        Space space = spaceManager.getSpace(spaceKey);
        SpaceWorkflowParameterRemovedEventImpl event = new SpaceWorkflowParameterRemovedEventImpl(space, workflowParameter);
        eventPublisher.publish(event);
    }

    @Override
    public String getSpaceOrGlobalValue(String spaceKey, String name) {
        String value = getValue(spaceKey, PARAMETER_VALUE_PREFIX, name);
        if (!StringUtils.isNotBlank(value) && spaceKey != null) {
            value = getValue(null, PARAMETER_VALUE_PREFIX, name);
        }
        return value;
    }

    /**
     * Get a supplier value. Note that objects are not rendered, eg a page will only have its title and not be rendered
     * as Confluence markup or Html.
     */
    @Override
    public Object getSupplierValue(AbstractPage page, String reference) {
        return getSupplierValue(page, reference, false);
    }

    /**
     * Get a supplier value. If render is true, objects will be rendered as Confluence markup or Html, otherwise objects
     * are returned raw (eg a page is returned as a page object rather than its markup).
     */
    private Object getSupplierValue(AbstractPage page, String reference, boolean render) {
        // The current supplier assistant is tried first, and on that path the render flag is
        // ignored. If the holder is missing, or its assistant is null, the legacy singleton is
        // used, and only that call receives render. Any exception is logged and turned into null.
        try {

            SupplierAssistantHolder holder = supplierAssistantAccessor.getSupplierAssistant();

            // do not use render if possible (eg when no html is needed)
            if (holder != null) {
                SupplierAssistant supplierAssistant = holder.getSupplierAssistant();
                if (supplierAssistant != null) {
                    return supplierAssistant.findValue(supplierAssistant.createContext(page), reference);
                } else {
                    log.warn("SupplierAssistant is null (although SuppAssistantHolder is valid");
                }
            }

            // fallback to the legacy supplier assistant
            final org.randombits.confluence.supplier.SupplierAssistant supplierAssistant
                    = org.randombits.confluence.supplier.SupplierAssistant.getInstance();

            if (supplierAssistant == null) {
                log.error("SupplierAssistant is null. Check if Reporting For Confluence is correctly installed and enabled");
                return null;
            }
            return supplierAssistant.findValue(page, reference, render);

        } catch (Exception e) {
            log.error("Error getting Supplier value: '" + reference + "' for workflow on page: " + page, e);
            return null;
        }
    }

    /**
     * In case something is wrong with the supplier, this method will return null.
     */
    @Override
    public String getSupplierValueAsString(AbstractPage page, String reference) {
        // The supplier result is flattened to strings and joined with ','; for example, a
        // collection of two users gives "name1,name2". A null supplier result stays null.
        Object value = getSupplierValue(page, reference);
        List<String> stringValues = getSupplierValueAsString(value);
        return stringValues == null ? null : StringUtils.join(stringValues, ',');
    }

    /**
     * null when something is wrong
     */
    private List<String> getSupplierValueAsString(Object value) {
        // Recursive: pages become titles, dates go through TimerUtils, users become names, spaces
        // become keys, and any other object uses toString. Nested collections are flattened in
        // order, and null elements are skipped because their recursive result is null.
        List<String> stringList = new ArrayList<>();
        if (value == null) {
            stringList = null;
        } else if (value instanceof AbstractPage) {
            stringList.add(((AbstractPage) value).getTitle());
        } else if (value instanceof Date) {
            stringList.add(TimerUtils.dateToString((Date) value));
        } else if (value instanceof ConfluenceUser) {
            stringList.add(((ConfluenceUser) value).getName());
        } else if (value instanceof Space) {
            stringList.add(((Space) value).getKey());
        } else if (value instanceof Collection) {
            for (Object anElement : ((Collection) value)) {
                List<String> innerStringList = getSupplierValueAsString(anElement);
                if (innerStringList != null) {
                    stringList.addAll(innerStringList);
                }
            }
        } else {
            stringList.add(value.toString());
        }
        return stringList;
    }

    /**
     * The value must be non-null. A value counts as a reference when it contains one of the
     * wrapped page names, or when '@', ':' and '>' all appear anywhere in it, in any order.
     */
    private boolean isPageReference(WorkflowParameter workflowParameter) {
        String val = workflowParameter.getValue();
        boolean parameterContainsPageReference = Arrays.stream(PAGE_REFERENCES).anyMatch(val::contains);
        boolean parameterContainsSupplierReference = val.contains("@") && val.contains(":") && val.contains(">");
        return parameterContainsSupplierReference || parameterContainsPageReference;
    }

    /**
     * The resolver is built on a new Page, so references are checked without the context of a real
     * page. USER, GROUP and USERORGROUP differ only in whether users, groups or both are accepted.
     * DURATION must parse as a period, and any parse failure becomes a WorkflowUserException
     * carrying the message key and the bad value. Other types are not checked.
     */
    private void validateValue(final WorkflowParameter workflowParameter) throws WorkflowException {
        final ValueStore resolver = valueStoreManager.createValueStore(new Page());

        if (workflowParameter.getType() == WorkflowParameterType.USER) {
            usersListResolver.validateReference(resolver, workflowParameter.getValue(), true, false);
        } else if (workflowParameter.getType() == WorkflowParameterType.GROUP) {
            usersListResolver.validateReference(resolver, workflowParameter.getValue(), false, true);
        } else if (workflowParameter.getType() == WorkflowParameterType.USERORGROUP) {
            usersListResolver.validateReference(resolver, workflowParameter.getValue(), true, true);
        } else if (workflowParameter.getType() == WorkflowParameterType.DURATION) {
            try {
                TimerUtils.parsePeriod(workflowParameter.getValue());
            } catch (Exception e) {
                throw new WorkflowUserException("brineren.awp.container.workflowparameters.error.invalidperiod",
                        workflowParameter.getValue());
            }
        }

    }

    /**
     * A blank stored type gives null, which registerWorkflowParameter treats as a type change, so
     * a first registration always writes the value.
     */
    private WorkflowParameterType getType(String spaceKey, WorkflowParameter workflowParameter) {
        final String typeName = getValue(spaceKey, PARAMETER_TYPE_PREFIX, workflowParameter.getName());
        if (!StringUtils.isNotBlank(typeName)) {
            return null;
        }
        return WorkflowParameterType.parse(typeName);
    }

    @Override
    public List<WorkflowParameter> getSpaceWorkflowsParameters(String spaceKey) {
        return getSpaceWorkflowsParameters(spaceKey, false);
    }

    @Override
    public List<WorkflowParameter> getSpaceWorkflowsParameters(String spaceKey, boolean showParamsWithEmptyValues) {
        final List<WorkflowParameter> parameters = new ArrayList<>();
        // Only keys stored under this space are listed; global parameters are not merged in.
        final Collection<String> names = bandanaKeysDao.getKeys(spaceKey, PARAMETER_VALUE_PREFIX);
        for (String key : names) {
            // Each returned key is assumed to carry the value prefix, and the rest is the name,
            // e.g. "com.brineren.workflow.parameters.value.reviewer" gives "reviewer". Only
            // space-level entries are listed, never global ones.
            final String name = key.substring(PARAMETER_VALUE_PREFIX.length());
            String value = getValue(spaceKey, PARAMETER_VALUE_PREFIX, name);
            // Parameters with blank values are left out unless the caller asks for them.
            if (!StringUtils.isNotBlank(value) && !showParamsWithEmptyValues) {
                continue;
            }
            String typeName = getValue(spaceKey, PARAMETER_TYPE_PREFIX, name);
            String description = getValue(spaceKey, PARAMETER_DESCRIPTION_PREFIX, name);
            String optionsList = getValue(spaceKey, PARAMETER_OPTIONS_PREFIX, name);
            // Options are passed as the raw comma-joined string. pageEditable is false because
            // these are space-level entries.
            final WorkflowParameter parameter = new com.brineren.confluence.workflow.model.WorkflowParameter(name,
                    description, WorkflowParameterType.parse(typeName), value, optionsList, false);
            parameters.add(parameter);
        }
        return parameters;
    }

    @Override
    public WorkflowParameter getSpaceWorkflowParameter(String spaceKey, String parameterName) {
        return getParameter(spaceKey, parameterName);
    }

    @Override
    public void setSpaceWorkflowParameter(String spaceKey, WorkflowParameter workflowParameter)
            throws com.brineren.workflow.WorkflowException {
        // The old parameter is read before the write so the event can carry both versions. It is
        // null if the parameter was never registered in this space.
        final com.brineren.confluence.workflow.model.WorkflowParameter oldParameter = getParameter(spaceKey,
                workflowParameter.getName());

        // Validation runs before the write, so an invalid value leaves the store unchanged and
        // publishes no event. Only the value entry is written; type and description stay as they
        // are.
        validateValue(workflowParameter);
        setValue(spaceKey, PARAMETER_VALUE_PREFIX, workflowParameter.getName(), workflowParameter.getValue());

        Space space = spaceManager.getSpace(spaceKey);
        SpaceWorkflowParameterUpdatedEventImpl event = new SpaceWorkflowParameterUpdatedEventImpl(space, oldParameter, workflowParameter);
        eventPublisher.publish(event);
    }


    /**
     * Requires the model implementation of WorkflowParameter because of the cast. The first lookup
     * skips space and global values, so a non-blank result there comes from the page itself
     * (stored value, metadata field, built-in reference or supplier) and isDefault is false.
     * Otherwise the space or global value is used, then the parameter's own value, and isDefault
     * is true.
     */
    private PageWorkflowParameter getPageWorkflowParameterInternal(
            AbstractPage page, WorkflowParameter workflowParam
    ) {
        final com.brineren.confluence.workflow.model.WorkflowParameter workflowParameter =
                (com.brineren.confluence.workflow.model.WorkflowParameter) workflowParam;

        String value = getParameterValue(page, workflowParameter.getName(), false);
        boolean isDefault;
        if (!StringUtils.isNotBlank(value)) {
            isDefault = true;
            value = getParameterValue(page, workflowParameter.getName(), true);
            if (!StringUtils.isNotBlank(value)) {
                value = workflowParameter.getValue();
            }
        } else {
            isDefault = false;
        }

        // When an options-list reference is set, the options are read from the parameter with that
        // name, using the same space-then-global fallback.
        if (workflowParameter.getOptionsListReference() != null) {
            return new PageWorkflowParameter(workflowParameter, value,
                    getSpaceOrGlobalValue(page.getSpaceKey(), workflowParameter.getOptionsListReference()),
                    isDefault);
        } else {
            return new PageWorkflowParameter(workflowParameter, value, isDefault);
        }
    }

    @Override
    public com.brineren.workflow.model.PageWorkflowParameter getPageWorkflowParameter(AbstractPage page, String workflowParameterName) {

        // Same order as getPageWorkflowParameterInternal, except that no value at all gives null
        // instead of the parameter's default.
        String value = getParameterValue(page, workflowParameterName, false);
        boolean isDefault;
        if (!StringUtils.isNotBlank(value)) {
            isDefault = true;
            value = getParameterValue(page, workflowParameterName, true);
            if (!StringUtils.isNotBlank(value)) {
                return null;
            }
        } else {
            isDefault = false;
        }

        // The definition is read from the page's space only, with no global fallback, so a
        // parameter registered only globally gives null here even when a value was found.
        final com.brineren.confluence.workflow.model.WorkflowParameter returnWorkflowParameter = (com.brineren.confluence.workflow.model.WorkflowParameter) getSpaceWorkflowParameter(page.getSpaceKey(), workflowParameterName);

        if (returnWorkflowParameter != null) {
            return new PageWorkflowParameter(returnWorkflowParameter, value,
                    (returnWorkflowParameter.getOptionsListReference() != null
                            ? getSpaceOrGlobalValue(page.getSpaceKey(), returnWorkflowParameter.getOptionsListReference()) : null),
                    isDefault);
        }
        return null;
    }

    @Override
    public void setPageWorkflowParameterValue(AbstractPage page, WorkflowParameter workflowParameter) throws WorkflowException {
        // Parameters that are not page-editable are ignored silently, with no validation, store or
        // event.
        if (!workflowParameter.isPageEditable()) {
            return;
        }
        validateValue(workflowParameter);
        // Written through the same accessor that getParameterValue reads first, so this page value
        // takes priority over metadata, space and global values.
        workflowValueAccessor.setValue(page, workflowParameter.getName(), workflowParameter.getValue());
        // The page state is read after the value is stored, so the event reports the state at the
        // time of the update.
        PageState state = workflowAccessor.getPageWorkflows(page).getValueStore().getPageState();
        final WorkflowPageParameterUpdatedEventImpl updateEvent = new WorkflowPageParameterUpdatedEventImpl(page, page, state, workflowParameter);
        if (log.isDebugEnabled()) {
            log.debug("publishing page parameter updated event: " + updateEvent);
        }
        eventPublisher.publish(updateEvent);
    }

    @Override
    public void cleanPageWorkflowParameterValue(AbstractPage page, WorkflowParameter workflowParameter) {
        // Removing a value is neither validated nor announced by an event; later reads fall back
        // to metadata, space or global values.
        workflowValueAccessor.removeValue(page, workflowParameter.getName());
        if (log.isDebugEnabled()) {
            log.debug("Page Workflow Parameter (param name: " + workflowParameter.getName() + ") value cleared from page " + page.getId());
        }
    }

    @Override
    public String getParameterValue(AbstractPage page, String name) {
        // The public form always includes the space and global fallback.
        return getParameterValue(page, name, true);
    }

    private String getParameterValue(AbstractPage page, String name, boolean lookup) {
        return getParameterValue(0, page, name, lookup);
    }


    /**
     * For a non-null page the result is never null: no value at all gives "". A null page reads
     * only the global value, which may be null.
     */
    private String getParameterValue(int loopIterations, AbstractPage page, String name, boolean lookup) {
        String value;
        if (page == null) {
            return getSpaceOrGlobalValue(null, name);
        }

        // first try to get value from metadata
        value = getMetadataValue(page, name, loopIterations);
        // A non-blank stored page value ends the search.
        if (StringUtils.isNotBlank(value)) {
            return value;
        }

        // now try to get possible communardo value as fallback, if no custom value was set
        value = getCommunardoMetaReference(page, name);
        if (StringUtils.isNotBlank(value)) {
            return value;
        }

        // no value found, check space or globally saved values
        if (lookup) {
            value = getSpaceOrGlobalValue(page.getSpaceKey(), name);
        }

        // Example: a stored value "@creator@" becomes "creator" and resolves to the page creator's
        // name. Every '@' is removed, not just the outer pair. Text that is not a built-in name is
        // passed to the supplier as a reference, and a null supplier result ends as "".
        if (value != null && value.startsWith("@")) {
            // this is a reference, try to resolve it to a page reference
            value = value.replaceAll("@", "");
            String pageRefValue = getPageRefNameValue(value, page);

            //search for a metadata supplier value
            if (pageRefValue == null) {
                Object supplierValue = getSupplierValue(page, value);
                value = supplierText(supplierValue);
            } else {
                value = pageRefValue;
            }
        } else if (value == null) {
            // no custom value found and no reference pattern, might be a page variable

            value = getPageRefNameValue(name, page);
            if (value == null) {
                Object supplierValue = getSupplierValue(page, name);
                // Only an exact ArrayList is rewritten. User objects are replaced by their names,
                // so the list's toString gives "[name1, name2]".
                if (supplierValue != null && supplierValue.getClass().equals(ArrayList.class)) {
                    List values = (List) supplierValue;
                    List outcome = new ArrayList();
                    for (Object o : values) {
                        if (o.getClass() == ConfluenceUserImpl.class) {
                            outcome.add((((ConfluenceUserImpl) o).getName()));
                        } else {
                            outcome.add(o);
                        }
                    }
                    supplierValue = outcome;
                }
                value = supplierText(supplierValue);
            }
        }

        if (StringUtils.isNotBlank(value)) {
            return value;
        } else {
            return "";
        }
    }

    /**
     * A supplier value as text; a page state (the "state" key on a page, which is the initial state before the first
     * change) gives its name.
     */
    private static String supplierText(Object supplierValue) {
        return supplierValue == null ? null : supplierValue instanceof PageState ? ((PageState) supplierValue).getName() : supplierValue.toString();
    }

    /**
     * Names are expected without the '@' wrapping. Dates are formatted through TimerUtils, and
     * labels are the non-personal ones visible to the current user, joined with ','. For page, the
     * value store's "page" property is used when present, otherwise the page's link markup. An
     * unknown name gives null, which makes the caller try the supplier.
     */
    private String getPageRefNameValue(String name, AbstractPage page) {

        if (CREATOR.equals(name) || POSTER.equals(name) || AUTHOR.equals(name)) {
            return (page.getCreator() != null ? page.getCreator().getName() : null);
        } else if (MODIFIER.equals(name)) {
            return (page.getLastModifier() != null ? page.getLastModifier().getName() : null);
        } else if (USER.equals(name)) { // @user@
            return AuthenticatedUserThreadLocal.getUsername();
        } else if (LAST_MODIFICATION.equals(name)) {
            return TimerUtils.parseDateWithConfluenceDateFormat(page.getLastModificationDate());
        } else if (PAGE.equals(name)) {
            ValueStore resolver = valueStoreManager.createValueStore(page);
            return (String) resolver.getPropertiesMap().getOrDefault("page", page.getLinkWikiMarkup());
        } else if (PARENT.equals(name)) {
            // Only a Page has a parent; other AbstractPage types, or a page without a parent, give
            // null.
            if (page instanceof Page) {
                Page parentPage = ((Page) page).getParent();
                return parentPage != null ? parentPage.getLinkWikiMarkup() : null;
            }
            return null;
        } else if (CREATED.equals(name) || POSTED.equals(name)) {
            return TimerUtils.parseDateWithConfluenceDateFormat(page.getCreationDate());
        } else if (SPACE.equals(name)) {
            return page.getSpace().getName();
        } else if (TITLE.equals(name)) {
            return page.getTitle();
        } else if (VERSION.equals(name)) {
            return Integer.toString(page.getVersion());
        } else if (LABELS.equals(name)) {
            return page.getLabelsForDisplay(AuthenticatedUserThreadLocal.get()).stream()
                    .filter(label -> !Namespace.isPersonal(label))
                    .map(Label::toString).collect(Collectors.joining(","));
        } else if (ID.equals(name)) {
            return Long.toString(page.getId());
        }
        return null;
    }

    /**
     * Get metadata values field references from communardo page metadata values
     */
    public String getCommunardoMetaReference(AbstractPage page, String reference) {
        try {
            if (isCommunardoMetadataAvailable()) {
                if (log.isDebugEnabled()) {
                    log.debug("communardo metada search for reference: " + reference + "  on page: " + page);
                }
                MetadataManager metadataManager = getMetadataManagerHolder().getMetadataManager();

                if (metadataManager != null) {
                    List<MetadataSet> metaSets = metadataManager.loadContentMetadataSets( page );
                    for (MetadataSet metadataSet : metaSets) {
                        List<MetadataField> metaFields = metadataSet.getMetadataFields();
                        for (MetadataField metadataField : metaFields) {
                            if(log.isTraceEnabled()) {
                                log.trace("found metaField key: " + metadataField.getKey() + "  fieldType: " + metadataField.getType().getName() );
                            }
                            if (reference.equals(metadataField.getKey())) {
                                String metaValue = null;
                                String typeName = metadataField.getType().getName();
                                if ( COMMUNARDO_USERFIELD_NAME.equals(typeName) || COMMUNARDO_LINKFIELD_NAME.equals(typeName) ) {
                                    //user and link fields use their search index values (eg the username, not the display name)
                                    Collection<String> userNames = metadataField.getType().getSearchIndexValue(page);
                                    // Several values are joined with ','; for example, two
                                    // selected users give "name1,name2".
                                    metaValue = StringUtils.join(userNames, ',');

                                } else {
                                    DataObject dataObject = metadataManager.loadContentMetadataValue( page, metadataField );
                                    if (dataObject != null) {
                                        metaValue = metadataField.getType().renderData( dataObject, page );
                                    }
                                }
                                if (log.isDebugEnabled()) {
                                    log.debug("matched key, metadata value: " + metaValue);
                                }
                                // The method returns on the first matching key even if metaValue
                                // is null, so later fields with the same key are never read.
                                return metaValue;
                            }
                        }
                    }
                    if( log.isDebugEnabled() ) {
                        log.debug("did not find metadata match for reference: " + reference + " on page: " + page );
                    }
                }
            }
        } catch (Exception e) {
            log.error("Error getting Communardo Metadata value: " + reference + " for workflow on page: " + page, e);
        }
        return null;
    }


    /**
     * Protected so subclasses can supply another holder; a null holder marks metadata support as
     * unavailable.
     */
    protected MetadataManagerHolder getMetadataManagerHolder() {
        return metadataManagerAccessor.getMetadataManager();
    }

    /**
     * True only means a holder exists; the manager inside it can still be null, which the caller
     * checks separately.
     */
    protected boolean isCommunardoMetadataAvailable() {
        return getMetadataManagerHolder() != null;
    }

    @Override
    public String getRenderedParameter(AbstractPage page, String name, RenderContext renderContext) {
        return getRenderedParameter(page, name, renderContext, 0);
    }

    @Override
    public String getRenderedParameter(AbstractPage page, String name, RenderContext renderContext, int loopIterations) {
        // A '>' or ':' after the first character marks a supplier reference, so "a:b" is rendered
        // by the supplier, while ":b", with the colon at index 0, goes through the parameter path.
        if (name.indexOf(">") > 0 || name.indexOf(":") > 0) {
            return getRenderedSupplierValue(page, name);
        } else {
            return getRenderedParameterValue(page, name, renderContext, loopIterations);
        }
    }

    private String getRenderedParameterValue(AbstractPage page, String name, RenderContext renderContext, int loopIterations) {
        // The definition is read from the page's space only; an unknown name gets a DEFAULT
        // placeholder so its value still renders as plain wiki text.
        com.brineren.confluence.workflow.model.WorkflowParameter parameter = getParameter(page.getSpaceKey(), name);

        if (parameter == null) {
            // default or unknown parameter
            parameter = new com.brineren.confluence.workflow.model.WorkflowParameter(name, null, WorkflowParameterType.DEFAULT, null, null, false);
        }

        // The loop counter is passed on to getParameterValue, and the value is resolved with the
        // space and global fallback.
        String value = getParameterValue(loopIterations, page, name, true);

        return getRenderedValue(parameter, value, renderContext);
    }

    private String getRenderedSupplierValue(AbstractPage page, String name) {
        Object value = getSupplierValue(page, name, true);
        // A missing supplier value renders as an empty string rather than null.
        if (value == null) {
            return "";
        } else {
            return value.toString();
        }
    }


    private String getRenderedValue(com.brineren.confluence.workflow.model.WorkflowParameter parameter, String value, RenderContext renderContext) {
        String wiki;
        // USER values are wrapped as "[~name]" so the renderer produces a user link; other types
        // are rendered as they are.
        if (WorkflowParameterType.USER.equals(parameter.getType())) {
            wiki = "[~" + value + "]";
        } else {
            wiki = value;
        }

        // The mode pushed here is popped right after conversion, so the caller's render context
        // gets its earlier mode back.
        renderContext.pushRenderMode(renderContext.getRenderMode().and(RenderMode.suppress(256L)));
        String rendered = wikiStyleRenderer.convertWikiToXHtml(renderContext, wiki);
        renderContext.popRenderMode();

        return rendered;
    }

    public com.brineren.confluence.workflow.model.WorkflowParameter getParameter(String spaceKey, String name) {
        // A parameter exists in a space only when its type entry is non-null; there is no global
        // fallback, and the value is returned as stored in the space.
        final String typeName = getValue(spaceKey, PARAMETER_TYPE_PREFIX, name);
        if (typeName == null) {
            return null;
        }
        return new com.brineren.confluence.workflow.model.WorkflowParameter(name,
                getValue(spaceKey, PARAMETER_DESCRIPTION_PREFIX, name),
                WorkflowParameterType.parse(typeName),
                getValue(spaceKey, PARAMETER_VALUE_PREFIX, name),
                getValue(spaceKey, PARAMETER_OPTIONS_PREFIX, name),
                false
        );
    }

    @Override
    public List<ConfluenceUser> getValueAsUsers(AbstractPage page, String value) {
        // Missing input gives an empty list, not null.
        if (page == null || value == null) {
            return Collections.emptyList();
        }
        String resolvedValue;
        // "@reviewer@" loses its leading and trailing '@' and is resolved as parameter "reviewer";
        // a value without a leading '@' is passed to the resolver as it is.
        if (value.startsWith("@")) {
            value = value.substring(1);
            if (value.endsWith("@")) {
                value = value.substring(0, value.lastIndexOf("@"));
            }
            resolvedValue = getParameterValue(page, value);
        } else {
            resolvedValue = value;
        }
        // A blank resolved value, or a resolver error that is logged, gives an empty list.
        if (!StringUtils.isNotBlank(resolvedValue)) {
            return Collections.emptyList();
        }
        try {
            return Arrays.asList(usersListResolver.getValueAsUsers(null, page, resolvedValue));
        } catch (WorkflowException e) {
            log.error("Error getting value as users: " + value + " on page: " + page, e);
            return Collections.emptyList();
        }
    }


    @Override
    public boolean hasParametersForTransition(AbstractPage page) {
        // True when any state in the page's workflows has a non-empty required-parameter list; a
        // page without workflows or states gives false.
        final PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(page);
        if (pageWorkflows != null && pageWorkflows.getStatesContainer() != null) {
            for (final State state : pageWorkflows.getStatesContainer().getStates()) {
                if (StringUtils.isNotEmpty(state.getRequiredParams())) {
                    return true;
                }
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * Searches only the cached page-editable parameters, so a required parameter that is not
     * page-editable, or not defined in the page's workflows, gives null.
     */
    private com.brineren.workflow.model.PageWorkflowParameter getWorkflowParameter(AbstractPage page, String paramName) {
        final PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(page);
        final PageWorkflowParameters pageWorkflowParameters = getPageWorkflowParameters(pageWorkflows);
        return pageWorkflowParameters.stream().filter(param -> param.getName().equals(paramName)).findFirst().orElse(null);
    }

    @Override
    public PageWorkflowParameters getPageWorkflowParameters(PageWorkflows pageWorkflows) {
        if (pageWorkflows.getPageWorkflowParameters() != null) {
            return pageWorkflows.getPageWorkflowParameters();
        }

        final PageWorkflowParameters parameters = new PageWorkflowParameters();

        for (Workflow workflow : pageWorkflows.getWorkflows()) {
            for (WorkflowParameter workflowParameter : workflow.getWorkflowParameters()) {
                // Only page-editable parameters are included.
                if (workflowParameter.isPageEditable()) {
                    parameters.add(getPageWorkflowParameterInternal(pageWorkflows.getPage(), workflowParameter));
                }
            }
        }
        pageWorkflows.setPageWorkflowParameters(parameters);
        return parameters;
    }

    /**
     * Get parameters that are linked to this page
     *
     * @param pageWorkflows set with pageworkflows
     * @return the list of parameters
     */
    @Override
    public List<com.brineren.workflow.model.WorkflowParameter> getWorkflowParameters(PageWorkflows pageWorkflows) {
        // A fresh list is built on each call, covering every parameter of every workflow, with
        // values resolved for the page including space and global fallback; options are left null.
        if (pageWorkflows == null) {
            return Collections.emptyList();
        }

        final List<com.brineren.workflow.model.WorkflowParameter> parameters = new ArrayList<>(Collections.emptyList());
        final AbstractPage page = pageWorkflows.getPage();

        for (Workflow workflow : pageWorkflows.getWorkflows()) {
            for (WorkflowParameter workflowParameter : workflow.getWorkflowParameters()) {
                WorkflowParameter wp = new com.brineren.confluence.workflow.model.WorkflowParameter(workflowParameter.getName(),
                        workflowParameter.getDescription(),
                        workflowParameter.getType(), getParameterValue(page, workflowParameter.getName()), null,
                        workflowParameter.isPageEditable());
                parameters.add(wp);
            }
        }
        return parameters;
    }

    @Override
    public List<com.brineren.workflow.model.PageWorkflowParameter> getParametersForTransition(final AbstractPage page,
                                                                                                final com.brineren.workflow.model.Workflow.State apiTargetState) {

        State targetState = null;

        // A target that is not the model State type gives null rather than an empty list.
        if (apiTargetState instanceof State) {
            targetState = (State) apiTargetState;
        }

        if (targetState == null) {
            return null;
        }

        // Names are split on ',' without trimming, so "reviewer,dueDate" looks up two parameters
        // but " dueDate" matches nothing. A null or empty list yields [""], which matches nothing
        // and gives an empty result; unknown names are dropped.
        final String requiredParams = Objects.toString(targetState.getRequiredParams(), "");
        return Arrays.stream(requiredParams.split(","))
                .map(param -> getWorkflowParameter(page, param))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    @Override
    public boolean isTransitionAllowed(final AbstractPage page, final com.brineren.workflow.model.Workflow.State targetState) {
        final List<com.brineren.workflow.model.PageWorkflowParameter> pageWorkflowParameters =
                getParametersForTransition(page, targetState);

        // A transition is allowed when every required parameter has a non-empty value; a state
        // with no required parameters always allows it.
        final boolean isAnyParameterEmpty = pageWorkflowParameters.stream()
                .anyMatch(parameter -> StringUtils.isEmpty(parameter.getValue()));

        if (log.isDebugEnabled()) {
            final String message = isAnyParameterEmpty
                    ? "For transition -> %s, one of more parameters (%s) is empty => transition is NOT allowed"
                    : "For transition -> %s, all parameters (%s) are not empty => transition IS allowed";
            log.debug(String.format(message, targetState.getName(), StringUtils.join(pageWorkflowParameters, ", ")));
        }

        return !isAnyParameterEmpty;
    }

    @Override
    public Map<String, List<com.brineren.workflow.model.PageWorkflowParameter>> getParametersForAnyTransition(
            final AbstractPage page,
            final com.brineren.workflow.model.Workflow.State apiState,
            boolean isAdmin) {
        // Maps each reachable target state's name to its required page parameters; states without
        // any are left out.
        final Map<String, List<com.brineren.workflow.model.PageWorkflowParameter>> parameters = new HashMap<>();

        State state = null;

        if (apiState instanceof State) {
            state = (State) apiState;
        }

        // A non-model state gives an empty map.
        if (state == null) {
            return parameters;
        }

        final PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(page);

        // possible transitions
        Set<String> transitionableStates = new HashSet<>(Arrays.asList(state.getApprovedStateName(), state.getRejectedStateName()));

        if (state.getSubmitState() != null) {
            transitionableStates.add(state.getSubmitState().getName());
        }

        // User selection states
        if (state.getStateSelections() != null) {
            for (StateSelection stateSelection : state.getStateSelections()) {
                for (final State option : stateSelection.getAllowedStates()) {
                    if (option.getName() != null) {
                        transitionableStates.add(option.getName());
                    }
                }
            }
        }

        transitionableStates.add(state.getUpdatedStateName());
        transitionableStates.add(state.getExpiredStateName());

        // adding the states that the user can get access to if they are admin
        if (isAdmin && pageWorkflows.getValueStore().canAdminWorkflow(AuthenticatedUserThreadLocal.get())) {
            StateSelection selection = stateSelectionManager.getStatesSelection(pageWorkflows, true);
            if (selection != null) {
                for (State allowedState : selection.getAllowedStates()) {
                    transitionableStates.add(allowedState.getName());
                }
            }
        }

        for (String stateName : transitionableStates) {
            if (stateName != null) {
                // Names that do not resolve to a state of the page's workflows are skipped.
                final State targetState = pageWorkflows.getState(stateName);
                if (targetState != null) {
                    List<com.brineren.workflow.model.PageWorkflowParameter> parametersForTargetState =
                            getParametersForTransition(page, targetState);

                    if (parametersForTargetState != null && !parametersForTargetState.isEmpty()) {
                        parameters.put(targetState.getName(), parametersForTargetState);
                    }
                }
            }
        }
        return parameters;
    }

    /**
     * The value accessor reads stored values; loopIterations plays no part there.
     */
    private String getMetadataValue(AbstractPage latestVersion, String valueName, int loopIterations) {
        return workflowValueAccessor.getValue(latestVersion, valueName);

    }
}

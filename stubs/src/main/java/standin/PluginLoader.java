/*
 * Loads plug-ins from descriptors on the one classpath rather than from installed OSGi bundles.
 * Each plug-in gets a Spring context whose parent is the host context. The load runs in one fixed
 * pass: contexts are prepared, enabled and refreshed; then modules and custom module kinds are set
 * up; then listeners are registered, enable events published, onStart run and upgrade tasks
 * applied.
 */
package standin;

import com.atlassian.activeobjects.external.DefaultActiveObjects;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.ModuleDescriptorFactory;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.hostcontainer.HostContainer;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.upm.api.license.PluginLicenseManager;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.annotation.AnnotationBeanNameGenerator;
import org.springframework.context.annotation.AnnotationConfigUtils;
import org.springframework.context.annotation.AnnotationScopeMetadataResolver;
import org.springframework.context.annotation.ScannedGenericBeanDefinition;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.UrlResource;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.SimpleMetadataReaderFactory;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Loads the plug-ins as Confluence does: one Spring context per plug-in over the host context, components from
 * {@code <component>} entries and Spring Scanner annotations, services exported to the host context, then the
 * modules of the descriptor, custom module kinds, listeners and the start-up callbacks.
 */
class PluginLoader {
    private static final Logger log = LoggerFactory.getLogger(PluginLoader.class);
    /** Module kinds the host reads; the module objects are made on demand (macros at start). */
    static final Set<String> KINDS = Set.of("macro", "xhtml-macro", "rest", "xwork", "servlet", "servlet-filter", "web-item",
            "web-panel", "velocity-context-item", "job-config", "listener", "macro-migrator",
            "extractor2", "path-converter", "renderer-component", "xhtml-transformer", "cql-query-field", "rpc-xmlrpc", "web-resource");
    /** Elements that are no modules or that the host has no use for. */
    private static final Set<String> IGNORED = Set.of("plugin-info", "component", "component-import", "resource", "module-type",
            "web-resource-transformer", "ao", "description", "dependencies", "content-template");
    /** The plug-ins of the site besides the project's: Confluence's bundled ones and the other vendors' apps whose
     *  stand-ins live in stubs (descriptors only, no classes of their own); loaded whatever standin.plugins says. */
    static final String INSTALLED = "standin/installed-plugins.xml";

    private final Host host;
    private final GenericApplicationContext hostContext;
    final List<HostPlugin> plugins = new ArrayList<>();
    /** Custom module kinds: element name to the plug-in that declares it and how its descriptors are made. */
    private final Map<String, Object[]> moduleTypes = new LinkedHashMap<>();
    private final List<HostPlugin> installed = new ArrayList<>();

    PluginLoader(Host host, GenericApplicationContext hostContext) {
        this.host = host;
        this.hostContext = hostContext;
        // The create-content plug-in of Confluence: the <blueprint> modules of every plug-in.
        moduleTypes.put("blueprint", new Object[] {null, new ModuleDescriptorFactory() {
            @Override
            public ModuleDescriptor<?> getModuleDescriptor(String type) {
                return new com.atlassian.confluence.plugins.createcontent.extensions.BlueprintModuleDescriptor(null);
            }

            @Override
            public boolean hasModuleDescriptor(String type) { return "blueprint".equals(type); }
        }});
    }

    void load(Set<String> enabledKeys) throws Exception {
        SAXReader reader = new SAXReader();
        // Plug-ins are found as atlassian-plugin.xml resources on the class loader, not installed
        // as plug-in JARs. When two share a key, the first on the classpath wins and the later one
        // is dropped without a message.
        for (URL url : Collections.list(getClass().getClassLoader().getResources("atlassian-plugin.xml"))) {
            Document document;
            try (InputStream in = url.openStream()) {
                document = reader.read(in);
            }
            HostPlugin plugin = new HostPlugin(document, url);
            if (!enabledKeys.isEmpty() && !enabledKeys.contains(plugin.getKey())) {
                log.info("Plug-in {} is not enabled by standin.plugins", plugin.getKey());
                continue;
            }
            if (plugins.stream().anyMatch(p -> p.getKey().equals(plugin.getKey()))) continue;
            plugins.add(plugin);
        }
        URL installedUrl = getClass().getClassLoader().getResource(INSTALLED);
        if (installedUrl != null) {
            try (InputStream in = installedUrl.openStream()) {
                for (Element element : reader.read(in).getRootElement().elements("atlassian-plugin")) {
                    // Installed plug-ins are descriptors only. Further down, their classes are
                    // never scanned and their META-INF/spring files never read, so they get only
                    // the modules and components their descriptor names.
                    HostPlugin plugin = new HostPlugin(org.dom4j.DocumentHelper.createDocument(element.createCopy()), installedUrl);
                    installed.add(plugin);
                    plugins.add(plugin);
                }
            }
        }
        // The one shared bundle context goes to every plug-in. Under OSGi, each bundle gets its
        // own BundleContext.
        bundleContext().serve(plugins.stream().filter(p -> !installed.contains(p)).collect(Collectors.toList()));
        for (HostPlugin plugin : plugins) prepare(plugin);
        List<org.springframework.context.ApplicationContext> contexts = new ArrayList<>();
        contexts.add(hostContext);
        plugins.forEach(p -> contexts.add(p.getContext()));
        com.atlassian.spring.container.ContainerManager.setContexts(contexts);
        PluginAccessor accessor = hostContext.getBean(PluginAccessor.class);
        for (HostPlugin plugin : plugins) {
            accessor.addPlugin(plugin);
            plugin.enable();
        }
        for (HostPlugin plugin : new ArrayList<>(plugins)) {
            try {
                plugin.ensureRefreshed();
            } catch (RuntimeException e) {
                log.error("Plug-in {} failed to start", plugin.getKey(), e);
                plugin.disable();
            }
        }
        List<Element[]> custom = new ArrayList<>();
        for (HostPlugin plugin : plugins) {
            if (plugin.isEnabled()) modules(plugin, custom);
        }
        for (HostPlugin plugin : plugins) {
            if (plugin.isEnabled()) moduleTypeFactories(plugin);
        }
        for (Element[] pending : custom) customModule(pending[0]);
        EventPublisher events = hostContext.getBean(EventPublisher.class);
        for (HostPlugin plugin : plugins) {
            if (!plugin.isEnabled()) continue;
            for (String name : plugin.getContext().getBeanDefinitionNames()) {
                Object bean = singleton(plugin, name);
                if (bean != null && hasEventListenerMethod(bean.getClass())) events.register(bean);
            }
        }
        // as the plug-in framework does when it enables each module
        for (HostPlugin plugin : plugins) {
            for (ModuleDescriptor<?> module : plugin.isEnabled() ? plugin.getModuleDescriptors() : List.<ModuleDescriptor<?>>of()) {
                events.publish(new com.atlassian.plugin.event.events.PluginModuleEnabledEvent(module));
            }
        }
        for (HostPlugin plugin : plugins) {
            if (!plugin.isEnabled()) continue;
            events.publish(new com.atlassian.plugin.event.events.PluginEnabledEvent(plugin));
            for (String name : plugin.getContext().getBeanDefinitionNames()) {
                Object bean = singleton(plugin, name);
                if (bean instanceof com.atlassian.sal.api.lifecycle.LifecycleAware) {
                    try {
                        ((com.atlassian.sal.api.lifecycle.LifecycleAware) bean).onStart();
                    } catch (RuntimeException e) {
                        log.error("onStart of {} in {} failed", name, plugin.getKey(), e);
                    }
                }
            }
            upgrade(plugin);
        }
        events.publish(new com.atlassian.confluence.event.events.plugin.PluginFrameworkStartedEvent(this));
    }

    /** As SAL does when a plug-in is enabled: its upgrade tasks past the build kept in the global settings, in build order. */
    private void upgrade(HostPlugin plugin) {
        com.atlassian.sal.api.pluginsettings.PluginSettings settings = hostContext.getBean(com.atlassian.sal.api.pluginsettings.PluginSettingsFactory.class).createGlobalSettings();
        String key = plugin.getKey() + ":build";
        int done = settings.get(key) == null ? 0 : Integer.parseInt(String.valueOf(settings.get(key)));
        List<com.atlassian.sal.api.upgrade.PluginUpgradeTask> tasks = new ArrayList<>();
        for (String name : plugin.getContext().getBeanDefinitionNames()) {
            if (singleton(plugin, name) instanceof com.atlassian.sal.api.upgrade.PluginUpgradeTask task && task.getBuildNumber() > done) tasks.add(task);
        }
        tasks.sort(java.util.Comparator.comparingInt(com.atlassian.sal.api.upgrade.PluginUpgradeTask::getBuildNumber));
        for (com.atlassian.sal.api.upgrade.PluginUpgradeTask task : tasks) {
            try {
                task.doUpgrade();
                settings.put(key, String.valueOf(task.getBuildNumber()));
            } catch (Exception e) {
                log.error("Upgrade task {} of {} failed", task.getBuildNumber(), plugin.getKey(), e);
                return;
            }
        }
    }

    private static Object singleton(HostPlugin plugin, String name) {
        try {
            if (!plugin.getContext().getBeanFactory().getBeanDefinition(name).isSingleton()
                    || plugin.getContext().getBeanFactory().getBeanDefinition(name).isAbstract()) return null;
            return plugin.getContext().getBean(name);
        } catch (RuntimeException e) {
            log.warn("Bean {} of {} is not available: {}", name, plugin.getKey(), e.toString());
            return null;
        }
    }

    static boolean hasEventListenerMethod(Class<?> type) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) if (m.isAnnotationPresent(EventListener.class)) return true;
        }
        return false;
    }

    /**
     * Lazily made and shared by all plug-ins, where OSGi gives each bundle its own BundleContext.
     */
    private HostBundleContext bundleContext;

    private synchronized HostBundleContext bundleContext() {
        if (bundleContext == null) bundleContext = new HostBundleContext(hostContext);
        return bundleContext;
    }

    /** The plug-in's context with its components, imports, exports and per-plug-in host services; not yet refreshed. */
    private void prepare(HostPlugin plugin) throws Exception {
        GenericApplicationContext context = new GenericApplicationContext(hostContext);
        context.setDisplayName(plugin.getKey());
        // Every plug-in context loads classes through the one application class loader. Plug-ins
        // therefore see each other's classes and the host's. Under OSGi, each bundle has its own
        // class loader and sees only what it imports.
        context.setClassLoader(getClass().getClassLoader());
        AnnotationConfigUtils.registerAnnotationConfigProcessors(context);
        context.getBeanFactory().addBeanPostProcessor(new org.springframework.beans.factory.config.BeanPostProcessor() {
            // As Spring DM: BundleContextAware beans get the (host's shared) OSGi bundle context.
            @Override
            public Object postProcessBeforeInitialization(Object bean, String beanName) {
                if (bean instanceof org.springframework.osgi.context.BundleContextAware) {
                    ((org.springframework.osgi.context.BundleContextAware) bean).setBundleContext(bundleContext());
                }
                return bean;
            }
        });
        plugin.context = context;
        String key = plugin.getKey();
        context.registerBean("pluginLicenseManager", PluginLicenseManager.class, () -> new PluginLicenseManager(key));
        String prefix = host.settings().get("standin.ao.prefix." + key, "AO_" + String.format("%06X", key.hashCode() & 0xFFFFFF));
        context.registerBean("activeObjects", DefaultActiveObjects.class, () -> new DefaultActiveObjects(prefix, host.databaseName()));
        context.registerBean("hostContainer", HostContainer.class, () -> plugin::create);
        context.registerBean("moduleFactory", ModuleFactory.class, () -> new ModuleFactory() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T createModule(String name, ModuleDescriptor<T> descriptor) {
                try {
                    return (T) plugin.create(plugin.loadClass(name, getClass()));
                } catch (ClassNotFoundException e) {
                    throw new com.atlassian.plugin.PluginParseException(e);
                }
            }
        });
        Element root = plugin.getDescriptor().getRootElement();
        I18nResolver i18n = hostContext.getBean(I18nResolver.class);
        for (Element resource : root.elements("resource")) {
            if ("i18n".equals(resource.attributeValue("type"))) loadI18n(i18n, resource.attributeValue("location"));
        }
        for (Element component : root.elements("component")) {
            String beanName = component.attributeValue("key");
            if (!loadable(component.attributeValue("class"))) {
                log.error("Component {} of {}: class {} is not in the build; skipped", beanName, plugin.getKey(), component.attributeValue("class"));
                continue;
            }
            GenericBeanDefinition definition = new GenericBeanDefinition();
            definition.setBeanClassName(component.attributeValue("class"));
            definition.setAutowireMode(AbstractBeanDefinition.AUTOWIRE_CONSTRUCTOR);
            context.registerBeanDefinition(beanName, definition);
            if ("true".equals(component.attributeValue("public"))) export(plugin, beanName, component.attributeValue("class"));
        }
        SimpleMetadataReaderFactory readers = new SimpleMetadataReaderFactory(getClass().getClassLoader());
        for (String className : installed.contains(plugin) ? List.<String>of() : Host.classNames(plugin.getRoot())) {
            MetadataReader reader;
            try {
                reader = readers.getMetadataReader(className);
            } catch (Exception e) {
                continue;
            }
            AnnotationMetadata metadata = reader.getAnnotationMetadata();
            if (!metadata.isConcrete() || !metadata.isIndependent()) continue;
            boolean component = metadata.hasAnnotation("org.springframework.stereotype.Component")
                    || metadata.hasMetaAnnotation("org.springframework.stereotype.Component") || metadata.hasAnnotation("javax.inject.Named");
            if (!component) continue;
            ScannedGenericBeanDefinition definition = new ScannedGenericBeanDefinition(reader);
            definition.setAutowireMode(AbstractBeanDefinition.AUTOWIRE_CONSTRUCTOR);
            AnnotationConfigUtils.processCommonDefinitionAnnotations(definition);
            definition.setScope(new AnnotationScopeMetadataResolver().resolveScopeMetadata(definition).getScopeName());
            String beanName = AnnotationBeanNameGenerator.INSTANCE.generateBeanName(definition, context);
            if (context.containsBeanDefinition(beanName) && !isHostProvided(beanName)) continue;
            context.registerBeanDefinition(beanName, definition);
            if (metadata.hasAnnotation(ExportAsService.class.getName())) export(plugin, beanName, className);
        }
        for (String springXml : installed.contains(plugin) ? List.<String>of() : Host.resourceNames(plugin.getRoot(), "META-INF/spring/")) {
            if (springXml.endsWith(".xml")) {
                new XmlBeanDefinitionReader(context).loadBeanDefinitions(new UrlResource(getClass().getClassLoader().getResource(springXml)));
            }
        }
        for (Element imported : root.elements("component-import")) {
            String beanName = imported.attributeValue("key");
            String type = imported.attributeValue("interface");
            if (type == null && imported.element("interface") != null) type = imported.elementTextTrim("interface");
            if (beanName == null || type == null || context.containsBean(beanName) || !loadable(type)) continue;
            Class<?> importType = Class.forName(type, false, getClass().getClassLoader());
            context.registerBean(beanName, FactoryBean.class, () -> new Imported(hostContext, importType, beanName));
            context.getBeanDefinition(beanName).setAttribute(FactoryBean.OBJECT_TYPE_ATTRIBUTE, importType);
        }
    }

    private boolean loadable(String className) {
        try {
            Class.forName(className, false, getClass().getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    private static boolean isHostProvided(String beanName) {
        return Set.of("pluginLicenseManager", "activeObjects", "hostContainer", "moduleFactory").contains(beanName);
    }

    private void export(HostPlugin plugin, String beanName, String className) throws ClassNotFoundException {
        Class<?> type = Class.forName(className, false, getClass().getClassLoader());
        // Exports go into the one host Spring context under their bean name, so a second export
        // with the same name is dropped. An OSGi service registry holds any number of services for
        // one interface.
        if (hostContext.containsBeanDefinition(beanName)) {
            log.warn("{} exports {}, which the host context has already", plugin.getKey(), beanName);
            return;
        }
        hostContext.registerBean(beanName, FactoryBean.class, () -> new Exported(plugin, beanName, type));
        hostContext.getBeanDefinition(beanName).setAttribute(FactoryBean.OBJECT_TYPE_ATTRIBUTE, type);
    }

    /** A service a plug-in offers to the others; asking for it starts that plug-in's context first. */
    private static final class Exported implements FactoryBean<Object> {
        private final HostPlugin plugin;
        private final String beanName;
        private final Class<?> type;

        Exported(HostPlugin plugin, String beanName, Class<?> type) {
            this.plugin = plugin;
            this.beanName = beanName;
            this.type = type;
        }

        @Override public Object getObject() { return plugin.bean(beanName); }
        @Override public Class<?> getObjectType() { return type; }
        @Override public boolean isSingleton() { return true; }
    }

    /** A {@code <component-import>}: the host's bean of that type under the plug-in's name for it. */
    private static final class Imported implements FactoryBean<Object> {
        private final GenericApplicationContext hostContext;
        private final Class<?> type;
        private final String beanName;

        Imported(GenericApplicationContext hostContext, Class<?> type, String beanName) {
            this.hostContext = hostContext;
            this.type = type;
            this.beanName = beanName;
        }

        @Override
        public Object getObject() {
            Map<String, ?> beans = hostContext.getBeansOfType(type);
            if (beans.isEmpty()) throw new IllegalStateException("No host service of type " + type.getName() + " for " + beanName);
            Object byName = beans.get(beanName);
            // When no host bean has the import's key as its name, the first bean of the type that
            // getBeansOfType returns is used.
            return byName != null ? byName : beans.values().iterator().next();
        }

        @Override public Class<?> getObjectType() { return type; }
        @Override public boolean isSingleton() { return true; }
    }

    private void loadI18n(I18nResolver i18n, String location) {
        // Only the base .properties file at the location is read, with no locale-specific variants
        // as a ResourceBundle lookup would use. Every plug-in's texts go into the one shared
        // resolver, so a later plug-in can overwrite an earlier plug-in's key.
        String path = location.replace('.', '/') + ".properties";
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                log.warn("i18n resource {} not found", path);
                return;
            }
            Properties texts = new Properties();
            texts.load(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
            i18n.addTexts(texts);
        } catch (java.io.IOException e) {
            log.warn("i18n resource {} unreadable", path, e);
        }
    }

    private void modules(HostPlugin plugin, List<Element[]> custom) {
        for (Element element : plugin.getDescriptor().getRootElement().elements()) {
            String kind = element.getName();
            if (kind.equals("module-type")) {
                try {
                    moduleTypes.put(element.attributeValue("key"), new Object[] {plugin, plugin.loadClass(element.attributeValue("class"), getClass())});
                } catch (ClassNotFoundException e) {
                    log.error("Module type {} of {}: class not found", element.attributeValue("key"), plugin.getKey(), e);
                }
            } else if (KINDS.contains(kind)) {
                HostModule module = new HostModule(kind);
                try {
                    module.init(plugin, element);
                    plugin.addModule(module);
                    module.enabled();
                    host.web().addModule(module);
                    start(module);
                } catch (com.atlassian.plugin.PluginParseException e) {
                    log.error("Module {} {} of {} skipped: {}", kind, element.attributeValue("key"), plugin.getKey(), e.getMessage());
                } catch (RuntimeException e) {
                    log.error("Module {} {} of {} skipped", kind, element.attributeValue("key"), plugin.getKey(), e);
                }
            } else if (!IGNORED.contains(kind)) {
                custom.add(new Element[] {element});
            }
        }
    }

    /** What a module needs at start: macros are registered by name, listeners registered, jobs scheduled. */
    private void start(HostModule module) {
        HostPlugin plugin = (HostPlugin) module.getPlugin();
        MarkupRenderer renderer = hostContext.getBean(MarkupRenderer.class);
        String name = module.attribute("name") != null ? module.attribute("name") : module.getKey();
        switch (module.getKind()) {
            case "macro":
                if (module.getModule() instanceof com.atlassian.renderer.v2.macro.Macro) {
                    renderer.registerWikiMacro(name, (com.atlassian.renderer.v2.macro.Macro) module.getModule());
                } else if (module.getModule() instanceof com.atlassian.confluence.macro.Macro) {
                    renderer.registerXhtmlMacro(name, (com.atlassian.confluence.macro.Macro) module.getModule());
                }
                break;
            case "xhtml-macro":
                if (module.getModule() instanceof com.atlassian.confluence.macro.Macro) {
                    renderer.registerXhtmlMacro(name, (com.atlassian.confluence.macro.Macro) module.getModule());
                } else if (module.getModule() instanceof com.atlassian.renderer.v2.macro.Macro) {
                    renderer.registerWikiMacro(name, (com.atlassian.renderer.v2.macro.Macro) module.getModule());
                }
                break;
            case "listener":
                hostContext.getBean(EventPublisher.class).register(module.getModule());
                break;
            case "macro-migrator":
                renderer.registerMacroMigration(module.attribute("macro-name"), (com.atlassian.confluence.macro.xhtml.MacroMigration) module.getModule());
                break;
            case "renderer-component":
                // a step of the wiki renderer (e.g. for embedded images), run over the text between macros
                renderer.registerRendererComponent((com.atlassian.renderer.v2.components.RendererComponent) module.getModule());
                break;
            case "xhtml-transformer":
                // phase "storage": on the storage format before its macros run; "view": on the view HTML after
                renderer.registerTransformer(module.attribute("phase") == null ? "storage" : module.attribute("phase"),
                        Integer.parseInt(module.attribute("weight") == null ? "100" : module.attribute("weight")),
                        (com.atlassian.confluence.content.render.xhtml.transformers.Transformer) module.getModule());
                break;
            case "extractor2":
                if (module.getModule() instanceof com.atlassian.confluence.plugins.index.api.Extractor2) {
                    hostContext.getBean(com.atlassian.confluence.search.v2.SearchManager.class)
                            .addExtractor((com.atlassian.confluence.plugins.index.api.Extractor2) module.getModule());
                }
                break;
            case "rpc-xmlrpc":
                com.atlassian.confluence.rpc.xmlrpc.XmlRpcServlet.addHandler(module.getElement().elementTextTrim("service-path"), module.getModule());
                break;
            case "cql-query-field":
                if (module.getModule() instanceof com.atlassian.querylang.fields.FieldHandler) {
                    // the CQL name: the module's fieldName, else the handler's own
                    com.atlassian.querylang.fields.FieldHandler field = (com.atlassian.querylang.fields.FieldHandler) module.getModule();
                    hostContext.getBean(com.atlassian.confluence.api.service.search.DefaultCQLSearchService.class)
                            .addField(module.attribute("fieldName") != null ? module.attribute("fieldName") : field.getFieldName(), field);
                }
                break;
            case "velocity-context-item":
                Velocity.globalContext().put(module.attribute("context-key"), module.getModule());
                break;
            case "job-config":
                Element job = module.getElement().element("job");
                Element schedule = module.getElement().element("schedule");
                String runnerBean = job == null ? null : job.attributeValue("key");
                if (runnerBean == null || !plugin.getContext().containsBean(runnerBean)) {
                    log.warn("Job {}: no JobRunner bean {} in {}", module.getKey(), runnerBean, plugin.getKey());
                    break;
                }
                SchedulerService scheduler = hostContext.getBean(SchedulerService.class);
                JobRunnerKey runnerKey = JobRunnerKey.of(plugin.getKey() + ":" + runnerBean);
                scheduler.registerJobRunner(runnerKey, (JobRunner) plugin.getContext().getBean(runnerBean));
                String when = schedule == null ? null : schedule.attributeValue("cron-expression") != null
                        ? schedule.attributeValue("cron-expression") : schedule.attributeValue("repeat-interval");
                scheduler.scheduleJob(JobId.of(module.getKey()), JobConfig.forJobRunnerKey(runnerKey).withSchedule(when));
                break;
            default:
        }
    }

    /** Module descriptor factories the plug-ins export with @ModuleType (e.g. SingleModuleDescriptorFactory). */
    private void moduleTypeFactories(HostPlugin plugin) {
        for (String name : plugin.getContext().getBeanNamesForType(ModuleDescriptorFactory.class, false, false)) {
            if (!plugin.getContext().containsBeanDefinition(name)) continue;
            Object factory = plugin.getContext().getBean(name);
            if (factory instanceof com.atlassian.plugin.osgi.external.SingleModuleDescriptorFactory) {
                moduleTypes.put(((com.atlassian.plugin.osgi.external.SingleModuleDescriptorFactory<?>) factory).getType(), new Object[] {plugin, factory});
            }
        }
    }

    private void customModule(Element element) {
        HostPlugin plugin = plugins.stream().filter(p -> p.getDescriptor() == element.getDocument()).findFirst().orElse(null);
        Object[] type = moduleTypes.get(element.getName());
        if (plugin == null || type == null) {
            log.info("Module kind <{}> ({}) is not known to the host: skipped", element.getName(), plugin == null ? "?" : plugin.getKey());
            return;
        }
        try {
            ModuleDescriptor<?> descriptor = type[1] instanceof ModuleDescriptorFactory
                    ? ((ModuleDescriptorFactory) type[1]).getModuleDescriptor(element.getName())
                    : (ModuleDescriptor<?>) ((HostPlugin) type[0]).create((Class<?>) type[1]);
            descriptor.init(plugin, element);
            plugin.addModule(descriptor);
            descriptor.enabled();
        } catch (Exception e) {
            log.error("Module <{}> {} of {} skipped", element.getName(), element.attributeValue("key"), plugin.getKey(), e);
        }
    }

    static List<String> split(String list) {
        return list == null || list.isBlank() ? List.of() : Arrays.stream(list.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }


}

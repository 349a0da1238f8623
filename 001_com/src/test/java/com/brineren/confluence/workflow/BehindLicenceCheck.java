package com.brineren.confluence.workflow;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.license.AdhocWorkflowsLicenseManager;
import com.brineren.confluence.license.MarketplaceAdhocWorkflowsLicenseManager;
import com.brineren.confluence.workflow.model.TriggerEvents;
import com.brineren.confluence.workflow.parser.WorkflowWikiParser;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.support.GenericApplicationContext;

import standin.Host;

/**
 * Test support. The licence stand-in refuses, so DefaultWorkflowAccessor.getWorkflows answers no workflows and
 * everything it feeds stops there. This hands the workflow stored on a page to that code instead, as the accessor
 * does after a passing licence check: every component, module and bean of the plug-in that holds the accessor gets
 * one that answers the page's own workflow and leaves all else to the real accessor.
 */
public final class BehindLicenceCheck {
    public static final String PLUGIN = "com.brineren.workflow";
    /** A three-state workflow with one approval, on which many tests run. */
    public static final String SIMPLE_WORKFLOW = "{workflow:name=Simple}\n"
            + "{state:Editing}{state}\n"
            + "{state:Review|approved=Published|rejected=Editing}\n{approval:Check}\n{state}\n"
            + "{state:Published|final=true}{state}\n"
            + "{workflow}";
    /** The same with tasks in Editing and an assignable approval. */
    public static final String SIMPLE_WORKFLOW_WITH_TASKS = "{workflow:name=Simple}\n"
            + "{state:Editing|taskable=true}{state}\n"
            + "{state:Review|approved=Published|rejected=Editing}\n{approval:Check|assignable=true}\n{state}\n"
            + "{state:Published|final=true}{state}\n"
            + "{workflow}";

    private BehindLicenceCheck() {
    }

    /** Starts the host with this plug-in on a free port, and installs the accessor of a passing licence check. */
    public static Host start() throws Exception {
        Properties p = new Properties();
        p.setProperty("standin.port", "0");
        p.setProperty("standin.plugins", PLUGIN);
        Host host = Host.start(p);
        install(host);
        return host;
    }

    /** A page that admin saves in DOC, with the workflow of the markup saved on it. */
    public static AbstractPage pageWithWorkflow(Host host, String title, String markup) throws Exception {
        return pageWithWorkflow(host, "DOC", title, "<p>Body of " + title + "</p>", markup);
    }

    /** A page that admin saves in the space with the body (storage format), with the workflow of the markup saved on it. */
    public static AbstractPage pageWithWorkflow(Host host, String space, String title, String body, String markup) throws Exception {
        AbstractPage page = host.savePage("admin", space, title, body, "storage", null, null, false);
        host.asUser("admin", () -> host.bean(PLUGIN, AdhocWorkflowManager.class)
                .savePageWorkflow(page, host.bean(PLUGIN, WorkflowWikiParser.class).parseWorkflow(markup), true));
        return page;
    }

    public static void install(Host host) throws Exception {
        GenericApplicationContext context = host.plugin(PLUGIN).getContext();
        WorkflowAccessor real = context.getBean(WorkflowAccessor.class);
        AdhocWorkflowManager adhocWorkflowManager = context.getBean(AdhocWorkflowManager.class);
        ValueStoreManager valueStoreManager = context.getBean(ValueStoreManager.class);
        WorkflowAccessor accessor = (WorkflowAccessor) Proxy.newProxyInstance(WorkflowAccessor.class.getClassLoader(),
                new Class<?>[] {WorkflowAccessor.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getWorkflows") || method.getName().equals("getPageWorkflows")) {
                        AbstractPage page = (AbstractPage) args[0];
                        ConfluenceEvent event = args.length > 1 && args[1] instanceof ConfluenceEvent ? (ConfluenceEvent) args[1] : null;
                        return pageWorkflows(adhocWorkflowManager, valueStoreManager, page, event);
                    }
                    try {
                        return method.invoke(real, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
        DefaultListableBeanFactory factory = (DefaultListableBeanFactory) context.getBeanFactory();
        // what the host makes later (web conditions, actions) gets it too
        factory.addBeanPostProcessor(new org.springframework.beans.factory.config.BeanPostProcessor() {
            @Override
            public Object postProcessAfterInitialization(Object bean, String beanName) {
                try {
                    swap(bean, real, accessor);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                return bean;
            }
        });
        for (String name : factory.getSingletonNames()) {
            Object bean = factory.getSingleton(name);
            if (bean != null) swap(bean, real, accessor);
        }
        for (ModuleDescriptor<?> module : host.plugin(PLUGIN).getModuleDescriptors()) {
            try {
                Object object = module.getModule();
                if (object != null) swap(object, real, accessor);
            } catch (RuntimeException e) {
                // a module that cannot be made holds no accessor
            }
        }
    }

    /**
     * The one licence a test may set: a paid app-store (UPM) licence of this plug-in, made by test code only, under the
     * plug-in's own licence manager, which then runs its real check. Answers the UPM licence manager it replaces.
     */
    public static PluginLicenseManager paidLicence(Host host) throws Exception {
        PluginLicense paid = (PluginLicense) Proxy.newProxyInstance(PluginLicense.class.getClassLoader(), new Class<?>[] {PluginLicense.class},
                (proxy, method, args) -> method.getName().equals("isValid") ? Boolean.TRUE : method.getReturnType() == boolean.class ? Boolean.FALSE
                        : method.getReturnType() == Option.class ? Option.none() : null);
        return upm(host, new PluginLicenseManager(PLUGIN) {
            @Override
            public Option<PluginLicense> getLicense() {
                return Option.some(paid);
            }
        });
    }

    /** Puts the UPM licence manager under the plug-in's licence manager; answers the one it had. */
    public static PluginLicenseManager upm(Host host, PluginLicenseManager upm) throws Exception {
        Field field = MarketplaceAdhocWorkflowsLicenseManager.class.getDeclaredField("licenseManager");
        field.setAccessible(true);
        Object manager = host.bean(PLUGIN, AdhocWorkflowsLicenseManager.class);
        PluginLicenseManager before = (PluginLicenseManager) field.get(manager);
        field.set(manager, upm);
        return before;
    }

    /** What the accessor answers for the page after a passing licence check: the page's own workflow. */
    private static PageWorkflows pageWorkflows(AdhocWorkflowManager adhocWorkflowManager, ValueStoreManager valueStoreManager,
            AbstractPage page, ConfluenceEvent event) throws WorkflowException {
        if (page == null) page = TriggerEvents.getPage(event);
        if (page == null || page.getId() == 0) return null;
        Workflow workflow = adhocWorkflowManager.getPageWorkflow(page.getLatestVersion());
        if (workflow == null) return null;
        ValueStore valueStore = event != null ? valueStoreManager.createValueStore(event, page) : valueStoreManager.createValueStore(page);
        List<Workflow> workflows = new ArrayList<>();
        workflows.add(workflow);
        return new PageWorkflows(valueStore, workflows, true);
    }

    private static void swap(Object bean, Object real, Object accessor) throws IllegalAccessException {
        for (Class<?> c = bean.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                boolean parts = java.util.Map.class.isAssignableFrom(field.getType()) && c.getName().startsWith("com.brineren.");
                if (Modifier.isStatic(field.getModifiers()) || !parts && !field.getType().isAssignableFrom(WorkflowAccessor.class)) continue;
                try {
                    field.setAccessible(true);
                } catch (RuntimeException e) {
                    continue;
                }
                if (field.get(bean) == real) field.set(bean, accessor);
                // parts that a bean makes itself and keeps by key (e.g. the REST expanders) hold the accessor too
                if (parts && field.get(bean) != null) {
                    for (Object part : ((java.util.Map<?, ?>) field.get(bean)).values()) {
                        if (part != null && part.getClass().getName().startsWith("com.brineren.")) swap(part, real, accessor);
                    }
                }
            }
        }
    }
}

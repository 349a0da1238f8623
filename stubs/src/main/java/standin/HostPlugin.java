package standin;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.PluginState;
import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.support.GenericApplicationContext;

import java.beans.PropertyDescriptor;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** A plug-in the host loaded: its descriptor, its class-path root, its Spring context and its module descriptors. */
public class HostPlugin implements Plugin {
    private final String key;
    private final String name;
    private final PluginInformation information = new PluginInformation();
    private final Document descriptor;
    private final URL descriptorUrl;
    private final Map<String, ModuleDescriptor<?>> modules = new LinkedHashMap<>();
    GenericApplicationContext context;
    private volatile boolean enabled;
    private volatile boolean refreshing;

    HostPlugin(Document descriptor, URL descriptorUrl) {
        this.descriptor = descriptor;
        this.descriptorUrl = descriptorUrl;
        Element root = descriptor.getRootElement();
        this.key = root.attributeValue("key");
        this.name = root.attributeValue("name", key);
        Element info = root.element("plugin-info");
        if (info != null) {
            information.setVersion(info.elementTextTrim("version") == null ? "" : info.elementTextTrim("version"));
            information.setDescription(info.elementTextTrim("description") == null ? "" : info.elementTextTrim("description"));
            Element vendor = info.element("vendor");
            if (vendor != null) {
                information.setVendorName(vendor.attributeValue("name", ""));
                information.setVendorUrl(vendor.attributeValue("url", ""));
            }
            for (Element param : info.elements("param")) information.addParameter(param.attributeValue("name"), param.getTextTrim());
        }
    }

    public Document getDescriptor() { return descriptor; }

    public GenericApplicationContext getContext() { return context; }

    /** Refreshes the plug-in's context unless it is already refreshed or being refreshed. */
    synchronized void ensureRefreshed() {
        if (context.isActive() || refreshing) return;
        refreshing = true;
        try {
            context.refresh();
        } finally {
            refreshing = false;
        }
    }

    /** Gets a bean of the plug-in, refreshing its context first when another plug-in asks before it started. */
    Object bean(String beanName) {
        ensureRefreshed();
        return context.isActive() ? context.getBean(beanName) : context.getBeanFactory().getBean(beanName);
    }

    /** Creates an object of the plug-in as the host creates modules: constructor autowiring, then setters by name (where the bean of that name fits) or else by type (where one bean fits), then init callbacks. */
    public <T> T create(Class<T> type) {
        AutowireCapableBeanFactory factory = context.getAutowireCapableBeanFactory();
        Object object = factory.autowire(type, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
        factory.autowireBeanProperties(object, AutowireCapableBeanFactory.AUTOWIRE_NO, false);
        BeanWrapperImpl wrapper = new BeanWrapperImpl(object);
        for (PropertyDescriptor property : wrapper.getPropertyDescriptors()) {
            if (property.getWriteMethod() == null || BeanUtils.isSimpleProperty(property.getPropertyType())) continue;
            try {
                Object bean = context.containsBean(property.getName()) ? context.getBean(property.getName()) : null;
                boolean container = java.util.Collection.class.isAssignableFrom(property.getPropertyType())
                        || java.util.Map.class.isAssignableFrom(property.getPropertyType());
                if (!property.getPropertyType().isInstance(bean) && !container) {
                    // As Confluence autowires modules by type: the one bean of the setter's type (none or several: no match);
                    // never a collection or map (e.g. an action's own error lists), which no service stands for.
                    String[] names = org.springframework.beans.factory.BeanFactoryUtils.beanNamesForTypeIncludingAncestors(context, property.getPropertyType());
                    bean = names.length == 1 ? context.getBean(names[0]) : null;
                }
                if (property.getPropertyType().isInstance(bean)) wrapper.setPropertyValue(property.getName(), bean);
            } catch (BeansException e) {
                // a bean that cannot be made is no match
            }
        }
        return type.cast(factory.initializeBean(object, type.getName()));
    }

    void addModule(ModuleDescriptor<?> module) { modules.put(module.getKey(), module); }

    /** The class-path root (folder or jar) that holds this plug-in's descriptor. */
    public URL getRoot() { return Host.rootOf(descriptorUrl, "atlassian-plugin.xml"); }

    @Override public String getKey() { return key; }
    @Override public String getName() { return name; }
    @Override public PluginInformation getPluginInformation() { return information; }
    @Override public PluginState getPluginState() { return enabled ? PluginState.ENABLED : PluginState.DISABLED; }
    @Override public Collection<ModuleDescriptor<?>> getModuleDescriptors() { return new ArrayList<>(modules.values()); }
    @Override public ModuleDescriptor<?> getModuleDescriptor(String moduleKey) { return modules.get(moduleKey); }

    @Override
    public InputStream getResourceAsStream(String resource) {
        return getClassLoader().getResourceAsStream(resource.startsWith("/") ? resource.substring(1) : resource);
    }

    @Override public ClassLoader getClassLoader() { return HostPlugin.class.getClassLoader(); }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Class<T> loadClass(String className, Class<?> callingClass) throws ClassNotFoundException {
        return (Class<T>) Class.forName(className, true, getClassLoader());
    }

    @Override public void enable() { enabled = true; }
    @Override public void disable() { enabled = false; }
    @Override public boolean isEnabled() { return enabled; }

    @Override
    public String toString() { return "plug-in " + key; }
}

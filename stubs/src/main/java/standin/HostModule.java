package standin;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import org.dom4j.Element;

/**
 * A module of a kind the host knows (macro, xhtml-macro, rest, xwork, servlet, servlet-filter, web-item, web-panel,
 * velocity-context-item, job-config, listener, ...): its module object is created once from the
 * plug-in's context, by autowiring, when first asked for.
 */
public class HostModule extends AbstractModuleDescriptor<Object> {
    private final String kind;
    private volatile Object module;

    public HostModule(String kind) {
        super(null);
        this.kind = kind;
    }

    public String getKind() { return kind; }

    @Override
    public void init(Plugin plugin, Element element) throws PluginParseException {
        super.init(plugin, element);
        if (key == null) key = element.attributeValue("name", kind);
    }

    @Override
    public Object getModule() {
        if (module == null && moduleClass != null) {
            synchronized (this) {
                if (module == null) module = ((HostPlugin) plugin).create(moduleClass);
            }
        }
        return module;
    }

    /** Another attribute of the module element. */
    public String attribute(String name) { return element.attributeValue(name); }

    @Override
    public String toString() { return kind + " " + getCompleteKey(); }
}

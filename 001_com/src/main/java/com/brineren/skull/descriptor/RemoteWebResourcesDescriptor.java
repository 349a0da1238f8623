/*
 * Registers a web-resource module that must carry an action attribute and replaces the resource
 * list the parent parsed with a fixed set of vendored jQuery, AUI, almond and Marionette
 * downloads, followed by copies of the module's own resource elements. init calls super.init
 * first, then reads action and the optional aui-version, then builds the list through the nested
 * builder. The builder collects resource elements under a detached root and passes them to
 * Resources.fromXml. getAction exposes the action so RemoteHttpServlet can map it back to this
 * module's key.
 */
package com.brineren.skull.descriptor;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.Resources;
import com.atlassian.plugin.hostcontainer.HostContainer;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.plugin.webresource.WebResourceModuleDescriptor;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class RemoteWebResourcesDescriptor extends WebResourceModuleDescriptor {

    /**
     * Value of the required action attribute, set only in init and null before it runs;
     * RemoteHttpServlet matches it against the last segment of the request URI to pick this
     * module.
     */
    private String action;

    public RemoteWebResourcesDescriptor(HostContainer hostContainer) {
        super(hostContainer);
    }

    public RemoteWebResourcesDescriptor(ModuleFactory moduleFactory, HostContainer hostContainer) {
        super(moduleFactory, hostContainer);
    }

    @Override
    public void init(Plugin plugin, Element element) throws PluginParseException {
        super.init(plugin, element);
        // resources are set after super.init(), overriding the ones it parsed
        action = element.attributeValue("action");
        if (action == null) {
            throw new PluginParseException("Must provide \"action\" attribute");
        }

        String auiVersion = element.attributeValue("aui-version");
        // When no aui-version is given, "5.9.0" is used. The value goes into every AUI path; for
        // example, "5.9.0" gives templates/com/brineren/skull/vendors/aui/5.9.0/css/aui.min.css.
        auiVersion = auiVersion != null ? auiVersion : "5.9.0";

        // Each two-argument addResource call adds a download whose name is what pages request and
        // whose location is a classpath path; aui.js is served from aui.min.js. Elements keep call
        // order, and the module's declared resources are appended after these in build().
        resources = new RemoteWebResourcesDescriptor.ResourcesBuilder(element)
                .addResource("jquery.min.js", "templates/com/brineren/skull/vendors/jquery.min.js")
                .addResource("fonts/", "templates/com/brineren/skull/vendors/aui/" + auiVersion + "/css/fonts/")
                .addResource("icons/", "templates/com/brineren/skull/vendors/aui/" + auiVersion + "/css/icons/")
                .addResource("images/", "templates/com/brineren/skull/vendors/aui/" + auiVersion + "/css/images/")
                .addResource("toolbar/", "templates/com/brineren/skull/vendors/aui/" + auiVersion + "/css/toolbar/")
                .addResource("bg-grippy.png", "templates/com/brineren/skull/vendors/aui/" + auiVersion + "/css/bg-grippy.png")
                .addResource("select2-spinner.gif", "templates/com/brineren/skull/vendors/aui/" + auiVersion + "/css/select2-spinner.gif")
                .addResource("select2.png", "templates/com/brineren/skull/vendors/aui/" + auiVersion + "/css/select2.png")
                .addResource("select2x2.png", "templates/com/brineren/skull/vendors/aui/" + auiVersion + "/css/select2x2.png")
                .addResource("aui.min.css", "templates/com/brineren/skull/vendors/aui/" + auiVersion + "/css/aui.min.css")
                .addResource("aui-experimental.css", "templates/com/brineren/skull/vendors/aui/" + auiVersion + "/css/aui-experimental.css")
                .addResource("aui.js", "templates/com/brineren/skull/vendors/aui/" + auiVersion + "/js/aui.min.js")
                .addResource("almond.js", "templates/com/brineren/skull/vendors/almond.js")
                .addResource("aui-experimental.js", "templates/com/brineren/skull/vendors/aui/" + auiVersion + "/js/aui-experimental.js")
                .addResource("aui-datepicker.js", "templates/com/brineren/skull/vendors/aui/" + auiVersion + "/js/aui-datepicker.js")
                .addResource("backbone.marionette.min.js", "templates/com/brineren/skull/vendors/backbone.marionette.min.js")
                .build();
    }

    public String getAction() {
        return action;
    }

    /**
     * Collects resource elements for Resources.fromXml; the module element is only read, to copy
     * its resource children.
     */
    private final static class ResourcesBuilder {

        private Element root;
        private Element webModuleElement;

        public ResourcesBuilder(Element webModuleElement) {
            // Entries go under the root of a new document, so the module element itself gains no
            // generated children.
            Document document = DocumentHelper.createDocument();
            root = document.addElement("root");
            this.webModuleElement = webModuleElement;
        }

        public RemoteWebResourcesDescriptor.ResourcesBuilder addResource(String name, String location) {
            // The two-argument form always uses type download.
            return addResource("download", name, location);
        }

        public RemoteWebResourcesDescriptor.ResourcesBuilder addResource(String type, String name, String location) {
            // Each call adds one resource element with type, name and location attributes, the
            // layout Resources.fromXml reads; returning this allows chaining.
            root.addElement("resource")
                    .addAttribute("type", type)
                    .addAttribute("name", name)
                    .addAttribute("location", location);
            return this;
        }

        public Resources build() {
            // Also keep the resource elements declared on the module itself
            List<Element> elements = webModuleElement.elements("resource");
            for(Element e : elements) {
                // Copies are needed because a dom4j node that already has a parent cannot be added
                // under a second one; copying leaves the original in the module element.
                root.add(e.createCopy());
            }
           // root holds the 16 fixed entries plus one copy per declared resource; for example, a
           // module declaring two resources yields 18.
           return Resources.fromXml(root);
        }
    }
}

// Stand-in for the host type com.atlassian.plugin.Resources: the <resource> elements of a module (type, name,
// location).
package com.atlassian.plugin;

import com.atlassian.plugin.elements.ResourceLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Element;

public class Resources {
    /**
     * Nothing reads these locations in this stub; the real class offers getResourceDescriptors and
     * getResourceLocation.
     */
    private final List<ResourceLocation> locations;

    public Resources(List<ResourceLocation> locations) {
        this.locations = Collections.unmodifiableList(locations);
    }

    public static Resources fromXml(Element element) throws PluginParseException {
        List<ResourceLocation> locations = new ArrayList<>();
        for (Element resource : element.elements("resource")) {
            String name = resource.attributeValue("name");
            String location = resource.attributeValue("location");
            if (name == null || location == null) {
                throw new PluginParseException("A resource needs a name and a location");
            }
            locations.add(new ResourceLocation(location, name, resource.attributeValue("type"), resource.attributeValue("content-type")));
        }
        return new Resources(locations);
    }

}

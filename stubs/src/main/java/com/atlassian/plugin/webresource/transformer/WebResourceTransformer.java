// Stand-in for the host type com.atlassian.plugin.webresource.transformer.WebResourceTransformer: changes a web
// resource as it is served; configElement is the transformer element of the web resource's descriptor entry.
package com.atlassian.plugin.webresource.transformer;

import com.atlassian.plugin.elements.ResourceLocation;
import com.atlassian.plugin.servlet.DownloadableResource;

import org.dom4j.Element;

public interface WebResourceTransformer {
    DownloadableResource transform(Element configElement, ResourceLocation location, String filePath, DownloadableResource nextResource);
}

/*
 * Web resource transformer that rewrites every literal ${pluginKey} placeholder in a downloaded
 * resource with the pluginKey attribute of the transformer's configuration element, so one shared
 * resource can carry the owning plugin's key.
 */
package com.brineren.confluence.analytics;

import com.atlassian.plugin.elements.ResourceLocation;
import com.atlassian.plugin.servlet.DownloadableResource;
import com.atlassian.plugin.webresource.transformer.CharSequenceDownloadableResource;
import com.atlassian.plugin.webresource.transformer.WebResourceTransformer;

import org.dom4j.Element;

public class AnalyticsWebResourceTransformer implements WebResourceTransformer
{
	public DownloadableResource transform(final Element configElement, final ResourceLocation resourceLocation, final String filePath,
	                                      final DownloadableResource nextResource)
	{
	    return new CharSequenceDownloadableResource(nextResource)
	    {
	        protected CharSequence transform(CharSequence originalContent)
	        {
		        // The pattern escapes the dollar sign and braces so they match literally rather
		        // than as regex syntax.
		        return originalContent.toString().replaceAll("\\$\\{pluginKey\\}", configElement.attributeValue("pluginKey"));
	        }
	    };
	}
}

// Stand-in for the host service pluginResourceLocator (com.atlassian.plugin.webresource.PluginResourceLocator):
// serves the resources of the plug-ins, /download/resources/<plugin:module>/<path>, from the class path.
package com.atlassian.plugin.webresource;

import com.atlassian.plugin.servlet.DownloadException;
import com.atlassian.plugin.servlet.DownloadableResource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Map;

@standin.HostService({"pluginResourceLocator"})
public class PluginResourceLocator {
    private static final String PREFIX = "/download/resources/";

    public boolean matches(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    public DownloadableResource getDownloadableResource(String url, Map<String, String> queryParams) {
        String rest = url.substring(PREFIX.length());
        int slash = rest.indexOf('/');
        // The plugin:module segment is dropped and the rest is read from the context class loader,
        // not from that module's resources as the real locator does.
        String path = slash < 0 ? rest : rest.substring(slash + 1);
        return new DownloadableResource() {
            @Override
            public void streamResource(OutputStream out) throws DownloadException {
                try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path)) {
                    if (in == null) {
                        throw new DownloadException("No resource " + url);
                    }
                    in.transferTo(out);
                } catch (IOException e) {
                    throw new DownloadException(e);
                }
            }

            @Override
            public String getContentType() {
                return URLConnection.guessContentTypeFromName(path);
            }
        };
    }
}

// Stand-in for the host type com.atlassian.plugin.webresource.UrlMode: absolute, relative or automatic URLs of web
// resources.
package com.atlassian.plugin.webresource;

public enum UrlMode {
    ABSOLUTE, RELATIVE, AUTO
}

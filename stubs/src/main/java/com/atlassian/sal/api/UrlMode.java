// Stand-in for the host type com.atlassian.sal.api.UrlMode: absolute, relative or automatic URLs.
package com.atlassian.sal.api;

public enum UrlMode {
    ABSOLUTE, RELATIVE, CANONICAL, AUTO
}

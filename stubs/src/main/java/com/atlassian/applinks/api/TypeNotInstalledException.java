// Stand-in for the host type com.atlassian.applinks.api.TypeNotInstalledException.
package com.atlassian.applinks.api;

public class TypeNotInstalledException extends Exception {
}

// Stand-in for the host type com.atlassian.plugin.hostcontainer.HostContainer: creates objects by autowiring (the
// host gives each plug-in one over its own Spring context).
package com.atlassian.plugin.hostcontainer;

public interface HostContainer {
    <T> T create(Class<T> moduleClass) throws IllegalArgumentException;
}

// Stand-in for the host type com.atlassian.confluence.core.Modification: a change that PageManager.saveNewVersion
// makes to content before it saves the new version.
package com.atlassian.confluence.core;

public interface Modification<T> {
    void modify(T content);
}

package com.brineren.confluence.util;

import com.atlassian.activeobjects.external.ActiveObjects;

/**
 * Holds the plug-in's ActiveObjects, for code that looks it up by bean name.
 */
public interface ActiveObjectsManager {

    ActiveObjects getActiveObjects();
}

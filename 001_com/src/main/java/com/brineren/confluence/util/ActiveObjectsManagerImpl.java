/*
 * Keeps the ActiveObjects given to its constructor and returns that same reference from
 * getActiveObjects.
 */
package com.brineren.confluence.util;

import com.atlassian.activeobjects.external.ActiveObjects;

public class ActiveObjectsManagerImpl implements ActiveObjectsManager {
    private ActiveObjects ao;

    public ActiveObjectsManagerImpl(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public ActiveObjects getActiveObjects() {
        return ao;
    }

}

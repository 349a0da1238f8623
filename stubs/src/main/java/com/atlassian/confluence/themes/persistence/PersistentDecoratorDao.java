// Stand-in for the host type com.atlassian.confluence.themes.persistence.PersistentDecoratorDao: the stored
// decorators, in memory, by space key and decorator name.
package com.atlassian.confluence.themes.persistence;

import com.atlassian.confluence.core.PersistentDecorator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@standin.HostService({"persistentDecoratorDao"})
public class PersistentDecoratorDao {

    private final Map<String, PersistentDecorator> decorators = new ConcurrentHashMap<>();

    public PersistentDecorator get(String spaceKey, String decoratorName) {
        return decorators.get(key(spaceKey, decoratorName));
    }

    public void saveOrUpdate(PersistentDecorator decorator) {
        decorators.put(key(decorator.getSpaceKey(), decorator.getName()), decorator);
    }

    public void remove(PersistentDecorator decorator) {
        decorators.remove(key(decorator.getSpaceKey(), decorator.getName()));
    }

    private static String key(String spaceKey, String decoratorName) {
        return (spaceKey == null ? "" : spaceKey) + "/" + decoratorName;
    }
}

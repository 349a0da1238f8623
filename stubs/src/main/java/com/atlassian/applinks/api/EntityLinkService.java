// Stand-in for the host type com.atlassian.applinks.api.EntityLinkService: the entity links of each local
// entity, kept in memory (an administrator adds them with addEntityLink).
package com.atlassian.applinks.api;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@standin.HostService({"entityLinkService"})
public class EntityLinkService {

    private final Map<String, List<EntityLink>> links = new ConcurrentHashMap<>();

    public Iterable<EntityLink> getEntityLinks(Object entity, Class<?> type) {
        return new ArrayList<>(links.getOrDefault(keyOf(entity), new ArrayList<>()));
    }

    public void addEntityLink(Object localEntity, EntityLink entityLink) {
        links.computeIfAbsent(keyOf(localEntity), k -> new ArrayList<>()).add(entityLink);
    }

    /** Local entities (spaces) are told apart by their key. */
    private static String keyOf(Object entity) {
        if (entity == null) {
            return "";
        }
        try {
            Method getKey = entity.getClass().getMethod("getKey");
            return String.valueOf(getKey.invoke(entity));
        } catch (ReflectiveOperationException e) {
            return entity.toString();
        }
    }
}

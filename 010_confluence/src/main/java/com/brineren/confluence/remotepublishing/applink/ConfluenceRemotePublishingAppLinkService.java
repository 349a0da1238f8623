/*
 * Looks up the entity links that tie a local space to remote Confluence spaces. getEntityLinks
 * resolves the space through SpaceManager, asks EntityLinkService for its links of the Confluence
 * space type and copies them into a new list. getEntityLink searches that list for a single key.
 */
package com.brineren.confluence.remotepublishing.applink;

import com.atlassian.applinks.api.EntityLink;
import com.atlassian.applinks.api.EntityLinkService;
import com.atlassian.applinks.api.TypeNotInstalledException;
import com.atlassian.applinks.api.application.confluence.ConfluenceSpaceEntityType;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * The application links of a space to remote Confluence spaces (entity links), by their key.
 */
@Component("appLinkService")
public class ConfluenceRemotePublishingAppLinkService {

    private final EntityLinkService entityLinkService;
    private final SpaceManager spaceManager;

    public ConfluenceRemotePublishingAppLinkService(@ComponentImport EntityLinkService entityLinkService,
                                                    @ComponentImport SpaceManager spaceManager) {
        this.entityLinkService = entityLinkService;
        this.spaceManager = spaceManager;
    }

    /**
     * The link of the space to the remote space with the given key, or null.
     */
    public EntityLink getEntityLink(String key, String spaceKey) throws TypeNotInstalledException {
        // The list is rebuilt on each call and searched in order. The first link whose key equals
        // the argument wins, and no match gives null rather than an exception.
        return getEntityLinks(spaceKey).stream()
                .filter(entityLink -> entityLink.getKey().equals(key))
                .findFirst()
                .orElse(null);
    }

    public List<EntityLink> getEntityLinks(String spaceKey) {
        List<EntityLink> entityLinks = new ArrayList<>();
        // The service answers with an Iterable, so its links are copied into an ArrayList that
        // callers can stream or change without affecting that result.
        entityLinkService.getEntityLinks(spaceManager.getSpace(spaceKey), ConfluenceSpaceEntityType.class).forEach(entityLinks::add);
        return entityLinks;
    }
}

/*
 * Copies JSON content properties onto a Confluence content object through ContentPropertyService.
 * copyJsonPropertiesToTarget first deletes the properties the target currently has. It then
 * creates one new property per source entry, keeping the key and value but pointing it at the
 * target's content id. Current properties are read by getListOfJsonContentProperties, which pages
 * through the service LIMIT at a time. The service comes from the constructor or, when that was
 * null, from a lookup through OsgiUtils, and is cached in the field that each method reassigns
 * before use.
 */
package com.brineren.confluence.publishing.utils;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.reference.Reference;
import com.atlassian.confluence.api.service.content.ContentPropertyService;
import com.atlassian.confluence.api.service.exceptions.ServiceException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.rest.api.model.RestPageRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonContentPropertyHelper {

    private final static Logger log = LoggerFactory.getLogger(JsonContentPropertyHelper.class);

    private static final int LIMIT = 100;

    private ContentPropertyService contentPropertyService;

    public JsonContentPropertyHelper(final ContentPropertyService contentPropertyService) {
        this.contentPropertyService = contentPropertyService;
    }

    protected ContentPropertyService getContentPropertyService() {
        // The lookup happens only while the field is still null. After that, the cached service is
        // reused.
        if (contentPropertyService == null) {
            contentPropertyService = OsgiUtils.getService(ContentPropertyService.class);
        }
        return contentPropertyService;
    }

    public void copyJsonPropertiesToTarget(final Map<String, JsonContentProperty> sourceProperties, final ContentEntityObject target) {

        // Removal runs before the try and logs its own failures. A failed removal therefore does
        // not stop the copy.
        removeJsonContentProperties(target); // be sure that there is no residual property on the target

        try {
            contentPropertyService = getContentPropertyService();

            // The map keys are not read; each new property takes its key from the property itself.
            // A null map throws NullPointerException.
            for(final Map.Entry<String, JsonContentProperty> propertyEntry : sourceProperties.entrySet()) {
                final JsonContentProperty property = propertyEntry.getValue();

                // Only the id is set on the content reference, which is all the new property needs
                // to attach to the target.
                final Reference<Content> contentRef = Reference.to(
                        Content.builder()
                                .id(target.getContentId())
                                .build()
                );

                final JsonContentProperty newProperty = JsonContentProperty.builder()
                        .key(property.getKey())
                        .value(property.getValue())
                        .content(contentRef)
                        .build();

                contentPropertyService.create(newProperty);
            }
        } catch (ServiceException e) {
            log.error("not able to copy json content properties to page '" + target.getTitle() + "'(" + target.getId() + "), " + e.getMessage());
            // The error is rethrown after logging so the caller sees the failure. Properties
            // created before the failure remain on the target.
            throw e;
        }
    }

    private void removeJsonContentProperties(final ContentEntityObject page) {
        if(log.isDebugEnabled())
            log.debug("removeJsonContentProperties from page " + page.getTitle() + "(" + page.getId() + ")");

        try {
            contentPropertyService = getContentPropertyService();

            // The list is empty for a deleted or non-current page, in which case nothing is
            // deleted.
            final List<JsonContentProperty> properties = getListOfJsonContentProperties(page);

            for(final JsonContentProperty property : properties) {
                contentPropertyService.delete(property);
            }

        } catch (ServiceException e) {
            // Deletion failures are swallowed here, unlike creation failures in
            // copyJsonPropertiesToTarget.
            log.error("not able to remove json content property from '" + page.getTitle() + "'(" + page.getId() + "), " + e.getMessage());
        }
    }

    public List<JsonContentProperty> getListOfJsonContentProperties(final ContentEntityObject ceo) {
        final List<JsonContentProperty> results = new ArrayList<>();

        // Deleted or historical versions get an empty list without calling the service.
        if(!ceo.isDeleted() && ceo.isCurrent()) {
            try {
                // The first request starts at offset 0 and asks for up to LIMIT results.
                RestPageRequest pageRequest = new RestPageRequest((UriBuilder) null, 0, LIMIT);

                contentPropertyService = getContentPropertyService();

                PageResponse<JsonContentProperty> pageResponse = contentPropertyService.find(new Expansion[0])
                        .withContentId(ceo.getContentId())
                        .fetchMany(pageRequest);

                results.addAll(pageResponse.getResults());

                // fetch the remaining pages of properties
                int i = 1;
                while(pageResponse.hasMore()) {

                    // The offset grows by LIMIT per page. With 250 properties the requests start
                    // at 0, 100 and 200, returning 100, 100 and 50, and hasMore turns false after
                    // the third.
                    pageRequest = new RestPageRequest((UriBuilder) null, i * LIMIT, LIMIT);

                    pageResponse = contentPropertyService.find(new Expansion[0])
                            .withContentId(ceo.getContentId())
                            .fetchMany(pageRequest);

                    results.addAll(pageResponse.getResults());
                    i++;
                }
            } catch (ServiceException e) {
                // A failure mid-paging keeps the results already collected, so a partial list is
                // returned.
                log.error("not able to find properties for '" + ceo.getTitle() + "'(" + ceo.getId() + "), page current/deleted: " + ceo.isCurrent() + '/' + ceo.isDeleted() + ", " + ceo.getType() + " - " + e.getMessage());
            }
        }

        return results;
    }
}

// Stand-in for the host's JSON content property store (behind ContentPropertyService): properties in memory by
// content id and key; creating an existing key or deleting a missing one fails validation.
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.model.pagination.PageRequest;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.validation.ValidationError;
import com.atlassian.confluence.api.model.validation.ValidationResult;
import com.atlassian.confluence.api.service.exceptions.ServiceException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@standin.HostService({"contentPropertyService", "apiContentPropertyService"})
public class DefaultContentPropertyService implements ContentPropertyService {

    // Properties are held only in memory and are lost on restart, unlike the real service, which
    // stores them with the content.
    private final Map<Long, Map<String, JsonContentProperty>> properties = new ConcurrentHashMap<>();

    /**
     * Every property of a content, by key (in the order they were stored).
     */
    public Map<String, JsonContentProperty> getProperties(long contentId) {
        Map<String, JsonContentProperty> stored = properties.getOrDefault(contentId, Collections.emptyMap());
        synchronized (stored) { // copied under its lock: two long-running tasks may write the same content's properties
            return Collections.unmodifiableMap(new LinkedHashMap<>(stored));
        }
    }

    @Override
    public ContentPropertyFinder find(Expansion... expansions) {
        // The expansions are ignored in this stub, whereas the real finder expands what they name.
        return new ContentPropertyFinder() {
            private ContentId contentId;
            private String key;

            @Override
            public ContentPropertyFinder withContentId(ContentId contentId) {
                this.contentId = contentId;
                return this;
            }

            @Override
            public ContentPropertyFinder withPropertyKey(String key) {
                this.key = key;
                return this;
            }

            @Override
            public JsonContentProperty fetchOrNull() {
                List<JsonContentProperty> found = matching();
                return found.isEmpty() ? null : found.get(0);
            }

            @Override
            public PageResponse<JsonContentProperty> fetchMany(PageRequest pageRequest) {
                List<JsonContentProperty> found = matching();
                int from = Math.min(pageRequest.getStart(), found.size());
                int to = Math.min(from + pageRequest.getLimit(), found.size());
                return new PageResponse<>(new ArrayList<>(found.subList(from, to)), to < found.size(), pageRequest);
            }

            private List<JsonContentProperty> matching() {
                List<JsonContentProperty> found = new ArrayList<>(getProperties(contentId.asLong()).values());
                if (key != null) found.removeIf(p -> !key.equals(p.getKey()));
                return found;
            }
        };
    }

    @Override
    public JsonContentProperty create(JsonContentProperty property) {
        ValidationResult result = validator().validateCreate(property);
        if (!result.isValid()) throw new ServiceException(result.getErrors().toString());
        properties.computeIfAbsent(contentId(property), id -> Collections.synchronizedMap(new LinkedHashMap<>()))
                .put(property.getKey(), property);
        // The property comes back as given, with no version set, whereas the real service returns
        // a created property with version number 1.
        return property;
    }

    @Override
    public void delete(JsonContentProperty property) {
        Map<String, JsonContentProperty> stored = properties.get(contentId(property));
        if (stored == null || stored.remove(property.getKey()) == null) {
            throw new ServiceException("No content property '" + property.getKey() + "'");
        }
    }

    @Override
    public Validator validator() {
        return new Validator() {
            @Override
            public ValidationResult validateCreate(JsonContentProperty property) {
                boolean exists = property.getContent() != null
                        && getProperties(contentId(property)).containsKey(property.getKey());
                return result(property.getContent() == null ? "No content" : exists ? "Key exists: " + property.getKey() : null);
            }

            @Override
            public ValidationResult validateDelete(JsonContentProperty property) {
                boolean exists = property.getContent() != null
                        && getProperties(contentId(property)).containsKey(property.getKey());
                return result(exists ? null : "No content property '" + property.getKey() + "'");
            }
        };
    }

    private static long contentId(JsonContentProperty property) {
        return property.getContent().getId().asLong();
    }

    private static ValidationResult result(String error) {
        // Every result counts as authorized because no permission is checked here, whereas the
        // real validator also fails users who may not edit the content.
        return new ValidationResult(error == null ? Collections.emptyList() : List.of(new ValidationError(error)));
    }
}

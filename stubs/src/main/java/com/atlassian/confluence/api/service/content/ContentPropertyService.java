// Stand-in for the host type com.atlassian.confluence.api.service.content.ContentPropertyService: JSON properties
// stored on content (find, create, delete, with their validation).
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.model.pagination.PageRequest;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.validation.ValidationResult;

public interface ContentPropertyService {

    ContentPropertyFinder find(Expansion... expansions);

    JsonContentProperty create(JsonContentProperty property);

    void delete(JsonContentProperty property);

    Validator validator();

    interface ContentPropertyFinder {
        ContentPropertyFinder withContentId(ContentId contentId);

        ContentPropertyFinder withPropertyKey(String key);

        JsonContentProperty fetchOrNull();

        PageResponse<JsonContentProperty> fetchMany(PageRequest pageRequest);
    }

    interface Validator {
        ValidationResult validateCreate(JsonContentProperty property);

        ValidationResult validateDelete(JsonContentProperty property);
    }
}

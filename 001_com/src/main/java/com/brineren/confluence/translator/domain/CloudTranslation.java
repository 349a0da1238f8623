package com.brineren.confluence.translator.domain;

import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;

/**
 * A workflow translated to the cloud JSON form, with the parts that could not be translated
 * (grouped by kind) as messages.
 */
@Getter
@Builder
public class CloudTranslation {
    private final Map<String, Object> workflow;
    private final Map<String, Set<Object>> messages;

    /**
     * Records untranslated parts under the given kind, adding to any recorded before.
     */
    public void addErrors(String kind, Set<Object> errors) {
        messages.merge(kind, errors, (old, added) -> {
            old.addAll(added);
            return old;
        });
    }
}

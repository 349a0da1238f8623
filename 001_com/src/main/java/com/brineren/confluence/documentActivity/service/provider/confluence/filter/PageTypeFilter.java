/*
 * Decides whether a page version passes the page subtype filter. The PAGE entry of the query's
 * type filters is looked up, and its subtypes select creations, updates or both. Version number 1
 * counts as a creation and any higher number as an update. When both subtypes or neither are
 * requested, every version passes.
 */
package com.brineren.confluence.documentActivity.service.provider.confluence.filter;

import com.atlassian.confluence.core.VersionHistorySummary;
import com.brineren.confluence.documentActivity.domain.entities.ActionType;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQuery;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQueryFilter;
import com.brineren.confluence.documentActivity.service.provider.confluence.filter.contract.PageEditActivityFilter;
import com.brineren.workflow.model.document.activity.DocumentActivityActionTypesFilter;

import java.util.List;

public class PageTypeFilter implements PageEditActivityFilter {

    @Override
    public boolean filter(VersionHistorySummary version, InternalDocumentActivityQuery query) {

        return match(version.getVersion(), query);
    }

    private boolean match(int version, InternalDocumentActivityQuery query) {

        // With no types list or no PAGE entry, a new empty filter object stands in, so its
        // subtypes may be null and are null-checked below.
        DocumentActivityActionTypesFilter documentActivityTypesFilter = getType(query.getFilters(), ActionType.Type.PAGE);
        List<String> values = documentActivityTypesFilter.getSubtypes();

        boolean containsPageCreatedType = values != null &&  values.contains(ActionType.Subtype.PAGE_CREATED.getValue());
        boolean containsPageUpdatedType = values != null &&  values.contains(ActionType.Subtype.PAGE_UPDATED.getValue());

        // Example: subtypes holding only the PAGE_CREATED value give created true and updated
        // false, so version 1 returns true while version 3 falls through to false.
        if(containsPageUpdatedType == containsPageCreatedType)
            return true;
        else {
            if(containsPageCreatedType && version == 1) {
                return true;
            }
            if(containsPageUpdatedType && version > 1) {
                return true;
            }
        }

        return false;
    }

    private DocumentActivityActionTypesFilter getType(InternalDocumentActivityQueryFilter filters, ActionType.Type type) {

        if(filters.getTypes() == null) {
            return new DocumentActivityActionTypesFilter();
        }

        // Only the first entry whose type string equals PAGE's value is used; any later entry for
        // the same type is ignored.
        return filters.getTypes().stream()
                .filter(elem -> elem.getType().equals(type.getValue()))
                .findFirst()
                .orElse(new DocumentActivityActionTypesFilter());
    }
}

/*
 * Contract for one WHERE fragment of an activity query: shouldApply tells whether build has
 * anything to add.
 */
package com.brineren.confluence.documentActivity.ao.accesor.builder;

import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQuery;

import net.java.ao.Query;

public interface FilterBuilder {
    Query build(InternalDocumentActivityQuery query);
    boolean shouldApply(InternalDocumentActivityQuery query);
}

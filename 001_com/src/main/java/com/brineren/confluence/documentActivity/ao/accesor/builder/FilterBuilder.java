package com.brineren.confluence.documentActivity.ao.accesor.builder;

import com.brineren.confluence.documentActivity.service.model.DocumentActivityQuery;

import net.java.ao.Query;

/**
 * Implementations return null from build whenever shouldApply would be false.
 */
public interface FilterBuilder {
    Query build(DocumentActivityQuery query);
    boolean shouldApply(DocumentActivityQuery query);
}

package com.brineren.confluence.documentActivity.service.provider;

import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQuery;

import java.util.List;

/**
 * This is the base activity provider interface. This component will be used to feed activities from different sources based on the parameters received through the filters
 * 
 */
public interface ActivityProvider {

    List<Activity> get(InternalDocumentActivityQuery query);

    boolean shouldApply(InternalDocumentActivityQuery query);

    /**
     * Extra entries each provider returns beyond the query limit, e.g. limit 20 allows up to 25.
     */
    int LIMIT_SAFEGUARD = 5;
}

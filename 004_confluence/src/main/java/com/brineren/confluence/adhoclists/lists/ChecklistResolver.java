package com.brineren.confluence.adhoclists.lists;

import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.brineren.confluence.adhoclists.AdhocListsException;
import com.brineren.confluence.adhoclists.lists.model.ChecklistViewContext;
import com.brineren.confluence.adhoclists.model.ResolvedFilter;

import java.util.List;

/**
 * responsible for resolving the content for lists
 */
public interface ChecklistResolver {

    /**
     * Gets SpaceContentEntityObjects matching the specified filter
     */
    public List<SpaceContentEntityObject> getRows(ChecklistViewContext context, ResolvedFilter filter) throws AdhocListsException;
}

/*
 * Creates Confluence search objects whose classes differ by platform version. Each public method
 * reads GeneralUtil.getVersionNumber() on every call. When that string starts with "8", the method
 * builds the object reflectively from a class name; otherwise it returns a WorkflowsSearch or an
 * empty-prefix PrefixQuery. The reflective paths catch each listed reflection failure, log it and
 * return null, so callers must handle a null search or query.
 */
package com.brineren.confluence.workflow.model;

import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.ISearch;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.query.PrefixQuery;
import com.atlassian.confluence.util.GeneralUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowsSearchConfluence8CompatibilityBuilder {

    private static final Logger log = LoggerFactory.getLogger(WorkflowsSearchConfluence8CompatibilityBuilder.class);

    /**
     * Returns an ISearch for the given query, sort and paging window. For example, a version of
     * "8.5.0" selects the ContentSearch path, while "7.13.0" builds a WorkflowsSearch from the
     * same four arguments.
     */
    public static ISearch getContentSearch (SearchQuery query, SearchSort sort, int startOffset, int limit) {
        if (GeneralUtil.getVersionNumber().startsWith(String.valueOf(8))) {
            return _getContentSearch(query, sort, startOffset, limit);
        } else {
            return new WorkflowsSearch(query, sort, startOffset, limit);
        }
    }
    
    private static ContentSearch _getContentSearch (SearchQuery query, SearchSort sort, int startOffset, int limit) {
        try {
            Class<?> contentSearchClass = Class.forName("com.atlassian.confluence.search.v2.ContentSearch");
            // The parameter types must match the public constructor exactly, with primitive int
            // for offset and limit; newInstance unboxes the autoboxed Integer arguments to fit
            // them.
            Class<?>[] constructorTypes = {SearchQuery.class, SearchSort.class, int.class, int.class};
            Constructor<?> contentSearchClassConstructor = contentSearchClass.getConstructor(constructorTypes);
            Object[] constructorArgs = {query, sort, startOffset, limit};
            Object newContentSearchClassInstance = contentSearchClassConstructor.newInstance(constructorArgs);
            return (ContentSearch)newContentSearchClassInstance;
        } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            // Returning null instead of throwing means the caller sees no exception, only this
            // logged error.
            log.error("Error detected while building ContentSearch object through compatibility layer", e);
            return null;
        }
    }
    
    public static SearchQuery getFieldExistsQuery (String fieldName) {
        if (GeneralUtil.getVersionNumber().startsWith(String.valueOf(8))) {
            return _getFieldExistsQuery(fieldName);
        } else {
            // An empty prefix matches every term of the field, so any document that has a value
            // for it matches.
            return new PrefixQuery(fieldName, "");
        }
    }
    
    private static SearchQuery _getFieldExistsQuery (String fieldName) {
        try {
            Class<?> searchQueryClass = Class.forName("com.atlassian.confluence.search.v2.query.FieldExistsQuery");
            Class<?>[] constructorTypes = {String.class};
            Constructor<?> searchQueryClassConstructor = searchQueryClass.getConstructor(constructorTypes);
            Object[] constructorArgs = {fieldName};
            Object newSearchQueryClassInstance = searchQueryClassConstructor.newInstance(constructorArgs);
            return (SearchQuery)newSearchQueryClassInstance;
        } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            log.error("Error detected while building SearchQuery object through compatibility layer", e);
            return null;
        }
    }
}

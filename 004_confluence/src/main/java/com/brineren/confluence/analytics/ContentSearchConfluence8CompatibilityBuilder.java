/*
 * Creates a ContentSearch through reflection instead of a direct constructor call, looking up at
 * runtime the constructor that takes a SearchQuery, a SearchSort and two ints. The caller gets
 * null when the class or that constructor is missing, or when construction fails, so callers must
 * check the result.
 */
package com.brineren.confluence.analytics;

import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchSort;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentSearchConfluence8CompatibilityBuilder {

    private static final Logger log = LoggerFactory.getLogger(ContentSearchConfluence8CompatibilityBuilder.class);

    public ContentSearch getContentSearch(SearchQuery query, SearchSort sort, int startOffset, int limit){
        try
        {
            // Loading the class by name turns its absence into a ClassNotFoundException caught
            // below, rather than a linkage error when the class is loaded.
            Class<?> contentSearchClass = Class.forName("com.atlassian.confluence.search.v2.ContentSearch");
            Class<?>[] constructorTypes = 
                new Class<?>[]{ com.atlassian.confluence.search.v2.SearchQuery.class, 
                    com.atlassian.confluence.search.v2.SearchSort.class, 
                    int.class, 
                    int.class
                };
            Constructor<?> contentSearchClassConstructor = contentSearchClass.getConstructor(constructorTypes);
            // startOffset and limit are autoboxed to Integer here, and Constructor.newInstance
            // unboxes them to match the int parameters.
            Object[] constructorArgs = new Object[]{ query, sort, startOffset, limit };
            Object newContentSearchClassInstance = contentSearchClassConstructor.newInstance(constructorArgs);
            return (ContentSearch)newContentSearchClassInstance;
        }
        catch(ClassNotFoundException | NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
        {
            log.error("Error detected while building ContentSearch object through compatibility layer", e);
            // Null is the only failure signal; the cause appears only in the log.
            return null;
        }
    }

}

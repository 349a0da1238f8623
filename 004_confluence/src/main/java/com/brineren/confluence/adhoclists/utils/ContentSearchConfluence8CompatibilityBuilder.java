/*
 * Creates a ContentSearch through reflection instead of a direct constructor call. It loads the
 * class by name at run time and calls its public (SearchQuery, SearchSort) constructor.
 */
package com.brineren.confluence.adhoclists.utils;

import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchSort;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentSearchConfluence8CompatibilityBuilder
{
  private static final Logger log = LoggerFactory.getLogger(ContentSearchConfluence8CompatibilityBuilder.class);

  /**
   * Any of the listed reflection failures is logged and this returns null, so callers must check
   * for null. An exception thrown inside the constructor itself arrives wrapped in
   * InvocationTargetException.
   */
  public ContentSearch getContentSearch(SearchQuery sq, SearchSort ss)
  {
    try {
      Class contentSearchClass = Class.forName("com.atlassian.confluence.search.v2.ContentSearch");
      Class[] constructorTypes = { SearchQuery.class, SearchSort.class };
      Constructor contentSearchClassConstructor = contentSearchClass.getConstructor(constructorTypes);
      Object[] constructorArgs = { sq, ss };
      Object newContentSearchClassInstance = contentSearchClassConstructor.newInstance(constructorArgs);

      return (ContentSearch)newContentSearchClassInstance;
    } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      log.error("Error detected while building ContentSearch object through compatibility layer", e);
    }
    return null;
  }
}

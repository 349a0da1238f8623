package com.brineren.confluence.api.model.search;

import com.atlassian.confluence.api.model.search.ContentSearchResult;
import com.atlassian.confluence.api.model.search.SearchResult;
import com.atlassian.confluence.util.GeneralUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.OffsetDateTime;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compatibility class for call to {@link SearchResult} to support Confluence 9.
 */
public class SearchConf9Compatibility {

  private static final Logger log = LoggerFactory.getLogger(SearchConf9Compatibility.class);

  /**
   * Reads the last modified date of a search result on Confluence 9 as well as on earlier versions.
   *
   * @param searchResult the search result
   * @return the last modified date
   */
  public static Date getLastModifiedAt(SearchResult searchResult) {

    // if confluence version 9.x
    if (GeneralUtil.getVersionNumber().startsWith(String.valueOf(9))) {

      // lastModifiedAt is OffsetDateTime
      OffsetDateTime lastModifiedAtOffset = _getLastModifiedAt(searchResult);

      // if lastModifiedAt is available
      if (lastModifiedAtOffset != null) {
        // then convert to Date and return
        return Date.from(lastModifiedAtOffset.toInstant());
      }

    }

    // invoke lastModified through reflection if reading it
    // with OffsetDateTime from SearchResult has failed or is not available
    try {

      // get JODA DateTime class
      Class<?> dateTimeClass = getConfluenceDateTimeClass();
      // Resolved on the runtime class by name, so no compile-time reference to getLastModified or
      // Joda is needed.
      Method getLastModifiedMethod = searchResult.getClass().getMethod("getLastModified");
      Object lastModified = getLastModifiedMethod
          .invoke(searchResult); // lastModified is org.joda.time.DateTime
      // Checks that the value is Confluence's Joda DateTime; a null value passes the cast and then
      // fails in invoke.
      Object dateTimeInstance = dateTimeClass.cast(lastModified);
      Method toDateMethod = dateTimeClass
          .getMethod("toDate"); // when toDate is invoked by reflection we cast it to Java.util.Date to return a common model
      return (Date) toDateMethod.invoke(dateTimeInstance);

    } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException
        | NoSuchMethodException e) {
      throw new RuntimeException(e);
    }

  }

  private static OffsetDateTime _getLastModifiedAt(SearchResult searchResult) {
    try {

      // Looked up on ContentSearchResult but invoked on any SearchResult: another subtype makes
      // invoke throw IllegalArgumentException, which is caught, so null is returned and
      // getLastModified is used.
      Method queryMethod = ContentSearchResult.class.getMethod("getLastModifiedAt");
      return (OffsetDateTime) queryMethod.invoke(searchResult);


    } catch (NoSuchMethodException | SecurityException | IllegalAccessException
        | IllegalArgumentException | InvocationTargetException e) {
      // log and let the caller fall back to the reflection path
      log.error("Error detected while retrieving lastModifiedAt through compatibility layer", e);
    }
    return null;
  }

  private static Class<?> getConfluenceDateTimeClass() throws ClassNotFoundException {

    // Joda DateTime is resolved through the loader of Confluence's API classes, so it is the same
    // class the search result returns.
    ClassLoader confluenceClassLoader = SearchResult.class
        .getClassLoader(); // we can load classes that can be used within Confluence
    Class<?> dateTimeClass = Class.forName("org.joda.time.DateTime", true,
        confluenceClassLoader);

    return dateTimeClass;
  }

}

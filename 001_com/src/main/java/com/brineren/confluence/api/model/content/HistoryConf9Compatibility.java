package com.brineren.confluence.api.model.content;

import com.atlassian.confluence.api.model.content.History;
import com.atlassian.confluence.api.model.search.SearchResult;
import com.atlassian.confluence.util.GeneralUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.OffsetDateTime;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compatibility class for call to {@link History} to support Confluence 9.
 */
public class HistoryConf9Compatibility {

  private static final Logger log = LoggerFactory.getLogger(HistoryConf9Compatibility.class);

  /**
   * Reads the created date of a history on Confluence 9 as well as on earlier versions.
   *
   * @param history the history
   * @return the created date
   */
  public static Date getCreatedAt(History history) {

    // if confluence version 9.x
    if (GeneralUtil.getVersionNumber().startsWith(String.valueOf(9))) {

      // createdAt is OffsetDateTime
      OffsetDateTime createdAtOffset = _getCreatedAt(history);

      // if createdAt is available
      if (createdAtOffset != null) {
        // then convert to Date and return
        return Date.from(createdAtOffset.toInstant());
      }

    }

    // invoke createdDate through reflection if reading it
    // with OffsetDateTime from History has failed or is not available
    try {

      // get JODA DateTime class
      Class<?> dateTimeClass = getConfluenceDateTimeClass();
      // Looked up on the runtime class, so there is no compile-time reference to getCreatedDate or
      // Joda; if it is absent, the NoSuchMethodException is wrapped below.
      Method getCreatedDateMethod = history.getClass().getMethod("getCreatedDate");
      Object lastModified = getCreatedDateMethod.invoke(history); // createdDate is org.joda.time.DateTime
      // Class.cast accepts null, so a null createdDate reaches invoke, which then throws a
      // NullPointerException that is not caught here.
      Object dateTimeInstance = dateTimeClass.cast(lastModified);
      Method toDateMethod = dateTimeClass.getMethod("toDate"); // when toDate is invoked by reflection we cast it to Java.util.Date to return a common model
      return (Date) toDateMethod.invoke(dateTimeInstance);

    } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException
        | NoSuchMethodException e) {
      throw new RuntimeException(e);
    }

  }

  /**
   * Returns null, after logging an error, when getCreatedAt is missing or fails, or when it
   * returns null; each case sends the caller to the getCreatedDate path.
   */
  private static OffsetDateTime _getCreatedAt(History history) {
    try {

      Method queryMethod = History.class.getMethod("getCreatedAt");
      return (OffsetDateTime) queryMethod.invoke(history);


    } catch (NoSuchMethodException | SecurityException | IllegalAccessException
        | IllegalArgumentException | InvocationTargetException e) {
      // log and let the caller fall back to the reflection path
      log.error("Error detected while retrieving createdAt through compatibility layer", e);
    }
    return null;
  }

  private static Class<?> getConfluenceDateTimeClass() throws ClassNotFoundException {

    // DateTime must come from the same loader as Confluence's API classes, otherwise the cast of
    // the returned value throws ClassCastException.
    ClassLoader confluenceClassLoader = SearchResult.class
        .getClassLoader(); // we can load classes that can be used within Confluence
    Class<?> dateTimeClass = Class.forName("org.joda.time.DateTime", true,
        confluenceClassLoader);

    return dateTimeClass;
  }

}

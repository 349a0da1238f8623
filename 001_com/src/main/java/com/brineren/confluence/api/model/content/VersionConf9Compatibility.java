package com.brineren.confluence.api.model.content;

import com.atlassian.confluence.api.model.content.Version;
import com.atlassian.confluence.api.model.search.SearchResult;
import com.atlassian.confluence.util.GeneralUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.OffsetDateTime;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compatibility class for call to {@link Version} to support Confluence 9.
 */
public class VersionConf9Compatibility {

  private static final Logger log = LoggerFactory.getLogger(VersionConf9Compatibility.class);

  /**
   * Reads the date of a version on Confluence 9 as well as on earlier versions.
   *
   * @param version the version
   * @return when
   */
  public static Date getWhen(Version version) {

    // if confluence version 9.x
    if (GeneralUtil.getVersionNumber().startsWith(String.valueOf(9))) {

      // whenAt is OffsetDateTime
      OffsetDateTime createdAtOffset = _getWhenAt(version);

      // if whenAt is available
      if (createdAtOffset != null) {
        // then convert to Date and return
        return Date.from(createdAtOffset.toInstant());
      }

    }

    // invoke when through reflection if reading it
    // with OffsetDateTime from Version has failed or is not available
    try {

      // get JODA DateTime class
      Class<?> dateTimeClass = getConfluenceDateTimeClass();
      // The reflective lookup avoids any compile-time dependency on getWhen or Joda; a missing
      // method ends in a wrapped NoSuchMethodException.
      Method getWhenMethod = version.getClass().getMethod("getWhen");
      Object lastModified = getWhenMethod
          .invoke(version); // when is org.joda.time.DateTime
      Object dateTimeInstance = dateTimeClass.cast(lastModified);
      Method toDateMethod = dateTimeClass
          .getMethod("toDate"); // when toDate is invoked by reflection we cast it to Java.util.Date to return a common model
      return (Date) toDateMethod.invoke(dateTimeInstance);

    } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException
        | NoSuchMethodException e) {
      // Reflection failures become an unchecked RuntimeException with the original as cause; there
      // is no further fallback.
      throw new RuntimeException(e);
    }

  }

  /**
   * Null means getWhenAt is absent, failed, or returned null; failures are logged at error level
   * and the caller then tries getWhen.
   */
  private static OffsetDateTime _getWhenAt(Version version) {
    try {

      Method queryMethod = Version.class.getMethod("getWhenAt");
      return (OffsetDateTime) queryMethod.invoke(version);


    } catch (NoSuchMethodException | SecurityException | IllegalAccessException
        | IllegalArgumentException | InvocationTargetException e) {
      // log and let the caller fall back to the reflection path
      log.error("Error detected while retrieving getWhenAt through compatibility layer", e);
    }
    return null;
  }

  private static Class<?> getConfluenceDateTimeClass() throws ClassNotFoundException {

    // Loading through the loader of Confluence API classes yields the same DateTime class the
    // version returns, so the cast succeeds.
    ClassLoader confluenceClassLoader = SearchResult.class
        .getClassLoader(); // we can load classes that can be used within Confluence
    Class<?> dateTimeClass = Class.forName("org.joda.time.DateTime", true,
        confluenceClassLoader);

    return dateTimeClass;
  }

}

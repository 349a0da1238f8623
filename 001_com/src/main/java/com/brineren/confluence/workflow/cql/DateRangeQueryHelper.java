/*
 * Creates a DateRangeQuery builder for a field by calling DateRangeQuery's static
 * newDateRangeQuery(String) through reflection. When the method cannot be found or invoked, it
 * logs an error and returns null.
 */
package com.brineren.confluence.workflow.cql;

import com.atlassian.confluence.search.v2.query.DateRangeQuery;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateRangeQueryHelper {

  private static final Logger log = LoggerFactory.getLogger(DateRangeQueryHelper.class);

  public static DateRangeQuery.Builder createDateRangeQueryBuilder(String fieldName) {
    try {
      Method newDateRangeQuery = DateRangeQuery.class.getMethod("newDateRangeQuery", String.class);
      // The method is static, so the receiver is null. A missing method surfaces here as
      // NoSuchMethodException, which is caught, instead of as a linkage error when the class
      // loads.
      Object o = newDateRangeQuery.invoke(null, fieldName);
      return (DateRangeQuery.Builder)o;
    } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      log.error("Error trying to create DateRangeQuery.Builder", e);
    }
    return null;
  }
}

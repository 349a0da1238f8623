/*
 * A named timer that yields a due date from one of three sources: a fixed instant, a fixed Joda
 * period added to the current time, or a period text read by reference through a
 * ParameterResolver. Names may hold only letters, digits and spaces. A timer with a fixed period
 * is not selectable and is saved as a "timer" macro that carries that period; an implicit timer
 * produces no macro.
 */
package com.brineren.confluence.states.model;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.timers.TimerUtils;
import com.brineren.confluence.workflow.ParameterResolver;
import com.brineren.confluence.workflow.model.WorkflowUiElement;
import com.brineren.confluence.workflowcontainer.model.Macroable;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;
import com.opensymphony.util.TextUtils;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormatter;

public class Timer extends WorkflowUiElement implements Macroable {

  public static String DUE_DATE_TIMERNAME = "Due date";
  public static final DateTimeFormatter FORMATTER = TimerUtils.DEFAULT_FORMAT;

  private String name;
  private Date instant;
  private Period period;
  private String periodReference;
  private boolean isImplicit;

  /**
   * Every public constructor validates the name through here and then sets just one due-date
   * source; a null name throws NullPointerException inside isValidName.
   */
  private Timer(String name) {
    super(null);
    if (!isValidName(name)) {
      throw new IllegalArgumentException("invalid timer name " + name);
    }
    this.name = name;
  }

  public Timer(String name, Date instant) {
    this(name);
    this.instant = instant;
  }

  public Timer(String name, Period period) {
    this(name);
    this.period = period;
  }

  public Timer(String name, int count, String namedPeriod) {
    this(name, TimerUtils.parsePeriod(count, namedPeriod));
  }

  public Timer(String name, String periodReference) {
    this(name);
    this.periodReference = periodReference;
  }

  public String getName() {
    return name;
  }

  public Date getInstant() {
    return instant;
  }

  public Period getPeriod() {
    return period;
  }

  public String getPeriodReference() {
    return periodReference;
  }

  public void setInstant(Date instant) {
    this.instant = instant;
  }

  public void setPeriod(Period period) {
    this.period = period;
  }

  public void setPeriodReference(String periodReference) {
    this.periodReference = periodReference;
  }

  public boolean isImplicit() {
    return isImplicit;
  }

  public void setImplicit(boolean implicit) {
    isImplicit = implicit;
  }

  /**
   * Instant-based and reference-based timers count as selectable; only a fixed period makes a
   * timer not selectable.
   */
  public boolean isSelectable() {
    return period == null;
  }

  /**
   * Without a period the due date falls back to one day later, so 10:00 today becomes 10:00
   * tomorrow.
   */
  private Date getDueDate(Period period, Date date) {
    DateTime dateTime = new DateTime(date);
    if (period != null) {
      return dateTime.plus(period).toDate();
    } else {
      return dateTime.plusDays(1).toDate();
    }
  }

  /**
   * The sources are tried in order: instant, then fixed period from now, then the referenced
   * parameter of the page. A missing resolver, a blank value or a value that fails to parse falls
   * through to the current time.
   */
  public Date getDueDate(ParameterResolver parameterResolver, AbstractPage page) {
    if (instant != null) {
      return instant;
    } else if (period != null) {
      return getDueDate(period, new Date());
    } else if (periodReference != null && parameterResolver != null) {
      String strPeriod = parameterResolver.getParameterValue(page, periodReference);
      if (TextUtils.stringSet(strPeriod)) {
        try {
          Period dueDatePeriod = TimerUtils.parsePeriod(strPeriod);
          return getDueDate(dueDatePeriod, new Date());
        } catch (Exception e) {
          //do nothing
        }
      }
    }
    return new Date();
  }

  public String getDueDateAsString(AbstractPage page) {
    // The resolver passed is null, so a reference-based timer formats the current time here.
    return FORMATTER.print(new DateTime(getDueDate(null, page)));
  }

  /**
   * An empty name passes, since the loop finds no invalid character.
   */
  public static boolean isValidName(String name) {
    for (char c : name.toCharArray()) {
      if (!(Character.isLetterOrDigit(c) || c == ' ')) {
        return false;
      }
    }
    return true;
  }

  public TimerUtils.SimpleDuration getDuration() {
    return TimerUtils.periodToDuration(period);
  }

  /**
   * Only the name and any fixed period are written; the instant and periodReference are not.
   */
  public SerializableMacro toMacro() {
    if (isImplicit()) {
      return null;
    }
    SerializableMacro macro = new SerializableMacro("timer");
    macro.addParameter(name);
    if (period != null) { //if period is set we do not use a reference when saving and we will therefore set the fixed period
      macro.addParameter("period", TimerUtils.periodToString(period));
    }
    return macro;
  }

  public String toString() {
    return "Timer{" +
            "name='" + name + '\'' +
            (period != null ? (", period=" + TimerUtils.periodToString(period)) : "periodReference=" + periodReference) +
            ", isImplicit=" + isImplicit +
            '}';
  }
}

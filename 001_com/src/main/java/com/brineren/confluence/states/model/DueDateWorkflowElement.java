/*
 * Keeps the due date of a workflow element as a timer named Due date in the element's timer list,
 * and creates, updates or removes that timer. setDueDate parses macro text into one of three
 * forms: a reference wrapped in @, an ISO 8601 period, or a date. getDueDate prints the stored
 * timer back in the matching form.
 */
package com.brineren.confluence.states.model;

import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.timers.TimerUtils;
import com.brineren.confluence.workflow.model.Condition;
import com.brineren.confluence.workflow.model.WorkflowElement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormatter;

public class DueDateWorkflowElement extends WorkflowElement {

    public static final String DUEDATE = "duedate";
    public static final String DUEDATE_CAMEL = "dueDate";
    public static final DateTimeFormatter DUE_DATE_FORMATTER = TimerUtils.ALT_FORMAT3;

    protected List<Timer> timers = new ArrayList<>();

    protected DueDateWorkflowElement(List<Condition> conditions) {
        super(conditions);
    }

    /**
     * Blank input leaves any existing timer untouched; only setNoDueDate removes it.
     */
    public void setDueDate(String dueDate) throws MacroException {

        if (StringUtils.isBlank(dueDate)) {
            return;
        }

        if (dueDate.contains("@")) {
            // Every @ is stripped, so @start@ stores the reference start, which getDueDate prints
            // back as @start@.
            setDueDateReference(dueDate.replace("@", ""));
            return;
        }

        try {
            Period period = TimerUtils.getParsePeriod(dueDate);
            setDueDatePeriod(period);
        } catch (Exception e) {
            // Any failure of period parsing falls back to date formats. The exception is thrown
            // only when no due-date timer exists yet and the date did not parse; otherwise the
            // possibly null date goes to setDueDateInstant.
            Date date = TimerUtils.parseDateMultipleFormats(dueDate);
            if (Objects.isNull(getDueDateTimer()) && Objects.isNull(date)) {
                throw new MacroException("Invalid Period " + dueDate + ". It must follow ISO8601 Duration Format");
            }
            setDueDateInstant(date);
        }

    }

    public String getDueDate() {
        Timer dueDateTimer = getDueDateTimer();
        if (Objects.isNull(dueDateTimer))
            return null;

        String dueDateString;
        // An instant takes precedence, then a period, then the reference. setDueDateInstant leaves
        // an older period in place, so the instant is what gets printed.
        if (dueDateTimer.getInstant() != null) {
            dueDateString = DUE_DATE_FORMATTER.print(dueDateTimer.getInstant().getTime());
        } else {
            if (dueDateTimer.getPeriod() == null) {
                dueDateString = "@" + dueDateTimer.getPeriodReference() + "@";
            } else {
                dueDateString = TimerUtils.periodToString(dueDateTimer.getPeriod());
            }
        }

        return dueDateString;
    }

    private void setDueDateInstant(Date date) {
        Timer dueDateTimer = getDueDateTimer();

        if (Objects.isNull(dueDateTimer)) {
            dueDateTimer = new Timer("Due date", date);
            timers.add(dueDateTimer);
        } else {
            dueDateTimer.setInstant(date);
        }
        dueDateTimer.setImplicit(true);
    }

    private void setDueDatePeriod(Period period) {
        Timer dueDateTimer = getDueDateTimer();

        if (Objects.isNull(dueDateTimer)) {
            dueDateTimer = new Timer("Due date", period);
            timers.add(dueDateTimer);
        } else {
            // Clearing the instant lets the period win in getDueDate. The reference is left as is
            // because the period is checked before it.
            dueDateTimer.setInstant(null);
            dueDateTimer.setPeriod(period);
        }
        dueDateTimer.setImplicit(true);
    }

    private void setDueDateReference(String reference) {
        Timer dueDateTimer = getDueDateTimer();

        if (Objects.isNull(dueDateTimer)) {
            dueDateTimer = new Timer("Due date", reference);
            timers.add(dueDateTimer);
        } else {
            dueDateTimer.setPeriod(null);
            dueDateTimer.setPeriodReference(reference);
            dueDateTimer.setInstant(null);
        }
        dueDateTimer.setImplicit(true);
    }

    public void setNoDueDate() {
        Timer dueDateTimer = getDueDateTimer();
        if (Objects.nonNull(dueDateTimer)) {
            timers.remove(dueDateTimer);
        }
    }

    public Timer getDueDateTimer() {
        for (Timer timer : timers) {
            // Only the first timer named Due date is used, and it is also the one setNoDueDate
            // removes.
            if (timer.getName().equals("Due date"))
                return timer;
        }

        return null;
    }

    /**
     * Returns the live list, so changes made by callers alter this element's timers.
     */
    public List<Timer> getTimers() {
        return timers;
    }
}

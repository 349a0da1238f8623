package com.brineren.confluence.states.model;

import java.util.Date;

/**
 * A named timer of a page state: it is due at a date, and once fired it is inactive and keeps the
 * date it fired and an optional note.
 */
public class PageStateTimer {
    private final String name;
    private final Date dueDate;
    private boolean active;
    private Date fired;
    private String note;

    public PageStateTimer(String name, Date dueDate) {
        this(name, dueDate, true, null);
    }

    public PageStateTimer(String name, Date dueDate, boolean active, Date fired) {
        this.name = name;
        this.dueDate = dueDate;
        this.active = active;
        this.fired = fired;
    }

    public String getName() {
        return name;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public boolean isActive() {
        return active;
    }

    public Date getFired() {
        return fired;
    }

    /**
     * Firing the timer makes it inactive.
     */
    public void setFired(Date fired) {
        this.fired = fired;
        this.active = fired == null;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    @Override
    public String toString() {
        return "PageStateTimer{" + name + " due " + dueDate + (active ? "" : " fired " + fired) + '}';
    }
}

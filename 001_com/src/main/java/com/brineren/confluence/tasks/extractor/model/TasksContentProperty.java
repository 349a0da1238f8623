/*
 * Holds a task's stored values as plain fields, with both dates kept as epoch milliseconds in
 * primitive longs. Values are set either through the setters or through a self-typed builder: a
 * subclass builder supplies self() and build(), and the protected constructor copies the builder's
 * fields across. $fillValuesFrom goes the other way, loading an existing instance into a builder
 * so it can be changed and rebuilt. equals checks canEqual on the other object, so a subclass can
 * keep its instances from equalling plain base instances.
 */
package com.brineren.confluence.tasks.extractor.model;

import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.tasks.model.PageTask;

import java.util.Objects;

/**
 * A task of a page as kept in the tasks content property: id, name, note, due date and who
 * assigned it to whom, when. Subclasses add what is specific to pending or completed tasks.
 */
public class TasksContentProperty {
    private int id;
    private String name;
    private String note;
    /**
     * A primitive long cannot be null, so an unset due date reads as 0.
     */
    private long dueDate;
    private String assignedBy;
    private String assignedTo;
    /**
     * fillAssignedData writes 0 here when the last assignment has no date.
     */
    private long assignmentDate;

    /**
     * Leaves every field at its default, 0 or null, for the setters to fill.
     */
    public TasksContentProperty() {
    }

    /**
     * Called by subclass constructors, typically from their builder's build(), so that the base
     * fields come from the shared builder.
     */
    protected TasksContentProperty(TasksContentPropertyBuilder<?, ?> b) {
        this.id = b.id;
        this.name = b.name;
        this.note = b.note;
        this.dueDate = b.dueDate;
        this.assignedBy = b.assignedBy;
        this.assignedTo = b.assignedTo;
        this.assignmentDate = b.assignmentDate;
    }

    /**
     * Copies the task's last assignment: the user who assigned it, the assignee and the date.
     * A task never assigned keeps these empty.
     */
    protected static void fillAssignedData(PageTask task, TasksContentProperty property) {
        Assignment assignment = task.getLastAssignment();
        // Without an assignment, nothing is written, so the property keeps whatever assignment
        // values it already had.
        if (assignment != null) {
            property.setAssignedBy(assignment.getPerformer());
            property.setAssignedTo(assignment.getAssignee());
            // A missing date becomes 0 instead of failing on getTime.
            property.setAssignmentDate(assignment.getDate() != null ? assignment.getDate().getTime() : 0L);
        }
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getNote() { return note; }
    public void setNote(String note) { this.note = note; }
    public long getDueDate() { return dueDate; }
    public void setDueDate(long dueDate) { this.dueDate = dueDate; }
    public String getAssignedBy() { return assignedBy; }
    public void setAssignedBy(String assignedBy) { this.assignedBy = assignedBy; }
    public String getAssignedTo() { return assignedTo; }
    public void setAssignedTo(String assignedTo) { this.assignedTo = assignedTo; }
    public long getAssignmentDate() { return assignmentDate; }
    public void setAssignmentDate(long assignmentDate) { this.assignmentDate = assignmentDate; }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof TasksContentProperty)) return false;
        final TasksContentProperty other = (TasksContentProperty) o;
        // Asking the other object means that if a subclass overrides canEqual to require its own
        // type, base.equals(sub) and sub.equals(base) both return false, keeping equality
        // symmetric.
        if (!other.canEqual(this)) return false;
        // Primitives are compared with ==, and references with Objects.equals, so two null names
        // or notes still match.
        return id == other.id && dueDate == other.dueDate && assignmentDate == other.assignmentDate
                && Objects.equals(name, other.name) && Objects.equals(note, other.note)
                && Objects.equals(assignedBy, other.assignedBy) && Objects.equals(assignedTo, other.assignedTo);
    }

    protected boolean canEqual(final Object other) {
        return other instanceof TasksContentProperty;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the seven fields that equals compares, so equal objects get equal hashes.
        return Objects.hash(id, name, note, dueDate, assignedBy, assignedTo, assignmentDate);
    }

    /**
     * C is the type being built and B is the concrete builder. This lets each chained setter
     * return B, so a subclass builder's own setters stay reachable after a base setter.
     */
    public abstract static class TasksContentPropertyBuilder<C extends TasksContentProperty, B extends TasksContentPropertyBuilder<C, B>> {
        private int id;
        private String name;
        private String note;
        private long dueDate;
        private String assignedBy;
        private String assignedTo;
        private long assignmentDate;

        /**
         * Copies all seven base fields from an existing instance. A subclass builder is expected
         * to add its own fields before a rebuild.
         */
        protected B $fillValuesFrom(final C instance) {
            id = instance.getId();
            name = instance.getName();
            note = instance.getNote();
            dueDate = instance.getDueDate();
            assignedBy = instance.getAssignedBy();
            assignedTo = instance.getAssignedTo();
            assignmentDate = instance.getAssignmentDate();
            return self();
        }

        public B id(final int id) { this.id = id; return self(); }
        public B name(final String name) { this.name = name; return self(); }
        public B note(final String note) { this.note = note; return self(); }
        public B dueDate(final long dueDate) { this.dueDate = dueDate; return self(); }
        public B assignedBy(final String assignedBy) { this.assignedBy = assignedBy; return self(); }
        public B assignedTo(final String assignedTo) { this.assignedTo = assignedTo; return self(); }
        public B assignmentDate(final long assignmentDate) { this.assignmentDate = assignmentDate; return self(); }

        /**
         * Each concrete builder returns this, which is what keeps the setter chain typed as B.
         */
        protected abstract B self();

        public abstract C build();
    }
}

/*
 * Turns a PageTask into a record of a completed task, adding the completion time as a long to the
 * id, name, due date and note handled by TasksContentProperty. fromTask fills the builder, builds
 * the object and then passes it to fillAssignedData. The nested builders use self-typed generics.
 * Setters inherited from the parent builder therefore return this builder type, so a chain can go
 * on to completionDate.
 */
package com.brineren.confluence.tasks.extractor.model;

import com.brineren.confluence.tasks.model.PageTask;

public class CompletedTasksContentProperty extends TasksContentProperty {

    /**
     * Holds the long read from the task's last completion date through getTime(). It stays 0 when
     * an object is made with the no-arg constructor and never set.
     */
    private long completionDate;

    public CompletedTasksContentProperty() {
    }

    /**
     * A null due date becomes 0L. Otherwise the due date is converted to epoch milliseconds, so an
     * instant one second after the epoch gives 1000. The last completion and its date are
     * dereferenced without a check, so a task with no completion throws NullPointerException here.
     */
    public static CompletedTasksContentProperty fromTask(PageTask tasks) {
        CompletedTasksContentProperty completedTasksContentProperty = CompletedTasksContentProperty.builder()
                .id(tasks.getId())
                .name(tasks.getName())
                .dueDate(tasks.getDueDate() != null ? tasks.getDueDate().toInstant().toEpochMilli() : 0L)
                .note(tasks.getComment())
                .completionDate(tasks.getLastCompletion().getDate().getTime())
                .build();
        // Runs on the already built object, so whatever fillAssignedData sets goes onto the
        // instance rather than through the builder.
        fillAssignedData(tasks, completedTasksContentProperty);
        return completedTasksContentProperty;
    }

    protected CompletedTasksContentProperty(CompletedTasksContentPropertyBuilder<?, ?> b) {
        super(b);
        this.completionDate = b.completionDate;
    }

    public static CompletedTasksContentPropertyBuilder<?, ?> builder() {
        return new CompletedTasksContentPropertyBuilderImpl();
    }

    public CompletedTasksContentPropertyBuilder<?, ?> toBuilder() {
        // $fillValuesFrom copies the parent's fields first and then completionDate, so the
        // returned builder reproduces this object.
        return new CompletedTasksContentPropertyBuilderImpl().$fillValuesFrom(this);
    }

    public long getCompletionDate() {
        return this.completionDate;
    }

    public void setCompletionDate(long completionDate) {
        this.completionDate = completionDate;
    }

    public String toString() {
        // Prints only completionDate; the inherited fields do not appear.
        return "CompletedTasksContentProperty(completionDate=" + this.getCompletionDate() + ")";
    }

    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof CompletedTasksContentProperty)) return false;
        final CompletedTasksContentProperty other = (CompletedTasksContentProperty) o;
        // Asks the other object whether it accepts this one as comparable. A subclass that narrows
        // canEqual is then unequal to a plain instance in both directions, which keeps equals
        // symmetric.
        if (!other.canEqual((Object) this)) return false;
        if (!super.equals(o)) return false;
        if (this.getCompletionDate() != other.getCompletionDate()) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof CompletedTasksContentProperty;
    }

    public int hashCode() {
        final int PRIME = 59;
        int result = super.hashCode();
        final long $completionDate = this.getCompletionDate();
        // Folds the 64-bit value into an int by XORing its high and low halves. For 2^32 + 5 the
        // halves are 1 and 5, which contributes 4.
        result = result * PRIME + (int) ($completionDate >>> 32 ^ $completionDate);
        return result;
    }

    /**
     * C is the object built and B is the concrete builder, which self() returns so that chained
     * calls keep the subclass type.
     */
    public static abstract class CompletedTasksContentPropertyBuilder<C extends CompletedTasksContentProperty, B extends CompletedTasksContentPropertyBuilder<C, B>> extends TasksContentPropertyBuilder<C, B> {
        private long completionDate;

        protected B $fillValuesFrom(final C instance) {
            super.$fillValuesFrom(instance);
            CompletedTasksContentProperty.CompletedTasksContentPropertyBuilder.fillValuesFromInstanceIntoBuilder(instance, this);
            return this.self();
        }

        private static void fillValuesFromInstanceIntoBuilder(final CompletedTasksContentProperty instance, final CompletedTasksContentPropertyBuilder<?, ?> b) {
            b.completionDate(instance.completionDate);
        }

        public B completionDate(final long completionDate) {
            this.completionDate = completionDate;
            return this.self();
        }

        protected abstract B self();

        public abstract C build();

        public String toString() {
            return "CompletedTasksContentProperty.CompletedTasksContentPropertyBuilder(super=" + super.toString() + ", completionDate=" + this.completionDate + ")";
        }
    }

    /**
     * The only concrete builder; it is private, so callers reach it only through builder() and
     * toBuilder().
     */
    private static final class CompletedTasksContentPropertyBuilderImpl extends CompletedTasksContentPropertyBuilder<CompletedTasksContentProperty, CompletedTasksContentPropertyBuilderImpl> {
        protected CompletedTasksContentPropertyBuilderImpl self() {
            return this;
        }

        public CompletedTasksContentProperty build() {
            return new CompletedTasksContentProperty(this);
        }
    }

}

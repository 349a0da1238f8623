/*
 * Turns a PageTask into a record of a pending task, carrying only the id, name, due date and note
 * held by TasksContentProperty. fromTask fills the builder, builds the object and then passes it
 * to fillAssignedData. The class adds no state, so its equals, hashCode and builder delegate to
 * the parent. They keep the self-typed builder chain so subclasses and toBuilder work as they do
 * for completed tasks.
 */
package com.brineren.confluence.tasks.extractor.model;

import com.brineren.confluence.tasks.model.PageTask;

public class PendingTasksContentProperty extends TasksContentProperty {

    public PendingTasksContentProperty() {
    }

    /**
     * Same mapping as for completed tasks but with no completion date, so no completion data is
     * read. A null due date becomes 0L; otherwise it becomes epoch milliseconds.
     */
    public static PendingTasksContentProperty fromTask(PageTask tasks) {
        PendingTasksContentProperty pendingTask = PendingTasksContentProperty.builder()
                .id(tasks.getId())
                .name(tasks.getName())
                .dueDate(tasks.getDueDate() != null ? tasks.getDueDate().toInstant().toEpochMilli() : 0L)
                .note(tasks.getComment())
                .build();
        // Applied after build, so the assigned data lands on the instance itself.
        fillAssignedData(tasks, pendingTask);
        return pendingTask;
    }

    protected PendingTasksContentProperty(PendingTasksContentPropertyBuilder<?, ?> b) {
        super(b);
    }

    public static PendingTasksContentPropertyBuilder<?, ?> builder() {
        return new PendingTasksContentPropertyBuilderImpl();
    }

    public PendingTasksContentPropertyBuilder<?, ?> toBuilder() {
        return new PendingTasksContentPropertyBuilderImpl().$fillValuesFrom(this);
    }

    public String toString() {
        // Shows no field values, since this class declares none and does not include the parent's
        // output.
        return "PendingTasksContentProperty()";
    }

    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof PendingTasksContentProperty)) return false;
        final PendingTasksContentProperty other = (PendingTasksContentProperty) o;
        if (!other.canEqual((Object) this)) return false;
        // Equality rests entirely on the parent's fields once canEqual has confirmed that both
        // sides are pending-task records.
        if (!super.equals(o)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof PendingTasksContentProperty;
    }

    public int hashCode() {
        // Returns the parent's hash unchanged, which stays consistent with equals because no
        // fields are added.
        int result = super.hashCode();
        return result;
    }

    public static abstract class PendingTasksContentPropertyBuilder<C extends PendingTasksContentProperty, B extends PendingTasksContentPropertyBuilder<C, B>> extends TasksContentPropertyBuilder<C, B> {

        protected B $fillValuesFrom(final C instance) {
            super.$fillValuesFrom(instance);
            PendingTasksContentProperty.PendingTasksContentPropertyBuilder.fillValuesFromInstanceIntoBuilder(instance, this);
            return this.self();
        }

        /**
         * Empty because there are no own fields to copy. $fillValuesFrom still calls the parent's
         * copy first, so toBuilder keeps the inherited values.
         */
        private static void fillValuesFromInstanceIntoBuilder(final PendingTasksContentProperty instance, final PendingTasksContentPropertyBuilder<?, ?> b) {
        }

        protected abstract B self();

        public abstract C build();

        public String toString() {
            return "PendingTasksContentProperty.PendingTasksContentPropertyBuilder(super=" + super.toString() + ")";
        }
    }

    /**
     * The only concrete builder; builder() and toBuilder() both create it.
     */
    private static final class PendingTasksContentPropertyBuilderImpl extends PendingTasksContentPropertyBuilder<PendingTasksContentProperty, PendingTasksContentPropertyBuilderImpl> {
        protected PendingTasksContentPropertyBuilderImpl self() {
            return this;
        }

        public PendingTasksContentProperty build() {
            return new PendingTasksContentProperty(this);
        }
    }

}

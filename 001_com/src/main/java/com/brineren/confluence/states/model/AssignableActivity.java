/*
 * Extends an activity with an ordered list of assignments that grows by appending, so the last
 * entry is the most recent one. Equality and hashing include that list on top of the inherited
 * performer, date and comment.
 */
package com.brineren.confluence.states.model;

import com.brineren.confluence.tasks.model.Assignable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class AssignableActivity extends Activity implements Assignable {

    public abstract String getName();

    private List<Assignment> assignments;

    /**
     * Leaves the assignment list null, so the list must be provided through setAssignments before
     * assign, addAssignment or isAssigned are used.
     */
    protected AssignableActivity() {
        super();
    }

    protected AssignableActivity(String user, Date date) {
        super(user, date);
        assignments = new ArrayList<Assignment>();
    }

    @Override
    public void assign(Assignment assignment) {
        // The assignment's due time is synced before it is stored, while calling addAssignment
        // alone skips that step.
        assignment.syncDueDateTime();
        addAssignment(assignment);
    }

    @Override
    public void addAssignment(Assignment assignment) {
        assignments.add(assignment);
    }

    public Assignment getLastAssignment() {
        // Returns null for an empty list instead of indexing position -1.
        if (!isAssigned()) {
            return null;
        }
        return assignments.get(assignments.size() - 1);
    }

    public boolean isAssigned() {
        return !assignments.isEmpty();
    }


    public void setAssignments(List<Assignment> assignments) {
        this.assignments = assignments;
    }

    public List<Assignment> getAssignments() {
        return assignments;
    }

    /**
     * Equality adds the assignments list to the performer, date and comment that Activity compares.
     * canEqual lets subclasses narrow this while keeping it symmetric.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof AssignableActivity)) return false;
        AssignableActivity other = (AssignableActivity) o;
        if (!other.canEqual((Object) this)) return false;
        // super.equals also requires the exact same runtime class and a matching performer, date
        // and comment.
        if (!super.equals(o)) return false;
        Object this$assignments = this.getAssignments();
        Object other$assignments = other.getAssignments();
        if (this$assignments == null ? other$assignments != null : !this$assignments.equals(other$assignments))
            return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof AssignableActivity;
    }

    @Override
    public int hashCode() {
        int PRIME = 59;
        int result = super.hashCode();
        Object $assignments = this.getAssignments();
        // Hashes the fields equals compares, using 43 when the list is null.
        result = result * PRIME + ($assignments == null ? 43 : $assignments.hashCode());
        return result;
    }
}

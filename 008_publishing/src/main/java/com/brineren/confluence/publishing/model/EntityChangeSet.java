/*
 * Holds an ordered list of entity changes. It can report whether any element is a real change, and
 * it can be drained into fixed-size batches with retrieveBatchChanges.
 */
package com.brineren.confluence.publishing.model;

import java.util.ArrayList;
import java.util.List;

public class EntityChangeSet {

    private List<EntityChange> changes;

    public EntityChangeSet() {
        changes = new ArrayList<EntityChange>();
    }

    public EntityChangeSet(List changes) {
        // Keeps the caller's list directly, so later changes through either reference are shared.
        setChanges(changes);
    }

    public void setChanges(List changes) {
        this.changes = changes;
    }

    public void addChange(EntityChange entityChange){
        changes.add(entityChange);
    }

    public boolean isChange() {
        // Returns true at the first element whose type is not NONE. An empty list gives false.
        for(EntityChange entityChange : changes) {
            if( entityChange.isChange() ) {
                return true;
            }
        }
        return false;
    }

    public List<EntityChange> getChanges() {
        return changes;
    }

    public EntityChangeSet retrieveBatchChanges(int max) {
        EntityChangeSet batchChangeSet = new EntityChangeSet();
        // A non-positive max returns an empty batch and leaves this set unchanged.
        if(max <= 0) {
            return batchChangeSet;
        }
        if(changes.size() > max) {
            // For example, with five changes and max 2, the batch gets the first two and this set
            // keeps the remaining three. Both are subList views of the same backing list.
            batchChangeSet.changes = changes.subList(0, max);
            changes = changes.subList(max, changes.size());
            return batchChangeSet;
        } else {
            // When size is at most max, the whole list moves to the batch and this set starts over
            // with a new empty list, so repeated calls eventually return empty batches.
            batchChangeSet.changes = changes;
            changes = new ArrayList<EntityChange>();
            return batchChangeSet;
        }

    }

    public int size() {
        return changes.size();
    }

    @Override
    public String toString() {
        return changes.toString();
    }

}

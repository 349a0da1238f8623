// Stand-in for the host type com.atlassian.core.bean.EntityObject: an entity with an id and creation/modification dates.
package com.atlassian.core.bean;

import java.util.Date;

public class EntityObject implements Cloneable {
    private long id;
    private Date creationDate;
    private Date lastModificationDate;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public Date getCreationDate() { return creationDate; }
    public void setCreationDate(Date creationDate) { this.creationDate = creationDate; }
    public Date getLastModificationDate() { return lastModificationDate; }
    public void setLastModificationDate(Date lastModificationDate) { this.lastModificationDate = lastModificationDate; }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || o.getClass() != getClass() || id == 0) return false;
        return id == ((EntityObject) o).id;
    }

    @Override
    public int hashCode() { return id == 0 ? System.identityHashCode(this) : Long.hashCode(id); }
}

// Stand-in for the host type com.atlassian.confluence.labels.Label: a label name in a namespace (personal ones have an owner).
package com.atlassian.confluence.labels;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.core.bean.EntityObject;

import java.util.Objects;

public class Label extends EntityObject implements Comparable<Label> {
    private String name;
    private Namespace namespace = Namespace.GLOBAL;
    private ConfluenceUser owner;

    public Label() { }
    public Label(String name) { this.name = name == null ? null : name.toLowerCase(); }
    public Label(String name, Namespace namespace) {
        this(name);
        this.namespace = namespace == null ? Namespace.GLOBAL : namespace;
    }
    public Label(String name, Namespace namespace, ConfluenceUser owner) {
        this(name, namespace);
        this.owner = owner;
    }
    public Label(String name, String namespace) { this(name, Namespace.getNamespace(namespace)); }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDisplayTitle() { return name; }
    public Namespace getNamespace() { return namespace; }
    public void setNamespace(Namespace namespace) { this.namespace = namespace; }
    public ConfluenceUser getOwnerUser() { return owner; }
    public String getOwner() { return owner == null ? null : owner.getName(); }
    public String getUrlPath() { return "/label/" + name; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Label)) return false;
        Label other = (Label) o;
        return Objects.equals(name, other.name) && Objects.equals(namespace, other.namespace)
                && Objects.equals(getOwner(), other.getOwner());
    }

    @Override
    public int hashCode() { return Objects.hash(name, namespace); }

    @Override
    public int compareTo(Label o) { return String.valueOf(name).compareTo(String.valueOf(o.name)); }

    @Override
    public String toString() { return namespace.getLabelPrefix() + name; }
}

// Stand-in for the host type com.atlassian.crowd.search.query.entity.restriction.Property: a property of a
// directory entity (name and value type).
package com.atlassian.crowd.search.query.entity.restriction;

public class Property<T> {
    private final String propertyName;
    private final Class<T> propertyType;

    public Property(String propertyName, Class<T> propertyType) {
        this.propertyName = propertyName;
        this.propertyType = propertyType;
    }

    public String getPropertyName() { return propertyName; }

}

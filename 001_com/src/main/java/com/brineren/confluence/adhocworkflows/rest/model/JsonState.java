/*
 * Plain JAXB bean, filled by setters that check nothing and serialized from its fields. One
 * instance describes one state in the history returned to the client: its text, the values that
 * identify it, and three flags.
 */
package com.brineren.confluence.adhocworkflows.rest.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One state of a page's state history.
 */
@XmlRootElement(name = "state")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class JsonState
{
    private String activityId;
    /**
     * The three boolean flags default to false when never set, so a state is not assignable,
     * taskable or published unless a setter marks it so.
     */
    private boolean assignable;
    /**
     * The page version the state refers to; as an int it is 0 when never set.
     */
    private int contentVersion;
    private String description;
    private String name;
    private boolean published;
    private boolean taskable;
    private String userName;

    public String getActivityId() { return activityId; }
    public void setActivityId(String activityId) { this.activityId = activityId; }
    public boolean isAssignable() { return assignable; }
    public void setAssignable(boolean assignable) { this.assignable = assignable; }
    public int getContentVersion() { return contentVersion; }
    public void setContentVersion(int contentVersion) { this.contentVersion = contentVersion; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public boolean isPublished() { return published; }
    public void setPublished(boolean published) { this.published = published; }
    public boolean isTaskable() { return taskable; }
    public void setTaskable(boolean taskable) { this.taskable = taskable; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
}

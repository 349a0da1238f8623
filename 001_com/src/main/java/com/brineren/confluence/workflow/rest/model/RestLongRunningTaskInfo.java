/*
 * Tells the client where a long-running task can be found and under which identifier, serialized
 * straight from its two fields.
 */
package com.brineren.confluence.workflow.rest.model;

import java.net.URI;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class RestLongRunningTaskInfo {

    private String longRunningTaskPath;
    private String longRunningTaskIdentifier;

    /**
     * The no-argument constructor lets deserializers create an instance and fill the fields
     * afterwards.
     */
    public RestLongRunningTaskInfo() {

    }

    /**
     * Only the path part of the URI is kept, so scheme, host, port and query are dropped. For
     * example, a full task URI ends up as just /rest/task/42. The URI argument must be non-null.
     */
    public RestLongRunningTaskInfo(URI longRunningTaskPath, String longRunningTaskIdentifier) {
        this.longRunningTaskPath = longRunningTaskPath.getPath();
        this.longRunningTaskIdentifier = longRunningTaskIdentifier;
    }

    public String getLongRunningTaskIdentifier() {
        return longRunningTaskIdentifier;
    }

    public String getLongRunningTaskPath() {
        return longRunningTaskPath;
    }

    public void setLongRunningTaskPath(String longRunningTaskPath) {
        this.longRunningTaskPath = longRunningTaskPath;
    }

    public void setLongRunningTaskIdentifier(String longRunningTaskIdentifier) {
        this.longRunningTaskIdentifier = longRunningTaskIdentifier;
    }
}

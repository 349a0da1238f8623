/*
 * Event carrying only the content whose tasks were cleared, set once at construction.
 */
package com.brineren.confluence.tasks.event;

public class TasksClearedEvent {
    private Object content;

    public TasksClearedEvent(Object content) {
        this.content = content;
    }

    public Object getContent() {
        return content;
    }



}

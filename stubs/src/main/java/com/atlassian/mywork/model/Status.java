// Stand-in for the host type com.atlassian.mywork.model.Status: state of a My Work task.
package com.atlassian.mywork.model;

public enum Status {
    TODO, DONE
}

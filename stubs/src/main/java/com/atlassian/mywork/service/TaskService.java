// Stand-in for the host type com.atlassian.mywork.service.TaskService: the My Work task list service.
package com.atlassian.mywork.service;

public interface TaskService {
}

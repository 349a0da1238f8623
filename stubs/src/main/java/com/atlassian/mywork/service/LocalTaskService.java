// Stand-in for the host type com.atlassian.mywork.service.LocalTaskService: the My Work task list service of
// this instance.
package com.atlassian.mywork.service;

public interface LocalTaskService extends TaskService {
}

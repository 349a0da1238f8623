// Stand-in for the host type com.atlassian.core.task.longrunning.AbstractLongRunningTask: base of long running tasks,
// with the log they share.
package com.atlassian.core.task.longrunning;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLongRunningTask implements LongRunningTask {
    protected static final Logger log = LoggerFactory.getLogger(AbstractLongRunningTask.class);
}

// Stand-in for the host type com.atlassian.core.task.longrunning.LongRunningTask: work that runs in the
// background and reports its progress.
package com.atlassian.core.task.longrunning;

public interface LongRunningTask extends Runnable {

    String getName();

    /** The i18n key of the name, where the task has one. */
    default String getNameKey() { return null; }

    int getPercentageComplete();

    String getCurrentStatus();

    boolean isComplete();

    boolean isSuccessful();
}

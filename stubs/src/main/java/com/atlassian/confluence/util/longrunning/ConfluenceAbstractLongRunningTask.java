// Stand-in for the host type com.atlassian.confluence.util.longrunning.ConfluenceAbstractLongRunningTask: a
// long running task whose work (runInternal) updates the progress meter.
package com.atlassian.confluence.util.longrunning;

import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.core.util.ProgressMeter;

public abstract class ConfluenceAbstractLongRunningTask extends com.atlassian.core.task.longrunning.AbstractLongRunningTask implements LongRunningTask {

    protected final ProgressMeter progress = new ProgressMeter();
    private volatile boolean complete;

    protected abstract void runInternal();

    @Override
    public final void run() {
        try {
            runInternal();
        } finally {
            complete = true;
        }
    }

    @Override
    public int getPercentageComplete() {
        return progress.getPercentageComplete();
    }

    @Override
    public String getCurrentStatus() {
        return progress.getStatus();
    }

    @Override
    public boolean isComplete() {
        return complete;
    }

    @Override
    public boolean isSuccessful() {
        return progress.isCompletedSuccessfully();
    }
}

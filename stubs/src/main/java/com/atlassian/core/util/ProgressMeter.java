// Stand-in for the host type com.atlassian.core.util.ProgressMeter: how far a long running task is (percentage
// or count of total), its status text and whether it completed successfully.
package com.atlassian.core.util;

public class ProgressMeter {

    private volatile int percentage;
    private volatile int currentCount;
    private volatile int total;
    private volatile String status;
    private volatile boolean completedSuccessfully;

    public int getPercentageComplete() {
        if (total > 0 && percentage == 0) {
            return Math.min(100, currentCount * 100 / total);
        }
        return percentage;
    }

    public void setPercentage(int percentage) {
        this.percentage = percentage;
    }

    /** The percentage that count is of total (0 when total is 0). */
    public void setPercentage(int count, int total) {
        this.percentage = total == 0 ? 0 : Math.min(100, count * 100 / total);
    }

    public int getCurrentCount() {
        return currentCount;
    }

    public void setCurrentCount(int currentCount) {
        this.currentCount = currentCount;
    }

    public int getTotal() {
        return total;
    }

    public void setTotalObjects(int total) {
        this.total = total;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isCompletedSuccessfully() {
        return completedSuccessfully;
    }

    public void setCompletedSuccessfully(boolean completedSuccessfully) {
        this.completedSuccessfully = completedSuccessfully;
    }
}

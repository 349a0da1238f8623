// Stand-in for the host type com.atlassian.confluence.status.service.systeminfo.UsageInfo: site totals.
package com.atlassian.confluence.status.service.systeminfo;

public class UsageInfo {
    private final int totalSpaces;
    private final int currentContent;
    private final int allContent;

    public UsageInfo(int totalSpaces, int currentContent, int allContent) {
        this.totalSpaces = totalSpaces;
        this.currentContent = currentContent;
        this.allContent = allContent;
    }

    public int getTotalSpaces() { return totalSpaces; }

    public int getCurrentContent() { return currentContent; }

    public int getAllContent() { return allContent; }
}

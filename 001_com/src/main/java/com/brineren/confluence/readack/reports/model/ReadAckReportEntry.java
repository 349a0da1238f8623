/*
 * Holds one row of the pending read acknowledgement report: the page, its space name, its due date
 * and its status text.
 */
package com.brineren.confluence.readack.reports.model;

import com.atlassian.confluence.pages.AbstractPage;

import java.util.Date;

public class ReadAckReportEntry {

    private AbstractPage page;
    private String spaceName;
    /**
     * Null when the page status has no due date.
     */
    private Date dueDate;
    /**
     * Holds the text form of the page's read acknowledgement status, produced with toString rather
     * than kept as the status object.
     */
    private String status;

    public ReadAckReportEntry(AbstractPage page, String spaceName, Date dueDate, String status) {
        this.page = page;
        this.spaceName = spaceName;
        this.dueDate = dueDate;
        this.status = status;
    }

    public AbstractPage getPage() {
        return page;
    }

    public void setPage(AbstractPage page) {
        this.page = page;
    }

    public String getSpaceName() {
        return spaceName;
    }

    public void setSpaceName(String spaceName) {
        this.spaceName = spaceName;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}

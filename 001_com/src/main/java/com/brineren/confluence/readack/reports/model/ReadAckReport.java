/*
 * Holds one rendered page of the report, with its entries, the pagination state that sized them,
 * and the base URL for links.
 */
package com.brineren.confluence.readack.reports.model;

import com.brineren.confluence.util.pagination.PaginationSupport;

import java.util.List;

public class ReadAckReport {

    /**
     * Stays null until setEntries is called; the manager sets it right after construction.
     */
    private List<ReadAckReportEntry> entries;
    private PaginationSupport<?> paginationSupport;

    /**
     * Holds the request path followed by a question mark, as set by the report manager.
     */
    private String url;

    public ReadAckReport(PaginationSupport<?> paginationSupport) {
        this.paginationSupport = paginationSupport;
    }

    public List<ReadAckReportEntry> getEntries() {
        return entries;
    }

    public PaginationSupport<?> getPaginationSupport() {
        return paginationSupport;
    }

    public String getUrl() {
        return url;
    }

    public void setEntries(List<ReadAckReportEntry> entries) {
        this.entries = entries;
    }

    public void setPaginationSupport(PaginationSupport<?> paginationSupport) {
        this.paginationSupport = paginationSupport;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}

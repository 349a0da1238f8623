/*
 * Declares the single operation that builds a paged report of a user's pending read
 * acknowledgements from the request.
 */
package com.brineren.confluence.readack.reports;

import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.confluence.readack.reports.model.ReadAckReport;

import javax.servlet.http.HttpServletRequest;

public interface ReadAckReportManager {

    ReadAckReport createUserPendingReadAcksReport(ConfluenceUser user, HttpServletRequest request);
}

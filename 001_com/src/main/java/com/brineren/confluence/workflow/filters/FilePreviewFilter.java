/*
 * Intercepts file-preview REST requests whose referer is a published page view and answers them
 * with an empty JSON result list instead of passing them on. Requests for attachment content by
 * numeric id are never blocked. Requests for an attachment's versions are blocked only when the
 * attachment's page has workflows or approvals and its first workflow with states has a final
 * state. Everything else goes down the chain unchanged.
 */
package com.brineren.confluence.workflow.filters;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class FilePreviewFilter implements Filter {

    private final AttachmentManager attachmentManager;
    private final PageManager pageManager;
    private final WorkflowAccessor workflowAccessor;

    private static final Logger log = Logger.getLogger(FilePreviewFilter.class);

    // matches the two published views that can show attachment previews
    public final static Pattern PUBLISHED_VIEW_URL_PATTERN =
            Pattern.compile(".*display/public.*|.*releaseview\\.action.*");

    /**
     * Matches content requests ending in a numeric file id, which bypass this filter even from a
     * published view; because matches() needs the whole URI, any segment after the id stops the
     * match.
     */
    public final static Pattern HIDDEN_ATTACHMENT_REQUEST_URL_PATTERN =
            Pattern.compile(".*/rest/files/1.0/files/content/\\d+$");

    /**
     * Matches any request with a versions segment after the files path; only these are checked
     * against the page's workflow instead of being blocked outright.
     */
    public final static Pattern ATTACHMENT_REQUEST_URL_PATTERN_VERSIONS =
            Pattern.compile(".*/rest/files/1.0/files/.*/versions.*");


    public FilePreviewFilter(AttachmentManager attachmentManager, PageManager pageManager, WorkflowAccessor workflowAccessor) {
        this.attachmentManager = attachmentManager;
        this.pageManager = pageManager;
        this.workflowAccessor = workflowAccessor;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse resp = (HttpServletResponse) response;

        // Defaults to passing the request on; only a published-view referer can turn it off.
        boolean doFilter = true;

        if (isPublishedView(req)) {
            if (ATTACHMENT_REQUEST_URL_PATTERN_VERSIONS.matcher(req.getRequestURI()).matches()) {
                // Traced: URI /rest/files/1.0/files/42/versions yields id 42, and if that
                // attachment's page has a final state, its versions list is hidden; otherwise the
                // request proceeds. An unusable id gives a null attachment, which counts as not
                // final, so the request proceeds.
                doFilter = !isAttachmentDefinedInPageWithFinalState(getAttachmentFromAttachmentVersionsRequest(req));
            } else {
                doFilter = false;
            }
        }

        if (doFilter) {
            chain.doFilter(request, response);
        } else {
            emptyResults(req, resp);
        }
    }

    private boolean isPublishedView(HttpServletRequest request) {
        String referer = request.getHeader("referer");
        String requestUri = request.getRequestURI();
        return referer != null && PUBLISHED_VIEW_URL_PATTERN.matcher(referer).matches() &&
                !HIDDEN_ATTACHMENT_REQUEST_URL_PATTERN.matcher(requestUri).matches();
    }

    private Attachment getAttachmentFromAttachmentVersionsRequest(HttpServletRequest request) {

        Attachment attachment = null;
        String requestURI = request.getRequestURI();
        // The reluctant group takes the text between the first 1.0/files/ and the next /versions,
        // e.g. .../1.0/files/42/versions/3 gives 42.
        Matcher matcher = Pattern.compile(Pattern.quote("1.0/files/") + "(.*?)" + Pattern.quote("/versions")).matcher(requestURI);

        if (matcher.find()) {
            String stringAttachmentId = matcher.group(1);
            try {
                long attachmentId = Long.parseLong(stringAttachmentId);
                // An id of 0 skips the lookup and yields null, the same result as a non-numeric
                // id.
                attachment = attachmentId != 0 ? attachmentManager.getAttachment(attachmentId) : null;
            } catch (NumberFormatException e) {
                attachment = null;
            }
        }
        return attachment;
    }

    private boolean isAttachmentDefinedInPageWithFinalState(Attachment attachment) {

        boolean isAttachmentDefinedInPageWithFinalState = false;

        if (attachment != null) {
            // The attachment's container id is used to reload the container as a page so the
            // workflow accessor can inspect it.
            AbstractPage page = pageManager.getAbstractPage(attachment.getContainer().getId());
            if (workflowAccessor.hasWorkflowsOrApprovals(page)) {
                try {
                    PageWorkflows pageWorkflows = workflowAccessor.getWorkflows(page, null);
                    // Only the first workflow that has states decides the result.
                    isAttachmentDefinedInPageWithFinalState = pageWorkflows.getFirstWorkflowWithStates().hasFinalState();
                } catch (WorkflowException e) {
                    log.error(e);
                }
            }
        }

        return isAttachmentDefinedInPageWithFinalState;
    }

    private void emptyResults(HttpServletRequest request, HttpServletResponse response) {
        if (log.isDebugEnabled())
            log.debug("Blocking file preview request on published page: " + request.getRequestURL() +
                    "     query params: " + request.getQueryString());

        // Status 200 with an empty results array makes the blocked request look like a successful
        // lookup that found nothing.
        response.setStatus(HttpServletResponse.SC_OK);
        String emptyResults = "{\"results\":[]}";

        PrintWriter writer = null;
        try {
            writer = response.getWriter();
        } catch (IOException e) {
            e.printStackTrace();
        }
        writer.write(emptyResults);
        writer.flush();
        writer.close();
    }

    @Override
    public void destroy() {
    }
}

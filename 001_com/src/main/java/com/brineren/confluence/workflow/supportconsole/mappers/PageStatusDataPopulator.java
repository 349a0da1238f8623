/*
 * Fetches a page's workflow status for a support console report by calling a REST endpoint on this
 * same instance. The URL is built from the global base URL, the page id and a fixed expand list.
 * It is sent as a SAL trusted GET request, authenticated with a token for the base URL's host. The
 * raw response body becomes the published page status unchanged. Any exception while building,
 * authenticating or executing the request is logged as a warning and yields an empty string
 * instead.
 */
package com.brineren.confluence.workflow.supportconsole.mappers;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.setup.settings.GlobalSettingsManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.TrustedRequest;
import com.atlassian.sal.api.net.TrustedRequestFactory;
import com.brineren.confluence.workflow.supportconsole.mappers.contract.SupportConsoleReportDataPopulator;
import com.brineren.confluence.workflow.supportconsole.model.PageStatusData;

import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("pageStatusDataPopulator")
public class PageStatusDataPopulator implements SupportConsoleReportDataPopulator<PageStatusData, AbstractPage> {
    private static final Logger log = LoggerFactory.getLogger(PageStatusDataPopulator.class);
    private final TrustedRequestFactory<?> requestFactory;
    private final GlobalSettingsManager globalSettingsManager;

    public PageStatusDataPopulator(
            @ComponentImport @Qualifier("trustedRequestFactory") TrustedRequestFactory requestFactory,
            @ComponentImport @Qualifier("globalSettingsManager") GlobalSettingsManager globalSettingsManager) {
        this.requestFactory = requestFactory;
        this.globalSettingsManager = globalSettingsManager;
    }

    @Override
    public PageStatusData populateForTarget(AbstractPage target) {
        return PageStatusData.builder().publishedPageStatus(getContentWorkflowStatus(target.getIdAsString())).build();
    }

    private String getContentWorkflowStatus(String pageId) {
        // The base URL is read from global settings on every call, so the request goes to the
        // address the instance currently advertises.
        String baseUrl = globalSettingsManager.getGlobalSettings().getBaseUrl();

        String expand = "state,states,approvals,actions,tasks";
        // Example: with page id 123 the path ends in
        // "/rest/cw/1/content/123/status?expand=state,states,approvals,actions,tasks".
        final String urlPath = baseUrl + "/rest/cw/1/content/" + pageId + "/status?expand=" + expand;

        // This empty string is what the caller gets whenever the request fails.
        String response = "";
        try {
            TrustedRequest request = this.requestFactory.createTrustedRequest(Request.MethodType.GET, urlPath);
            // getDomainName can throw URISyntaxException; the catch below handles it like any
            // other failure.
            request.addTrustedTokenAuthentication(getDomainName(baseUrl));
            response = request.execute();

        } catch (Exception e) {
            log.warn("Error doing Get request from {}", urlPath, e);
        }
        return response;
    }

    private String getDomainName(String baseUrl) throws URISyntaxException {
        URI uri = new URI(baseUrl);
        String domain = uri.getHost();
        return domain.startsWith("www.") ? domain.substring(4) : domain;
    }
}

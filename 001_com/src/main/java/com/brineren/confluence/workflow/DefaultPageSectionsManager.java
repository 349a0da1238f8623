/*
 * Produces the HTML fragments shown around a page under workflow: a header, a footer and a licence
 * message, each wrapped in its own identified div. The header and footer come from a configured
 * page template when one is set and found. Otherwise they come from the workflow's own body text,
 * with value references filled in and the wiki markup converted to XHTML. Every fragment is caught
 * separately, so a failure in one only leaves that fragment empty.
 */
package com.brineren.confluence.workflow;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.upm.api.license.entity.LicenseType;
import com.brineren.confluence.license.AdhocWorkflowsLicenseManager;
import com.brineren.confluence.utils.PageReference;
import com.brineren.confluence.workflow.helpers.TemplateRenderer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DefaultPageSectionsManager implements PageSectionsManager {
    private static final Logger log = LoggerFactory.getLogger(DefaultPageSectionsManager.class);

    private final WikiStyleRenderer wikiStyleRenderer;
    private final TemplateRenderer templateRenderer;
    private final PermissionManager permissionManager;
    private final AdhocWorkflowsLicenseManager adhocWorkflowsLicenseManager;
    private final AccessModeService accessModeService;

    public DefaultPageSectionsManager(@ComponentImport WikiStyleRenderer wikiStyleRenderer,
                                      TemplateRenderer templateRenderer,
                                      @ComponentImport PermissionManager permissionManager,
                                      AdhocWorkflowsLicenseManager adhocWorkflowsLicenseManager,
                                      @ComponentImport AccessModeService accessModeService) {
        this.wikiStyleRenderer = wikiStyleRenderer;
        this.templateRenderer = templateRenderer;
        this.permissionManager = permissionManager;
        this.adhocWorkflowsLicenseManager = adhocWorkflowsLicenseManager;
        this.accessModeService = accessModeService;
    }

    @Override
    public PageSections renderPageSections(PageWorkflows pageWorkflows, ConversionContext conversionContext, boolean publishedView){
        AbstractPage page = pageWorkflows.getPage();
        // Whether the current user may edit the page decides which header and footer body the
        // workflow supplies.
        boolean readOnly = !canEdit(page);
        // A conversion context supplies the page context when one is given. Otherwise one is built
        // from the page itself.
        PageContext pageContext = conversionContext != null ? conversionContext.getPageContext() : page.toPageContext();
        if(publishedView) {
            // The published view marks the shared page context, so this flag applies to header and
            // footer rendering alike.
            pageContext.addParam("releaseview", true);
        }
        String header = getHeader(pageWorkflows, pageContext, readOnly);
        String footer = getFooter(pageWorkflows, pageContext, readOnly);
        String trialMessage = getTrialMessage();

        // A blank fragment becomes an empty string rather than an empty wrapper div.
        return new PageSections(
                StringUtils.isNotBlank(header) ? "<div id='workflow-page-header'>" + header + "</div>\n" : "",
                StringUtils.isNotBlank(footer) ? "<div id='workflow-page-footer'>" + footer + "</div>\n" : "",
                StringUtils.isNotBlank(trialMessage) ? "<div id='workflow-license-message'>" + trialMessage + "</div>\n" : "");
    }

    private String removeNamespacedElements(String xml) {
        // This removes only this exact self-closing declarations element from the rendered markup.
        // replaceAll treats the text as a regex, but it holds no special characters.
        return xml.replaceAll("<at:declarations />", "");
    }

    private boolean canEdit(final AbstractPage page) {
        // The exemption lets the permission check run even while access mode restricts the site to
        // read-only.
        return accessModeService.withReadOnlyAccessExemption(
                () -> permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT, page));
    }

    private String getHeader(PageWorkflows pageWorkflows, PageContext pageContext, boolean readOnly){
        AbstractPage page = pageWorkflows.getPage();
        String header = null;
        try {
            // If there's a headerTemplate, it takes precedence
            if (pageWorkflows.getPageHeaderTemplate() != null) {
                // The template reference is parsed and resolved relative to the page's space.
                PageTemplate headerTemplate = templateRenderer.getTemplate(PageReference.parse(pageWorkflows.getPageHeaderTemplate()), page.getSpaceKey());
                if (headerTemplate != null) {
                    header = templateRenderer.renderTemplate(headerTemplate, pageContext);
                }
            }
            // If a headerTemplate is not found or set, read contents from workflow
            if (header == null) {
                header = pageWorkflows.getPageHeaderBody(readOnly);
                if (header != null) {
                    // Value references are replaced before wiki conversion, so values inserted
                    // into the text are converted as wiki markup too.
                    header = pageWorkflows.getValueStore().replaceReferences(header);
                    header = wikiStyleRenderer.convertWikiToXHtml(pageContext, header);
                }
            }
            // Strip the namespaced elements from the markup.
            if (header != null) {
                header = removeNamespacedElements(header);
            }
        } catch (Exception e) {
            // Any failure is logged and yields null, and renderPageSections then leaves the header
            // section out.
            log.error("Error rendering page header", e);
            header = null;
        }

        return  header;
    }

    private String getFooter(PageWorkflows pageWorkflows, PageContext pageContext, boolean readOnly){
        AbstractPage page = pageWorkflows.getPage();
        String footer = null;
        try {
            // If there's a footerTemplate, it takes precedence
            if (pageWorkflows.getPageFooterTemplate() != null) {
                // Mirrors getHeader: a template resolved in the page's space wins over the
                // workflow's footer body.
                PageTemplate footerTemplate = templateRenderer.getTemplate(PageReference.parse(pageWorkflows.getPageFooterTemplate()), page.getSpaceKey());
                if (footerTemplate != null) {
                    footer = templateRenderer.renderTemplate(footerTemplate, pageContext);
                }
            }
            // If a footerTemplate is not found or set, read contents from workflow
            if (footer == null) {
                // The footer body also depends on readOnly, so users who cannot edit may see
                // different content.
                footer = pageWorkflows.getPageFooterBody(readOnly);
                if (footer != null) {
                    footer = pageWorkflows.getValueStore().replaceReferences(footer);
                    footer = wikiStyleRenderer.convertWikiToXHtml(pageContext, footer);
                }
            }
            // Strip the namespaced elements from the markup.
            if (footer != null) {
                footer = removeNamespacedElements(footer);
            }
        } catch (Exception e) {
            // A failed footer does not affect the header or the licence message.
            log.error("Error rendering page footer", e);
            footer = null;
        }

        return  footer;
    }


    private String getTrialMessage() {
        try {
            LicenseType type = adhocWorkflowsLicenseManager.getLicenseType();
            // Academic and commercial licences show no message. Every other licence type shows the
            // licence status message, if that message has any text.
            if(type == LicenseType.ACADEMIC || type == LicenseType.COMMERCIAL)
                return "";

            String trialMessage = adhocWorkflowsLicenseManager.getLicenseStatus().getMessageHtml();
            if (StringUtils.isNotBlank(trialMessage)) {
                // A blank status message is returned unwrapped, which renderPageSections then
                // drops.
                trialMessage = "<div style=\"background-color:#fefed6;font-size:0.9em;display: inline-block; padding: 2px 5px 2px 5px; color: black;\">" + trialMessage + "</div>";
            }
            return trialMessage;

        } catch (Exception e){
            // Licence lookup errors are logged and hide the message rather than break page
            // rendering.
            log.error("", e);
            return "";
        }
    }
}

/*
 * Renders another page's excerpt into the current page. It reads the location, resolves it through
 * the page provider with the conversion context's space, and lets resolveCEO pick the content. It
 * then checks that the current user may view that content and renders its excerpt. A missing or
 * unviewable page yields the localized "page does not exist" text instead of an error. Every
 * dependency arrives through a setter and must be set before execute runs.
 */
package com.brineren.confluence.workflow.macros.include.imported;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.Renderer;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.ExcerptHelper;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows the excerpt of another page (parameter 0 or "page": "Title" or "SPACE:Title"), in a panel
 * headed by the page title unless nopanel=true.
 */
public class ExcerptIncludeMacro implements Macro {

    protected ExcerptHelper excerptHelper;
    protected PermissionManager permissionManager;
    protected Renderer viewRenderer;
    protected PageProviderAdvancedMacros pageProvider;
    protected I18NBeanFactory i18NBeanFactory;

    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException {
        String location = getLocation(parameters);
        // A blank location skips the lookup and ends in the not-found message.
        ContentEntityObject content = StringUtils.isBlank(location) ? null : pageProvider.resolve(location, context);
        if (content != null) {
            try {
                content = resolveCEO(content);
            } catch (MacroException e) {
                // Nothing that the user may see: the macro shows nothing.
                if (StringUtils.isBlank(e.getMessage())) return "";
                // Any other message becomes a rendering error that carries the original exception.
                throw new MacroExecutionException(e.getMessage(), e);
            }
        }
        // Lacking view permission is treated like a missing page, so the output is the same as for
        // a page that does not exist.
        if (content != null && !permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, content)) {
            content = null;
        }
        String excerpt = getBodyContent(content, location, context.getPageContext());
        // The not-found message never gets a panel, whatever nopanel says.
        if ("true".equalsIgnoreCase(parameters.get("nopanel")) || content == null) {
            return excerpt;
        }
        // The title is HTML-encoded, while the excerpt is already-rendered markup and goes in as
        // it is.
        return "<div class=\"panel\"><div class=\"panelHeader\"><b>" + HtmlUtil.htmlEncode(content.getTitle())
                + "</b></div><div class=\"panelContent\">" + excerpt + "</div></div>";
    }

    /**
     * The content whose excerpt is shown; subclasses may show another version of it.
     */
    public ContentEntityObject resolveCEO(ContentEntityObject contentEntityObject) throws MacroException {
        return contentEntityObject;
    }

    protected String getBodyContent(ContentEntityObject contentEntityObject, String linkTitle, PageContext context) {
        if (contentEntityObject == null) {
            // The location is HTML-encoded before it goes into the message.
            return getI18nBean().getText("excerptinclude.error.page-does-not-exists", new String[]{HtmlUtil.htmlEncode(linkTitle)});
        }
        // The excerpt is rendered in a page context for the included content, nested in the
        // current page's context.
        return viewRenderer.render(excerptHelper.getExcerpt(contentEntityObject), new com.atlassian.confluence.content.render.xhtml.DefaultConversionContext(new PageContext(contentEntityObject, context)));
    }

    protected I18NBean getI18nBean() {
        return i18NBeanFactory.getI18NBean();
    }

    protected String getLocation(Map parameters) {
        // Uses the same parameter order as the page include macro: 0, then page, then the unnamed
        // parameter.
        return PageIncludeMacro.location(parameters);
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }

    public void setExcerptHelper(ExcerptHelper excerptHelper) {
        this.excerptHelper = excerptHelper;
    }

    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    public void setViewRenderer(Renderer viewRenderer) {
        this.viewRenderer = viewRenderer;
    }

    public void setPageProvider(PageProviderAdvancedMacros pageProvider) {
        this.pageProvider = pageProvider;
    }

    public void setI18NBeanFactory(I18NBeanFactory i18NBeanFactory) {
        this.i18NBeanFactory = i18NBeanFactory;
    }
}

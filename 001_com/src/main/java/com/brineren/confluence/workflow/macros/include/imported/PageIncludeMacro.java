/*
 * Renders the whole body of another page in place of the macro. execute takes the location from
 * the parameters, resolves it through resolvePage, checks the current user's view permission, and
 * renders the page through the view renderer. getLocation and resolvePage are the protected steps
 * a subclass can change. The static location method also supplies the location rule for the
 * excerpt include macro.
 */
package com.brineren.confluence.workflow.macros.include.imported;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.Renderer;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.renderer.v2.RenderUtils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows the body of another page (parameter 0 or "page": "Title" or "SPACE:Title").
 */
public class PageIncludeMacro implements Macro {

    protected PageProviderAdvancedMacros pageProvider;
    protected I18NBeanFactory i18NBeanFactory;
    protected HtmlParagraphStripper htmlParagraphStripper = new HtmlParagraphStripper();
    protected Renderer viewRenderer;
    protected PermissionManager permissionManager;

    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException {
        String location = getLocation(parameters);
        // A blank location skips the lookup and goes straight to the error.
        ContentEntityObject page = StringUtils.isBlank(location) ? null : resolvePage(parameters, location, context);
        // A missing page and a page the user may not view give the same block error. It names the
        // location HTML-encoded, or an empty name when the location is null.
        if (page == null || !permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page)) {
            return RenderUtils.blockError(i18NBeanFactory.getI18NBean().getText("confluence.macros.advanced.include.unable-to-render"),
                    i18NBeanFactory.getI18NBean().getText("confluence.macros.advanced.include.error.content.not.found",
                            new String[]{HtmlUtil.htmlEncode(StringUtils.defaultString(location))}));
        }
        return fetchPageContent(page, context);
    }

    protected ContentEntityObject resolvePage(Map parameters, String location, ConversionContext context) {
        // Asks the page provider with the conversion context, whose space key is used for titles
        // given without a space.
        return pageProvider.resolve(location, context);
    }

    protected String getLocation(Map parameters) {
        return location(parameters);
    }

    /**
     * The page that an include macro names: parameter 0, "page" or the unnamed one.
     */
    static String location(Map parameters) {
        // Takes the first non-blank of these, trimmed, or null if all are blank. For example,
        // {"0": " ", "page": " Home "} gives "Home".
        String location = (String) parameters.get("0");
        if (StringUtils.isBlank(location)) location = (String) parameters.get("page");
        if (StringUtils.isBlank(location)) location = (String) parameters.get("");
        return StringUtils.trimToNull(location);
    }

    protected String fetchPageContent(ContentEntityObject page, ConversionContext conversionContext) {
        // The included page is rendered in its own page context, nested in the current one.
        return viewRenderer.render(page, new DefaultConversionContext(new PageContext(page, conversionContext.getPageContext())));
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }

    public void setPageProvider(PageProviderAdvancedMacros pageProvider) {
        this.pageProvider = pageProvider;
    }

    public void setI18NBeanFactory(I18NBeanFactory i18NBeanFactory) {
        this.i18NBeanFactory = i18NBeanFactory;
    }

    public void setViewRenderer(Renderer viewRenderer) {
        this.viewRenderer = viewRenderer;
    }

    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }
}

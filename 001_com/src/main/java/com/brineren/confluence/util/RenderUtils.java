package com.brineren.confluence.util;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.Renderer;
import com.atlassian.confluence.core.BodyType;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.sal.api.component.ComponentLocator;

public class RenderUtils {

    /**
     * Renders the body of the content (storage or wiki format) to html.
     */
    public static String renderContent(ContentEntityObject ceo, RenderContext renderContext) throws Exception {
        DefaultConversionContext context = new DefaultConversionContext(renderContext);
        // Only the releaseview parameter is carried over from the render context.
        context.setProperty("releaseview", renderContext.getParam("releaseview"));
        BodyType bodyType = ceo.getBodyContent().getBodyType();
        if (BodyType.XHTML.equals(bodyType)) {
            // Storage-format bodies go through the view renderer, which takes the content object
            // itself.
            Renderer renderer = ((Renderer) ComponentLocator.getComponent(Renderer.class, "viewRenderer"));
            return renderer.render(ceo, context);
        } else if (BodyType.WIKI.equals(bodyType)) {
            WikiStyleRenderer wikiStyleRenderer = ComponentLocator.getComponent(WikiStyleRenderer.class);
            return wikiStyleRenderer.convertWikiToXHtml(renderContext, getContent(ceo));
        } else {
            // Any body type other than XHTML or WIKI is rejected.
            throw new Exception("Unkown body content type: " + bodyType);
        }
    }

    // Same as above, but for the page template instead
    public static String renderContent(PageTemplate pageTemplate, RenderContext renderContext){
        BodyType bodyType;
        try{
            // Falls back to wiki when the method is not available
            bodyType = pageTemplate.getBodyType();
        }catch (NoSuchMethodError e){
            bodyType = BodyType.WIKI;
        }
        if (BodyType.XHTML.equals(bodyType)) {
            // Copy the string params of the incoming render context into the conversion context
            DefaultConversionContext context = new DefaultConversionContext(renderContext);
            // Unlike the other overload, every String-keyed param is copied. Non-String keys are
            // skipped because properties are keyed by String.
            for(Object propertyKey : renderContext.getParams().keySet()){
                if(propertyKey instanceof String) {
                    context.setProperty((String) propertyKey, renderContext.getParam(propertyKey));
                }
            }
            Renderer renderer = ((Renderer) ComponentLocator.getComponent(Renderer.class, "viewRenderer"));
            return renderer.render(pageTemplate.getContent(), context);
        } else {
            // Any type that is not XHTML, including an unknown one, is rendered as wiki here
            // instead of raising an error.
            WikiStyleRenderer wikiStyleRenderer = ComponentLocator.getComponent(WikiStyleRenderer.class);
            return wikiStyleRenderer.convertWikiToXHtml(renderContext, pageTemplate.getContent());
        }
    }

    /**
     * Sanitize the content, it should not contain closing html tags at block level.
     *
     * @param renderBody
     * @return
     */
    public static String sanitizeBlock(String renderBody) {
        return renderBody.replaceAll("(?!>)(?:<|`>|/>)", "");
    }

    /**
     * Obtain content from ceo
     *
     * @param ceo
     */
    public static String getContent(ContentEntityObject ceo) {
        // Returns the raw stored body, without rendering.
        return ceo.getBodyContent().getBody();
    }

}

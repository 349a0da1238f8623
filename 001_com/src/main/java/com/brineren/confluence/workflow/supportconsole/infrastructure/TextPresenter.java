/*
 * Renders any object into text with a Velocity template through the Confluence plugin services,
 * for the support commands to write to disk.
 */
package com.brineren.confluence.workflow.supportconsole.infrastructure;

import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.brineren.confluence.workflow.supportconsole.infrastructure.contract.SupportPresenter;

import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;
import org.springframework.stereotype.Component;

@Component
public class TextPresenter implements SupportPresenter {

    private static final String TEMPLATE_DATA_NAME = "data";

    private final VelocityHelperService velocityHelperService;

    public TextPresenter(VelocityHelperService velocityHelperService) {
        this.velocityHelperService = velocityHelperService;
    }

    @Override
    public <T> String toText(String templatePath, T data) {

        // Starts from Confluence's default Velocity context and adds the object under the key
        // "data", so templates read it as $data.
        Map context = MacroUtils.defaultVelocityContext();
        context.put(TEMPLATE_DATA_NAME, data);

        // HTML entities in the rendered output are decoded, e.g. "&amp;" becomes "&", so the
        // written files hold plain characters.
        return StringEscapeUtils.unescapeHtml4(velocityHelperService.getRenderedTemplate(templatePath, context));
    }
}

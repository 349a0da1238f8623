// Stand-in for the host type com.atlassian.confluence.util.velocity.VelocityUtils: renders class-path Velocity
// templates through the host's Velocity 1.7 engine.
package com.atlassian.confluence.util.velocity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import standin.Velocity;

import java.util.Map;

public class VelocityUtils {
    private static final Logger log = LoggerFactory.getLogger(VelocityUtils.class);

    /** The rendered template; on a failure the error is logged and the answer is empty. */
    public static String getRenderedTemplate(String templatePath, Map<?, ?> context) {
        try {
            return getRenderedTemplateWithoutSwallowingErrors(templatePath, context);
        } catch (Exception e) {
            log.error("Error rendering template {}", templatePath, e);
            return "";
        }
    }

    @SuppressWarnings("unchecked")
    public static String getRenderedTemplateWithoutSwallowingErrors(String templatePath, Map<?, ?> context) throws Exception {
        return Velocity.render(templatePath, (Map<String, ?>) context);
    }

}

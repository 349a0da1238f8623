// Stand-in for the host type com.atlassian.confluence.plugin.services.VelocityHelperService: renders a Velocity
// template of the class path with a context.
package com.atlassian.confluence.plugin.services;

import com.atlassian.confluence.util.velocity.VelocityUtils;
import standin.HostService;

import java.util.Map;

@HostService({"velocityHelperService"})
public class VelocityHelperService {
    public String getRenderedTemplate(String templatePath, Map<String, Object> context) {
        return VelocityUtils.getRenderedTemplate(templatePath, context);
    }

    /** As getRenderedTemplate; a failing template throws instead of rendering as an error text. */
    public String getRenderedTemplateWithoutSwallowingErrors(String templatePath, Map<String, Object> context) throws Exception {
        return VelocityUtils.getRenderedTemplateWithoutSwallowingErrors(templatePath, context);
    }

}

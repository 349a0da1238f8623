/*
 * Serves the canvas picker page to signed-in users by rendering the picker Velocity template with
 * an empty context. The base class's render fills that context and writes the HTML to the
 * response.
 */
package com.brineren.confluence.adhoclists.servlet;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AdhocCanvasPickerServlet extends AbstractAdhocCanvasHttpServlet {

    public AdhocCanvasPickerServlet(TemplateRenderer templateRenderer, LoginUriProvider loginUriProvider) {
        super(templateRenderer, loginUriProvider);
    }

    @Override
    public void doAction(HttpServletRequest req, HttpServletResponse resp, AbstractPage page, ConfluenceUser user)
            throws IOException {
        // render later sets "text/html; charset=UTF-8" again before the writer is obtained, so the
        // UTF-8 charset is what actually reaches the client.
        resp.setContentType("text/html");
        // A fresh HashMap is used because render adds request, response and filter entries to the
        // map it receives.
        Map<String, Object> context = new HashMap<>();
        render(req, resp, "/templates/com/brineren/adhoccanvas/remote/templates/vm/picker.vm", context);
    }
}

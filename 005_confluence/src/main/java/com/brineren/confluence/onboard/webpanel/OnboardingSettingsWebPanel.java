/*
 * Web panel that renders a hidden fieldset of input elements carrying onboarding flags, which
 * client-side code can read by element id. getHtml takes the current page from the action in the
 * render context and asks OnboardingManager whether page onboarding should be shown to the current
 * user. writeHtml writes nothing.
 */
package com.brineren.confluence.onboard.webpanel;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.web.model.WebPanel;
import com.brineren.confluence.onboard.OnboardingManager;
import com.brineren.confluence.util.keys.OnBoardKeys;

import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public class OnboardingSettingsWebPanel implements WebPanel
{

    private final OnboardingManager onboardingManager;

    public OnboardingSettingsWebPanel(OnboardingManager onboardingManager)
    {
        this.onboardingManager = onboardingManager;
    }

    @Override
    public String getHtml(Map<String, Object> context)
    {
        // Null for an anonymous request; it is passed to showPage unchanged.
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        StringBuilder html = new StringBuilder();
        Map<String, String> fields = new HashMap<>();

        // Without an action in the context there is no page to resolve, so an empty string is
        // returned.
        ConfluenceActionSupport action = (ConfluenceActionSupport) context.get("action");
        if (action == null)
            return html.toString();

        final WebInterfaceContext webInterfaceContext = action.getWebInterfaceContext();
        AbstractPage page = webInterfaceContext.getPage();

        // The key's text becomes the input id, and the boolean becomes the text "true" or "false".
        fields.put(OnBoardKeys.SHOW_PAGE_ONBOARDING.toString(), Boolean.toString(this.onboardingManager.showPage(user, page)));

        html.append("<fieldset class=\"parameters hidden\">\n");
        for (Map.Entry<String, String> keyValuePair : fields.entrySet())
        {
            // One hidden input per map entry, in HashMap iteration order.
            html.append("<input type=\"hidden\" id=\"").append(keyValuePair.getKey()).append("\" value=\"").append(keyValuePair.getValue()).append("\"/>\n");
        }
        html.append("</fieldset>");

        return html.toString();
    }

    @Override
    public void writeHtml(Writer writer, Map<String, Object> context) {

    }
}

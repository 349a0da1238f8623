/*
 * Puts a hidden fieldset into the web panel context under onBoardingHtml. For the action's current
 * page, it asks OnboardingManager.showPage for the logged-in user and writes the answer as a
 * hidden input with id showPageOnboarding and value true or false. Without an action, the key is
 * set to an empty string and nothing else is computed.
 */
package com.brineren.confluence.webpanel;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.ContextProvider;
import com.brineren.confluence.onboard.OnboardingManager;
import com.brineren.confluence.util.keys.OnBoardKeys;

import java.util.HashMap;
import java.util.Map;

public class OnBoardingWebPanelContextProvider implements ContextProvider {

    private final OnboardingManager onboardingManager;

    public OnBoardingWebPanelContextProvider(OnboardingManager onboardingManager) {
        this.onboardingManager = onboardingManager;
    }

    @Override
    public void init(Map<String, String> stringStringMap) throws PluginParseException {
    }

    @Override
    public Map<String, Object> getContextMap(Map<String, Object> map) {

        // The user comes from the thread-local authenticated user and is passed to showPage
        // without a null check.
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        StringBuilder html = new StringBuilder();

        // Each entry becomes one hidden input. Only one key is added, so HashMap iteration order
        // does not affect the output.
        Map<String, String> fields = new HashMap<>();

        ConfluenceActionSupport action = (ConfluenceActionSupport) map.get("action");

        if (action == null) {
            map.put("onBoardingHtml", "");
            return map;
        }

        WebInterfaceContext webInterfaceContext = action.getWebInterfaceContext();

        AbstractPage page = webInterfaceContext.getPage();

        fields.put(OnBoardKeys.SHOW_PAGE_ONBOARDING.toString(), Boolean.toString(onboardingManager.showPage(user, page)));

        html.append("<fieldset class=\"parameters hidden\">\n");
        for (Map.Entry<String, String> keyValuePair : fields.entrySet()) {
            // Keys and values are written as-is; here they are only the enum key and true or
            // false.
            html.append("<input type=\"hidden\" id=\"")
                    .append(keyValuePair.getKey())
                    .append("\" value=\"")
                    .append(keyValuePair.getValue())
                    .append("\"/>\n");
        }
        html.append("</fieldset>");

        // The incoming map is modified and returned rather than copied.
        map.put("onBoardingHtml", html.toString());
        return map;
    }
}

/*
 * Renders two onboarding flags for the current user as hidden inputs that the page can read.
 * getHtml takes the action from the render context and the page from the action's web interface
 * context. It asks OnboardingManager whether to show dashboard and page onboarding, and writes
 * each answer as a hidden input inside a hidden fieldset. With no action in the context, it
 * returns an empty string.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnboardingSettingsWebPanel implements WebPanel
{
	private final Logger log = LoggerFactory.getLogger(OnboardingSettingsWebPanel.class);

	// Dependencies
	private final OnboardingManager onboardingManager;


	public OnboardingSettingsWebPanel(final OnboardingManager onboardingManager)
	{
		this.onboardingManager = onboardingManager;
	}

	@Override
	public String getHtml(final Map<String, Object> context)
	{
		// Read from the thread-local for this request and passed unchanged to both onboarding
		// checks.
		final ConfluenceUser user = AuthenticatedUserThreadLocal.get();
		final StringBuilder html = new StringBuilder();
		final Map<String, String> fields = new HashMap<>();

		// The cast assumes any "action" entry is a ConfluenceActionSupport; any other type would
		// throw ClassCastException here.
		final ConfluenceActionSupport action = (ConfluenceActionSupport) context.get("action");

		if (action == null)
		{
			return html.toString();
		}
		final WebInterfaceContext webInterfaceContext = action.getWebInterfaceContext();
		// Whatever page the context holds, possibly none, goes straight to showPage.
		final AbstractPage page = webInterfaceContext.getPage();

		fields.put(OnBoardKeys.SHOW_DASHBOARD_ONBOARDING.toString(), Boolean.toString(onboardingManager.showDashboard(user)));
		fields.put(OnBoardKeys.SHOW_PAGE_ONBOARDING.toString(), Boolean.toString(onboardingManager.showPage(user, page)));

		if (!fields.isEmpty())
		{
			html.append("<fieldset class=\"parameters hidden\">\n");
			for (final Map.Entry<String, String> keyValuePair : fields.entrySet())
			{
				// Keys and values go in unescaped; values are only "true" or "false". Each entry
				// becomes, for example, <input type="hidden" id="KEY" value="true"/>. HashMap
				// order is unspecified, so the two inputs may appear in either order.
				html.append("<input type=\"hidden\" id=\"").append(keyValuePair.getKey()).append("\" value=\"")
						.append(keyValuePair.getValue()).append("\"/>\n");
			}
			html.append("</fieldset>");
		}

		return html.toString();
	}

	@Override
	public void writeHtml(final Writer writer, final Map<String, Object> map)
	{
	}
}

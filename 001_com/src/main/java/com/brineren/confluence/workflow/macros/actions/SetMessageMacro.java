/*
 * Posts a page message built from the macro body, either for the whole page or for resolved users
 * and groups, with a duration, style, optional title and view. Duration and style are parsed and
 * validated in every render mode, while the view check and the posting happen only in execute
 * mode. Caption-style bodies are sanitized with references replaced; any other style is rendered.
 * The result goes to PageMessageManager once for the page or once per recipient.
 */
package com.brineren.confluence.workflow.macros.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.core.util.DateUtils;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.user.Group;
import com.brineren.confluence.messaging.Message;
import com.brineren.confluence.messaging.PageMessageManager;
import com.brineren.confluence.timers.TimerUtils;
import com.brineren.confluence.util.RenderUtils;
import com.brineren.confluence.workflow.ValueStore;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetMessageMacro extends AbstractMessageMacro
{
	private static final Logger log = LoggerFactory.getLogger(SetMessageMacro.class);
	
	public static final String MACRO_NAME = "set-message";

    /**
     * Positional first parameter; it is read first, and "user" is consulted only when it is blank.
     */
    @Deprecated
    public static final String PARAM_0 = "0";
    public static final String PARAM_USER = "user";
    public static final String PARAM_GROUP = "group";
	public static final String PARAM_DURATION = "duration";
	public static final String PARAM_STYLE = "style";
	public static final String PARAM_TITLE = "title";
	public static final String PARAM_VIEW = "view";


	@Override
	protected String getName()
	{
		return MACRO_NAME;
	}

	@Override
	public String execute(final Map parameters, String body, final RenderContext renderContext) throws MacroException
	{
		AbstractPage page= (AbstractPage) ((PageContext) renderContext).getEntity();
        String userName = (String) parameters.get(PARAM_0);
        if (! StringUtils.isNotBlank(userName)) userName = (String) parameters.get(PARAM_USER);
		String group = (String) parameters.get(PARAM_GROUP);
		String strDuration = (String) parameters.get(PARAM_DURATION);
		String style = (String) parameters.get(PARAM_STYLE);
		String view = (String) parameters.get(PARAM_VIEW);
				
		long duration;
		// Parsed first as an ISO 8601 period converted to seconds, so "PT1H" gives 3600. If that
		// throws, DateUtils.getDuration is tried, and if that fails too a MacroException is
		// thrown.
		if(StringUtils.isNotBlank(strDuration)) {
			try {
				duration = TimerUtils.parsePeriod(strDuration).toStandardSeconds().getSeconds();
			} catch (Exception e) {
				try {
					duration = DateUtils.getDuration(strDuration);
				} catch (Exception e1) {
					throw new MacroException("Invalid Period " + strDuration + ". It must follow ISO8601 Duration Format");
				}
			}
		} else if(StringUtils.isNotBlank(userName) || StringUtils.isNotBlank(group)) {
			// when user/group parameters are used but duration is not provided, make the duration 0
			duration = 0;
		} else {
			// No duration and no user or group gives a page-wide message with duration
			// Long.MAX_VALUE.
			duration = Long.MAX_VALUE;
		}
		
		// An invalid style fails the macro; a blank style becomes "info".
		if(StringUtils.isNotBlank(style)) {
			if(!Message.isValidStyle(style)) {
				throw new MacroException("invalid style " + style + " it should be any of " + Message.VALID_STYLES_ERRORMSG);
			}
		} else {
			style = "info";
		}
		String title = (String) parameters.get(PARAM_TITLE);
		
		if (!inExecuteMode(renderContext))
		{
			return "";
		}
		
		// Validated only in execute mode; a blank view is passed on as null.
		if(StringUtils.isNotBlank(view)) {
			if(!Message.isValidMessageView(view)) {
				throw new MacroException("invalid message view '" + view + "' it should be any of " + Message.VALID_VIEW_MODES_ERRORMSG);
			}
		} else {
			view = null;
		}
		
		try
		{
		    // The body is trimmed before use, and a null body fails here, landing in the catch
		    // below.
		    body = body.trim();
		    String wikiMessage;
		    // Caption style skips rendering: the body is sanitized and only its references are
		    // replaced.
		    if (Message.MacroParamStyle.CAPTION.param.equals(style)) {
		        wikiMessage = replaceReferences(renderContext, RenderUtils.sanitizeBlock(body));
		    } else {
		        wikiMessage = renderMessageBody(renderContext, PageMessageManager.RENDER_MODE, body, true);
		    }
			boolean existsUserName = StringUtils.isNotBlank(userName);
			boolean existsGroup = StringUtils.isNotBlank(group);
			// With no user and no group the message is set for the page as a whole.
			if (!existsUserName && !existsGroup)
			{
				pageMessageManager.setMessage(page, title, wikiMessage, style, duration, view);				
			}	
			else
			{
				if (existsUserName)
				{
                    ConfluenceUser[] users;
					// A user value equal to "user", in any case, means the current authenticated
					// user; any other value is resolved through the value store.
					if(userName.equalsIgnoreCase(PARAM_USER)) {
						users = new ConfluenceUser[]{AuthenticatedUserThreadLocal.get()};
					} else {
						ValueStore valueStore = (ValueStore) renderContext.getParam("valueStore");
						users = usersListResolver.getValueAsUsers(valueStore, valueStore.getPage(), userName);
					}
					for(ConfluenceUser user:users) {
                        pageMessageManager.setMessage(page, title, user, wikiMessage, style, duration, view);
                    }
				}
				// Groups are handled independently of users, so when both are given each user and
				// each resolved group gets its own message.
				if (existsGroup)
				{
					ValueStore valueStore = (ValueStore) renderContext.getParam("valueStore");
					List<Group> groups = usersListResolver.getValueAsGroups(valueStore, group);					
					for(Group g:groups) {
						pageMessageManager.setMessage(page, title, g, wikiMessage, style, duration, view);
					}
				}				
			}
		}
		catch (Exception e)
		{
			// Errors are logged with the page id and also passed to logMessage; the macro still
			// renders empty.
			log.error("Error on page " + page.getId() + ": " + e.getMessage(), e);
			logMessage(renderContext, e);
		}
		return "";
	}
}

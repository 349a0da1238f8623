/*
 * Turns approval-workflow data into localized display text and HTML fragments: user and group
 * names, links, formatted dates, version and diff links, and rendered wiki bodies. The constructor
 * stores the injected managers and resolves a renderer configuration whose web-app context path
 * prefixes every generated link. Date output follows the preferences of the user authenticated on
 * the current thread, through getDateFormatter, which fetches a shared static locale manager on
 * first use. The two list methods join entries with commas and put a localized "and" or "or"
 * before the last one, handing each entry to the user or group decorators.
 */
package com.brineren.confluence.workflow;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.RendererConfiguration;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.renderer.links.UrlLink;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.Entity;
import com.atlassian.user.Group;
import com.brineren.confluence.util.FancyDateFormatter;

import java.util.Collection;
import java.util.Date;

import org.apache.log4j.Logger;

public class DefaultApprovalCheckDecorator implements ApprovalCheckDecorator {

	private final static Logger log = Logger.getLogger(DefaultApprovalCheckDecorator.class);
	
	/**
	 * Both prefixes are appended directly after the web-app context path, and a page id follows
	 * them.
	 */
	private static final String HISTORICVERSION_PREFIX = "/pages/viewpage.action?pageId=";
	private static final String PAGEDIFF_PREFIX = "/pages/diffpagesbyversion.action?pageId=";
	/**
	 * Static, so it is shared by all instances; it stays null until getLocaleManager first fills
	 * it.
	 */
	private static LocaleManager localeManager;

	private final FormatSettingsManager formatSettingsManager;
	private final UserAccessor userAccessor;
	private final PageManager pageManager;
	private final WikiStyleRenderer wikiStyleRenderer;
	private final SpaceManager spaceManager;
	private RendererConfiguration rendererConfiguration;

	public DefaultApprovalCheckDecorator(
			FormatSettingsManager formatSettingsManager,
			UserAccessor userAccessor, PageManager pageManager,
			WikiStyleRenderer wikiStyleRenderer, SpaceManager spaceManager) {
		this.formatSettingsManager = formatSettingsManager;
		this.userAccessor = userAccessor;
		this.pageManager = pageManager;
		this.wikiStyleRenderer = wikiStyleRenderer;
		this.spaceManager = spaceManager;
		
		// Lookup order: the SAL component locator is tried first, then the Spring container bean
		// named "rendererConfiguration".
		if (rendererConfiguration == null) {
			rendererConfiguration = ComponentLocator.getComponent(RendererConfiguration.class);
			if (rendererConfiguration == null) {
				rendererConfiguration = (RendererConfiguration) ContainerManager.getComponent("rendererConfiguration");
			}
		}
	}
	
	@Override
	public String decorateUser(String userName) {
		// The user name is URL-encoded inside the link path, and the display text is HTML-encoded.
		// For an unknown user, getUserFullName falls back to the raw user name, so the link text
		// is the user name itself.
		return "<a href=\""+rendererConfiguration.getWebAppContextPath()+"/display/~"+HtmlUtil.urlEncode(userName)+"\">"+
		HtmlUtil.htmlEncode(getUserFullName(userName))+"</a>";
	}
	
	@Override
	public String decorateTimeDate(Date date) {
		return getDateFormatter().formatDateTime(date);
	}

	@Override
	public String decorateDatePretty(Date date) {
		return FancyDateFormatter.decorateDateTimePretty(date, false);
	}
	
	@Override
	public String decorateDateTimePretty(Date date) {
		return FancyDateFormatter.decorateDateTimePretty(date, true);
	}

	@Override
	public String decorateDateTimeFormal(Date date) {
		// The formatted date is passed as the single parameter of a localized message.
		return ConfluenceActionSupport.getTextStatic("approvalsworkflow.approvals.info.date.on", new String[] { getDateFormatter().formatDateTime(date) });
	}
	
	@Override
	public UrlLink decorateMarkedVersion(AbstractPage page, int version, int approvalId, boolean upToDate) {
		try {
			// An up-to-date approval links to the page itself, labelled with the localized
			// "current" text, and carries no approvalId.
			if (upToDate) {
				return new UrlLink(rendererConfiguration.getWebAppContextPath()+HISTORICVERSION_PREFIX+page.getIdAsString(),ConfluenceActionSupport.getTextStatic("current"));
			}
			// Each historic version is its own page object with its own id. For example, version 3
			// with approval 7 links to that object's id plus "&approvalId=7", labelled "v.3". If
			// the version is missing, the result is null. Any exception is logged by its message
			// only, and null is returned.
			AbstractPage vpage = pageManager.getPageByVersion(page, version);
			if (vpage == null) {
				return null;
			}
			return new UrlLink(rendererConfiguration.getWebAppContextPath()+HISTORICVERSION_PREFIX+vpage.getIdAsString()+"&approvalId="+approvalId,"v."+version);

		} catch (Exception e) {
			log.error(e.getMessage());
			return null;
		}
	}

	@Override
	public String decorateDiff(AbstractPage page, int version) {
		// When the requested version is the current one, there is nothing to compare, so no diff
		// link is produced.
		if (page.getVersion() == version) {
			return null;
		}

		AbstractPage vpage = pageManager.getPageByVersion(page, version);
		if (vpage == null) {
			return null;
		}
		
		// For example, a page at version 5 asked about version 3 yields
		// originalVersion=3&revisedVersion=5, wrapped in parentheses.
		return "(" + 
			"<a href=\""+rendererConfiguration.getWebAppContextPath()+PAGEDIFF_PREFIX+page.getIdAsString()+"&originalVersion="+version+"&revisedVersion="+page.getVersion()+"\">diff</a>"
		+ ")";
	}

	@Override
	public String getUserFullName(String userName) {
		// When no user is found, the given name itself is used as the display name.
		ConfluenceUser user = userAccessor.getUserByName(userName);
		if (user == null) {
			return userName;
		}
		return user.getFullName();
	}

	@Override
	public String makeUserNamesList(String[] userNames, boolean or, boolean createLinks) {
		// A null array gives an empty string, and so does an empty array, because the loop then
		// never runs.
		if (userNames == null) return "";
		String lastSeparator = or ? ConfluenceActionSupport.getTextStatic("or.word") : ConfluenceActionSupport.getTextStatic("and.word");

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < userNames.length; i++) {
			String userName = userNames[i];
			
			// Separators come before each entry. For example, three names give "A, B or C", with
			// no comma before the final word. A single name gets no separator at all.
			if (i == userNames.length-1) {
				if (userNames.length > 1) {
					sb.append(" ").append(lastSeparator.toLowerCase()).append(" ");
				}
			} else {
				if (i > 0) {
					sb.append(", ");
				}
			}
			if (createLinks) {
				sb.append(decorateUser(userName));
			} else {
				sb.append(getUserFullName(userName));
			}
			
		}
		return sb.toString();
	}
	
    @Override
    public String makeUsersAndGroupsList(Collection<Entity> userOrGroups, boolean or, boolean createLinks) {
        // A null or empty collection gives an empty string before any localized text is looked up.
        if (userOrGroups == null || userOrGroups.size() == 0)
            return "";
        String lastSeparator = or ? ConfluenceActionSupport.getTextStatic("or.word") : ConfluenceActionSupport.getTextStatic("and.word");
        
        StringBuffer sb = new StringBuffer();
        // A separate counter stands in for an index, because a Collection has no positions; it is
        // compared with size() to spot the last entry.
        int i = 0;
        for(Entity userOrGroup : userOrGroups)
        {
            if(i == userOrGroups.size() - 1)
            {
                if(userOrGroups.size() > 1)
                    sb.append(" ").append(lastSeparator.toLowerCase()).append(" ");
            } else
            if(i > 0)
                sb.append(", ");
            
			if (createLinks) {
				sb.append(makeUserOrGroupLink(userOrGroup));
			} else {
				sb.append(makeUserOrGroupName(userOrGroup));
			}
            
            i++;
        }

        return sb.toString();
    }

    private String makeUserOrGroupName(Entity entity)
    {
        // Any entity that is not a ConfluenceUser is cast to Group, so callers must pass only
        // users and groups.
        if(entity instanceof com.atlassian.confluence.user.ConfluenceUser)
            return ((com.atlassian.confluence.user.ConfluenceUser)entity).getFullName();
        else
            return decorateGroupName((Group)entity);
    }

    private String makeUserOrGroupLink(Entity entity)
    {
        if(entity instanceof com.atlassian.confluence.user.ConfluenceUser)
            return makeUserLink((com.atlassian.confluence.user.ConfluenceUser)entity);
        else
            return decorateGroupName((Group)entity);
    }

    private String decorateGroupName(Group group)
    {
        // A group is never linked, even when links are requested; it shows as a localized message
        // with the group name as its parameter.
        return ConfluenceActionSupport.getTextStatic("com.awp.group.members", new String[] {
            group.getName()
        });
    }

    private String makeUserLink(ConfluenceUser user)
    {
        // Links to the user's personal space URL path, with the HTML-encoded full name as text.
        // A user without a personal space is shown as the HTML-encoded full name alone.
        Space personalSpace = spaceManager.getPersonalSpace(user);
        if (personalSpace == null) {
            return HtmlUtil.htmlEncode(user.getFullName());
        }
        // Unlike decorateUser, this link goes to the personal space's URL path rather than the
        // /display/~ form.
        return (new StringBuilder()).append("<a href=\""+rendererConfiguration.getWebAppContextPath()+personalSpace.getUrlPath()+"\">").append(HtmlUtil.htmlEncode(user.getFullName())).append("</a>").toString();
    }

	@Override
	public String render(String body, RenderContext renderContext) {
		// The renderer takes the context first and the body second, the reverse of this method's
		// own parameters.
		return wikiStyleRenderer.convertWikiToXHtml(renderContext, body);
	}

	@Override
	public String getText(String key) {
		return ConfluenceActionSupport.getTextStatic(key);
	}
	
	@Override
	public String getText(String key, String parameter) {
		return ConfluenceActionSupport.getTextStatic(key, new String[] { parameter });
	}
	
	@Override
	public String getText(String key, String[] parameters) {
		return ConfluenceActionSupport.getTextStatic(key, parameters);
	}
	
	private DateFormatter getDateFormatter() {
		// Formatting therefore depends on whoever is authenticated on the calling thread, not on a
		// user passed in by the caller.
		ConfluenceUser user = AuthenticatedUserThreadLocal.get();
		return userAccessor.getConfluenceUserPreferences(user).getDateFormatter(formatSettingsManager, getLocaleManager());
	}

	private static LocaleManager getLocaleManager() {
        // Resolved from the container by bean name once, then reused by every instance through the
        // static field.
        if (localeManager == null) {
        	localeManager = (LocaleManager) ContainerManager.getComponent("localeManager");
        }
        return localeManager;
    }
	
}

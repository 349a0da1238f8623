/*
 * Holds the plugin settings that decide which spaces may use page approvals and space workflows,
 * plus version, welcome, onboarding and branding values. Each of the two features has a list of
 * space keys and a restriction flag; the flag decides whether the list names denied spaces (true)
 * or allowed spaces (false). init() must run after the key arrays are set. It replaces null
 * arrays, sorts them and recomputes the transient "any" flags that the allowed checks read first.
 * The user count and organisation are static, so every instance shares them.
 */
package com.brineren.confluence.workflow.model;

import com.atlassian.confluence.pages.AbstractPage;

import java.io.Serializable;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * This class holds the plugin configuration data.
 */
public class WorkflowConfiguration implements Serializable
{
	private static final long serialVersionUID = -5607828369728123544L;

	/** spaces for which page approvals are allowed or denied, depending on restriction mode */
	private String[] pageApprovalsSpaceKeys = new String[0];

	/**
	 * True makes pageApprovalsSpaceKeys a deny list; false makes it an allow list.
	 */
	private boolean isPageApprovalsRestricted;

	/** spaces for space workflows are allowed or denied, depending on restriction mode */
	private String[] spaceWorkflowSpaceKeys;

	/**
	 * Same meaning as isPageApprovalsRestricted, applied to spaceWorkflowSpaceKeys, which stays
	 * null until it is set or init() runs.
	 */
	private boolean isSpaceWorkflowRestricted;

	private int thresholdInSeconds;

	private int maxEvents;

	private String version;

	private boolean showWelcome;

	private String welcomeUrl;

	private String pluginVersion;

	private int pluginVersionNumber;

	private String workflowVersionNumber;

	private String workflowVersionName;

	private String workflowAuthor;

	private String workflowLogo;

	/* working data */
	private transient boolean anyPageApprovals;

	/**
	 * These two flags are derived by init() and are not serialized, so they read false after
	 * deserialization until init() runs again.
	 */
	private transient boolean anySpaceWorkflows;

	/**
	 * Static, so the value is shared by every instance and is not part of the serialized form; the
	 * same holds for organisation.
	 */
	private static int confluenceUsers;

	private static String organisation;

	private boolean onboardEnable;

	/**
	 * Creates a configuration that only takes over the version of the given one.
	 *
	 * @param config
	 */
	public WorkflowConfiguration(final WorkflowConfiguration config)
	{
		this();
		// Only the version is carried over; the space lists, flags and all other settings keep
		// their defaults.
		this.setVersion(config.getVersion());
	}

	public WorkflowConfiguration()
	{}

	public boolean isAnySpacePageApprovals()
	{
		return anyPageApprovals;
	}

	public boolean isAnySpaceWorkflows()
	{
		return anySpaceWorkflows;
	}

	/**
	 * Setup the temporary flags indicating if ALL spaces will be restricted or allowed depending on the
	 * restriction mode. Also sort the allowed/denied space arrays.
	 */
	public void init()
	{
		// Either array may be null here, through the setters or a missing field, so both are
		// replaced with empty arrays before sorting.
		if (pageApprovalsSpaceKeys == null) pageApprovalsSpaceKeys = new String[0];

		if (spaceWorkflowSpaceKeys == null) spaceWorkflowSpaceKeys = new String[0];

		// sort arrays according to space key alphabet
		Arrays.sort(pageApprovalsSpaceKeys);
		// Arrays.sort works in place, so the arrays handed to the setters are reordered as well,
		// in case-sensitive natural order.
		Arrays.sort(spaceWorkflowSpaceKeys);

		anyPageApprovals = hasAnySpace(pageApprovalsSpaceKeys);
		anySpaceWorkflows = hasAnySpace(spaceWorkflowSpaceKeys);
	}

	private boolean hasAnySpace(final String[] spaceKeys)
	{
		for (final String allowedSpace : spaceKeys)
		{
			// "any" is matched ignoring case, so "ANY" counts too, while ordinary keys are later
			// matched exactly.
			if (allowedSpace.equalsIgnoreCase("any")) return true;
		}
		return false;
	}

	public boolean isPageApprovalsAllowed(final AbstractPage page)
	{
		return isPageApprovalsAllowed(page.getSpaceKey());
	}

	public boolean isPageApprovalsAllowed(final String spaceKey)
	{
		return checkRestriction(spaceKey, anyPageApprovals, isPageApprovalsRestricted, pageApprovalsSpaceKeys);
	}

	public boolean isSpaceWorkflowsAllowed(final String spaceKey)
	{
		return checkRestriction(spaceKey, anySpaceWorkflows, isSpaceWorkflowRestricted, spaceWorkflowSpaceKeys);
	}

	private boolean checkRestriction(final String spaceKey, final boolean any, final boolean isRestricted, final String[] keys)
	{
		// "any" allows every space unless the list is a deny list. A blank key is allowed only in
		// deny mode. Otherwise membership is XOR'd with the flag: keys {"DEV"} in allow mode give
		// true for "DEV" and false for "OPS", and deny mode reverses both.
		if (any) return !isRestricted;
		if (StringUtils.isBlank(spaceKey)) return isRestricted;
		else return isRestricted ^ Arrays.asList(keys).contains(spaceKey); // java Xor
	}

	public String getPageApprovalsSpaceKeysAsString()
	{
		// Joins the keys with commas, for example {"A","B"} gives "A,B"; a null array gives null.
		return StringUtils.join(pageApprovalsSpaceKeys, ',');
	}

	public String[] getPageApprovalsSpaceKeys()
	{
		return pageApprovalsSpaceKeys;
	}

	public String[] getSpaceWorkflowSpaceKeys()
	{
		return spaceWorkflowSpaceKeys;
	}

	public boolean getPageApprovalsRestricted()
	{
		return isPageApprovalsRestricted;
	}

	public boolean getSpaceWorkflowRestricted()
	{
		return isSpaceWorkflowRestricted;
	}

	public String getSpaceWorkflowSpaceKeysAsString()
	{
		return StringUtils.join(spaceWorkflowSpaceKeys, ',');
	}

	public void setSpaceWorkflowSpaceKeys(final String[] spaceWorkflowSpaceKeys)
	{
		this.spaceWorkflowSpaceKeys = spaceWorkflowSpaceKeys;
	}

	public void setPageApprovalsSpaceKeys(final String[] pageApprovalsSpaceKeys)
	{
		this.pageApprovalsSpaceKeys = pageApprovalsSpaceKeys;
	}

	public void setSpaceWorkflowRestricted(final boolean restricted)
	{
		this.isSpaceWorkflowRestricted = restricted;
	}

	public void setPageApprovalsRestricted(final boolean restricted)
	{
		this.isPageApprovalsRestricted = restricted;
	}

	public int getThresholdInSeconds()
	{
		return thresholdInSeconds;
	}

	public void setThresholdInSeconds(final int thresholdInSeconds)
	{
		this.thresholdInSeconds = thresholdInSeconds;
	}

	public int getMaxEvents()
	{
		return maxEvents;
	}

	public void setMaxEvents(final int maxEvents)
	{
		this.maxEvents = maxEvents;
	}

	public String getVersion()
	{
		return version;
	}

	public void setVersion(final String version)
	{
		this.version = version;
	}

	/** increase version number; a version that is not a number counts as 0 */
	public void incrementVersion()
	{
		long v = 0L;
		try
		{
			// A version that is null or not a number leaves v at 0, so "41" becomes "42" while
			// null or "v2" becomes "1".
			v = Long.parseLong(this.version);
		}
		catch (final Exception ignore)
		{}
		this.version = Long.toString(++v);
	}

	public int getPluginVersionNumber()
	{
		return pluginVersionNumber;
	}

	/**
	 * @return workflowVersionNumber
	 */
	public String getWorkflowVersionNumber()
	{
		return workflowVersionNumber;
	}

	public String getWorkflowVersionName()
	{
		return workflowVersionName;
	}

	/**
	 * Number of confluence users.
	 *
	 * @param confluenceUsers
	 */
	public static void setConfluenceUsers(final int confluenceUsers)
	{
		// Because the field is static, this call changes the value that every instance reports.
		WorkflowConfiguration.confluenceUsers = confluenceUsers;
	}

	public int getConfluenceUsers()
	{
		return confluenceUsers;
	}

	/**
	 * Organisation name.
	 *
	 * @param organisation
	 */
	public static void setOrganisation(final String organisation)
	{
		WorkflowConfiguration.organisation = organisation;
	}

	public static String getOrganisation()
	{
		return organisation;
	}

	@Override
	public String toString()
	{
		// Reflection-based output, which by default leaves out the transient flags and the static
		// fields.
		return ToStringBuilder.reflectionToString(this);
	}

	public String getPluginVersion()
	{
		return pluginVersion;
	}

	public boolean isShowWelcome()
	{
		return showWelcome;
	}

	public String getWelcomeUrl()
	{
		return welcomeUrl;
	}

	public void setPluginVersion(final String pluginVersion)
	{
		this.pluginVersion = pluginVersion;
	}

	public void setPluginVersionNumber(final int pluginVersionNumber)
	{
		this.pluginVersionNumber = pluginVersionNumber;
	}

	public void setWorkflowVersionNumber(final String workflowVersionNumber)
	{
		this.workflowVersionNumber = workflowVersionNumber;
	}

	public void setWorkflowVersionName(final String workflowVersionName)
	{
		this.workflowVersionName = workflowVersionName;
	}

	public boolean isOnboardEnable()
	{
		return onboardEnable;
	}

	public void setOnboardEnable(final boolean onboardEnable)
	{
		this.onboardEnable = onboardEnable;
	}

	public String getWorkflowAuthor()
	{
		return workflowAuthor;
	}

	public void setWorkflowAuthor(final String workflowAuthor)
	{
		this.workflowAuthor = workflowAuthor;
	}

	public String getWorkflowLogo()
	{
		return workflowLogo;
	}

	public void setWorkflowLogo(final String workflowLogo)
	{
		this.workflowLogo = workflowLogo;
	}

}
